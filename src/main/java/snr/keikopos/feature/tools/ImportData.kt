/*
 * Moves master data between Excel workbooks and the database. parseBarangExcelFile turns sheet 0
 * into ImportRow values, matching columns by header name. Those rows travel grouped as ImportGroup
 * values inside an ImportSummary. saveImportSummary writes them in a fixed order: jenis, suppliers
 * and customer types first, then items, variants and per-type prices, so each item can refer to
 * the kode and ids created just before it. exportMasterToExcel goes the other way, writing one
 * sheet per master with a header row that uses the names the parser looks for.
 */
package snr.keikopos.feature.tools

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.import_data.ExcelImporter
import snr.keikopos.import_data.importSupplier
import snr.keikopos.import_data.showFileChooser

/** One item row of an import workbook; a blank [nama] marks a row that is not imported. */
data class ImportRow(
    var kode: String,
    var nama: String,
    var jenis: String = "",
    var supplier: String? = null,
    var hpp: Double? = null,
    var harga: Double? = null,
    var satuan: String = "",
    val hargaPerType: Map<String, Double> = emptyMap(),
    var existingKode: String? = null,
    var namaInduk: String? = null,
    var tipe: String? = null,
)

/** Rows saved as one item: [barangInduk] and its [varian] (as variants while [isMerged]). */
data class ImportGroup(
    val groupIndex: Int,
    val barangInduk: ImportRow,
    val varian: MutableList<ImportRow> = mutableListOf(),
    val isMerged: Boolean = true,
    val nama: String? = null,
) {
    /**
     * The parent row comes first, so a merged save also turns the parent row into one of the
     * variants.
     */
    val allRows: List<ImportRow> get() = listOf(barangInduk) + varian
}

data class ImportOptions(
    val autoTambahJenis: Boolean = true,
    val autoTambahSupplier: Boolean = true,
    val autoGabungVarian: Boolean = true,
)

/**
 * For a new jenis, saveImportSummary stores this kode, and rows whose jenis equals this nama
 * (ignoring case) are saved under it.
 */
data class JenisPreviewItem(val nama: String, val kode: String, val isNew: Boolean, val existingKode: String? = null)
data class SupplierPreviewItem(val kode: String, val nama: String, val isNew: Boolean)
data class CustomerTypePreviewItem(val nama: String, val isNew: Boolean, val existingId: String?)
/**
 * When isNew is true, saveImportSummary creates a supplier with exactly this kode and nama.
 */
data class ResolvedSupplier(val kode: String, val nama: String, val isNew: Boolean, val matchedBy: String)

/**
 * saveImportSummary reads only groups, jenisPlan and customerTypePlan from here; it does not read
 * the totals.
 */
data class ImportSummary(
    val groups: List<ImportGroup>,
    val totalBarangBaru: Int,
    val totalBarangDuplikat: Int,
    val totalJenisBaru: Int,
    val jenisBaru: List<String>,
    val totalSupplierBaru: Int,
    val supplierBaru: List<String>,
    val totalRowAsli: Int,
    val jenisPlan: List<JenisPreviewItem>,
    val supplierPlan: List<SupplierPreviewItem>,
    val customerTypePlan: List<CustomerTypePreviewItem>,
)

/** The path of an .xlsx file the user picks, or null when cancelled; asked off the UI thread, as the chooser waits for it. */
suspend fun importFileChooser(): String? = withContext(Dispatchers.IO) { showFileChooser()?.path }

/**
 * Customer and supplier workbooks are read by ExcelImporter, and its returned text is passed back
 * unchanged.
 */
suspend fun importCustomerFromExcel(path: String): String = ExcelImporter.importCustomer(File(path))
suspend fun importSupplierFromExcel(path: String): String = ExcelImporter.importSupplier(File(path))

private val formatter = DataFormatter()
/**
 * Gives the cell's displayed text, trimmed, and an empty string for a missing cell, so callers
 * never handle null.
 */
internal fun Cell?.text(): String = this?.let { formatter.formatCellValue(it).trim() } ?: ""
/**
 * A numeric cell, or a formula whose cached result is numeric, gives its stored double. Anything
 * else is parsed from its text with commas removed, so "12,500" gives 12500.0 and text that cannot
 * be parsed gives null.
 */
private fun Cell?.number(): Double? =
    if ((if (this?.cellType == CellType.FORMULA) cachedFormulaResultType else this?.cellType) == CellType.NUMERIC) this?.numericCellValue
    else text().replace(",", "").toDoubleOrNull()

/**
 * Reads the item rows of sheet 0; row 0 names the columns: Kode, Nama (or Nama Barang), Jenis,
 * Supplier, Satuan, HPP, Harga Jual (or Harga), and "Harga Jual <tipe customer>" for the prices
 * of each customer type. Empty rows are left out; a row without a name is kept so the preview
 * shows it.
 */
fun parseBarangExcelFile(filePath: String): List<ImportRow> = XSSFWorkbook(File(filePath)).use { wb ->
    val sheet = wb.getSheetAt(0)
    // A sheet without row 0 yields no rows. lastCellNum is one past the last cell, so the range
    // covers every header cell.
    val header = sheet.getRow(0)?.let { h -> (0 until h.lastCellNum.toInt()).map { h.getCell(it).text() } } ?: return emptyList()
    // Returns the first column whose header equals any of the names, ignoring case, or -1 when
    // none does. at() turns -1 into a null cell, so a missing column reads as "" or null.
    fun col(vararg names: String) = header.indexOfFirst { h -> names.any { it.equals(h, ignoreCase = true) } }
    val kode = col("Kode", "Kode Barang"); val nama = col("Nama", "Nama Barang"); val jenis = col("Jenis")
    val supplier = col("Supplier"); val satuan = col("Satuan"); val hpp = col("HPP", "Harga Beli")
    val harga = col("Harga Jual", "Harga")
    // Only headers with text after "Harga Jual " count here, so a plain "Harga Jual" stays the
    // default price column. substring(11) drops that prefix, so "Harga Jual Grosir" gives the type
    // "Grosir".
    val typeCols = header.withIndex().filter { it.value.startsWith("Harga Jual ", ignoreCase = true) }
    (1..sheet.lastRowNum).mapNotNull { r ->
        val row = sheet.getRow(r) ?: return@mapNotNull null
        // all() looks only at the cells the row defines, so a row whose cells are all blank is
        // dropped.
        if (row.all { it.text().isBlank() }) return@mapNotNull null
        fun at(i: Int) = if (i < 0) null else row.getCell(i)
        ImportRow(
            kode = at(kode).text(), nama = at(nama).text(), jenis = at(jenis).text(),
            supplier = at(supplier).text().ifBlank { null }, hpp = at(hpp).number(), harga = at(harga).number(),
            satuan = at(satuan).text(),
            hargaPerType = typeCols.mapNotNull { c -> at(c.index).number()?.let { c.value.substring(11).trim() to it } }.toMap()
        )
    }
}

/**
 * Writes a previewed import: new jenis (with the kode the preview shows), new suppliers, new
 * customer types, then each group as one item with its rows as variants (merged) or each row as
 * an item. Rows without a name and rows whose kode exists are skipped. Returns the result line.
 */
suspend fun saveImportSummary(
    summary: ImportSummary,
    groups: List<ImportGroup> = summary.groups,
    jenisPlan: List<JenisPreviewItem> = summary.jenisPlan,
): String = withContext(Dispatchers.IO) {
    val db = DatabaseHelper.database
    // Computed once, so every record written by one import shares the same timestamps.
    val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    val millis = System.currentTimeMillis()
    for (j in jenisPlan.filter { it.isNew }) db.jenisDao().upsert(JenisEntity(UUID.randomUUID().toString(), j.kode, j.nama, now, now, millis))
    // Built from both new and existing plan entries, so a row's jenis name becomes its kode. Names
    // not in the plan fall back to the uppercased text itself.
    val jenisKode = jenisPlan.associate { it.nama.uppercase() to it.kode }

    val suppliers = db.supplierDao().selectAllList()
    // These maps are passed to resolveSupplier and updated after each create, so the next row
    // naming the same new supplier finds it instead of creating it again.
    val byKode = suppliers.associateBy { it.kode.uppercase() }.toMutableMap()
    val byNama = suppliers.associateBy { (it.nama ?: "").uppercase() }.toMutableMap()
    var newSuppliers = 0
    suspend fun supplierKode(input: String?): String? {
        // A blank supplier cell leaves the item without a supplier and creates nothing.
        if (input.isNullOrBlank()) return null
        val s = ImportParser.resolveSupplier(input, byKode, byNama)
        if (s.isNew) {
            val e = SupplierEntity(UUID.randomUUID().toString(), s.kode, s.nama, createdAt = now, changedAt = millis)
            db.supplierDao().upsert(e)
            byKode[s.kode.uppercase()] = e
            byNama[s.nama.uppercase()] = e
            newSuppliers++
        }
        return s.kode
    }

    val types = db.customerTypeDao().selectAllList().associate { it.nama.uppercase() to it.id }.toMutableMap()
    summary.customerTypePlan.filter { it.isNew }.forEachIndexed { i, t ->
        val e = CustomerTypeEntity(UUID.randomUUID().toString(), t.nama, sortOrder = types.size + i + 1, updatedAt = millis)
        db.customerTypeDao().upsert(e)
        // The new id is added to the map so price columns naming this type resolve in saveBarang.
        types[t.nama.uppercase()] = e.id
    }

    // existing holds the kodes already in the database. used holds the kodes given out in this
    // run, so generated kodes collide with neither.
    val existing = db.barangDao().selectAllList().map { it.kode }.toMutableSet()
    val used = mutableSetOf<String>()
    var saved = 0
    var skipped = 0
    suspend fun saveBarang(row: ImportRow, nama: String): String? {
        // A blank name, a row matched to an existing item, or a kode already stored all count as
        // skipped and save nothing.
        if (nama.isBlank() || row.existingKode != null || row.kode in existing) { skipped++; return null }
        val jenis = jenisKode[row.jenis.uppercase()] ?: row.jenis.uppercase()
        // A blank kode is generated from the jenis, or from "BRG" when the row has no jenis.
        val kode = row.kode.ifBlank { ImportParser.generateKodeBarang(jenis.ifBlank { "BRG" }, existing, used) }
        used += kode
        db.barangDao().upsert(BarangEntity(kode, kode, nama, jenis.ifBlank { null }, row.satuan.ifBlank { null }, row.hpp, row.harga,
            createdAt = now, changedAt = millis, supplier = supplierKode(row.supplier), updatedAt = now))
        for ((type, harga) in row.hargaPerType) {
            // Prices for customer types that are neither stored nor planned are dropped.
            val typeId = types[type.uppercase()] ?: continue
            // The id is built from kode and type id, so importing the same price again upserts the
            // same record.
            db.barangHargaCustomerDao().upsert(BarangHargaCustomerEntity("$kode-$typeId", kode, typeId, harga, millis))
        }
        saved++
        return kode
    }
    for (g in groups) {
        // A merged group becomes one item named by the group, the parent's namaInduk, or else its
        // nama, in that order. Each named row, including the parent, becomes a "Tipe" variant with
        // its own price.
        if (g.isMerged && g.varian.isNotEmpty()) {
            // A group whose item is skipped skips its variant rows with it.
            val kode = saveBarang(g.barangInduk, g.nama ?: g.barangInduk.namaInduk ?: g.barangInduk.nama) ?: run { skipped += g.varian.size; continue }
            for (row in g.allRows.filter { it.nama.isNotBlank() }) {
                db.barangVarianDao().upsert(BarangVarianEntity(UUID.randomUUID().toString(), kode, row.kode.ifBlank { null },
                    "Tipe", row.tipe?.ifBlank { null } ?: row.nama, harga = row.harga, mtime = millis))
            }
        } else {
            // Unmerged groups, and merged groups without variants, save every row as its own item.
            g.allRows.forEach { saveBarang(it, it.nama) }
        }
    }
    "Barang: $saved baru, $skipped dilewati. Jenis baru: ${jenisPlan.count { it.isNew }}. Supplier baru: $newSuppliers"
}

/** Masters that can be exported, each to its own workbook in the layout the import reads. */
enum class ExportKind { Barang, Customer, Supplier }

/**
 * Returns the number of data rows written, not counting the header.
 */
suspend fun exportMasterToExcel(kind: ExportKind, target: File): Int = withContext(Dispatchers.IO) {
    val db = DatabaseHelper.database
    val rows: List<List<Any?>>
    val header: List<String>
    when (kind) {
        ExportKind.Barang -> {
            val types = db.customerTypeDao().selectAllActive()
            // The jenis column shows the jenis name, the value the import matches by. A kode
            // without a stored jenis, or a jenis without a name, shows the kode.
            val jenis = db.jenisDao().selectAllList().associate { it.kode to (it.nama ?: it.kode) }
            val prices = db.barangHargaCustomerDao().selectAllList().filter { it.isDeleted == 0 }.associateBy { it.kodeBarang to it.customerTypeId }
            // These headers are the names parseBarangExcelFile looks for, including one "Harga
            // Jual <type>" column per active customer type.
            header = listOf("Kode", "Nama", "Jenis", "Supplier", "Satuan", "HPP", "Harga Jual") + types.map { "Harga Jual ${it.nama}" }
            rows = db.barangDao().selectAllList().filter { it.isDeleted == 0 }.map { b ->
                listOf(b.kode, b.nama, b.jenis?.let { jenis[it] ?: it }, b.supplier, b.satuan, b.hpp, b.harga) +
                    types.map { prices[b.kode to it.id]?.harga }
            }
        }
        ExportKind.Customer -> {
            header = listOf("Kode", "Nama", "Alamat", "Telepon", "HP", "Tipe Harga")
            rows = db.customerDao().selectAllList().filter { it.isDeleted == 0 }.map { listOf(it.kode, it.nama, it.alamat, it.telepon, it.hp, it.tipeHarga) }
        }
        ExportKind.Supplier -> {
            header = listOf("Kode", "Nama", "Alamat", "Telepon", "Email", "NPWP", "CP")
            rows = db.supplierDao().selectAllList().filter { it.isDeleted == 0 }.map { listOf(it.kode, it.nama, it.alamat, it.telepon, it.email, it.npwp, it.cp) }
        }
    }
    XSSFWorkbook().use { wb ->
        val sheet = wb.createSheet(kind.name)
        (listOf(header) + rows).forEachIndexed { r, values ->
            val row = sheet.createRow(r)
            // Numbers are written as numeric cells so number() reads them back directly. Null
            // values leave the cell absent, which text() reads as "".
            values.forEachIndexed { c, v ->
                when (v) {
                    is Number -> row.createCell(c).setCellValue(v.toDouble())
                    null -> {}
                    else -> row.createCell(c).setCellValue(v.toString())
                }
            }
        }
        // The workbook is written only after every row is built, and use closes the stream even if
        // writing fails.
        target.outputStream().use { wb.write(it) }
    }
    rows.size
}
