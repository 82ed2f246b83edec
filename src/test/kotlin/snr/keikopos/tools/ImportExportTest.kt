/*
 * Tests the Excel import and export of master data (items, jenis, customers, suppliers) against a
 * real database created under a JUnit temp folder. Before each test, folder closes the database
 * and points the keikopos.dataDir property at a subfolder. The db getter reads
 * DatabaseHelper.database afresh on every use, so after a later folder call it reaches whatever
 * database is current. Tests either build a workbook with the workbook helper and then parse and
 * save it, or call the ImportParser grouping and code helpers directly.
 */
package snr.keikopos.tools

import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.tools.ExportKind
import snr.keikopos.feature.tools.ImportGroup
import snr.keikopos.feature.tools.ImportOptions
import snr.keikopos.feature.tools.ImportParser
import snr.keikopos.feature.tools.ImportRow
import snr.keikopos.feature.tools.exportMasterToExcel
import snr.keikopos.feature.tools.importCustomerFromExcel
import snr.keikopos.feature.tools.importSupplierFromExcel
import snr.keikopos.feature.tools.parseBarangExcelFile
import snr.keikopos.feature.tools.saveImportSummary
import snr.keikopos.import_data.ExcelImporter
import snr.keikopos.import_data.importBarang
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ImportExportTest {
    @TempDir
    lateinit var dir: File
    /**
     * A getter, not a stored value, so that a folder switch in the middle of a test is seen by
     * every later db call.
     */
    private val db get() = DatabaseHelper.database

    @BeforeEach
    fun open() = folder("toko1")

    @AfterEach
    fun close() = DatabaseHelper.close()

    /**
     * Closes the current database before the data-directory property changes. The export/import
     * test uses this to move from toko1 to toko2.
     */
    private fun folder(name: String) {
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", File(dir, name).path)
    }

    /**
     * Writes the fixed header plus the given rows to barang.xlsx, overwriting it on each call.
     * With no rows the file holds only the header.
     */
    private fun workbook(vararg rows: List<Any?>): String {
        val file = File(dir, "barang.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            (listOf(listOf("Kode", "Nama", "Jenis", "HPP", "Harga Jual", "Harga Jual Grosir")) + rows).forEachIndexed { r, values ->
                val row = sheet.createRow(r)
                // Numbers become numeric cells and other values become text. A null leaves the
                // cell missing, unlike an empty string, which becomes an empty text cell.
                values.forEachIndexed { c, v -> if (v is Number) row.createCell(c).setCellValue(v.toDouble()) else if (v != null) row.createCell(c).setCellValue(v.toString()) }
            }
            file.outputStream().use { wb.write(it) }
        }
        return file.path
    }

    @Test
    fun `a workbook of three items imports them, a new jenis too, and flags the row without a name`() = runBlocking {
        // Seeds jenis MKN named Makanan, so that Makanan in the sheet resolves to that code and
        // only Minuman counts as new.
        db.jenisDao().upsert(JenisEntity("J1", "MKN", "Makanan"))
        val path = workbook(
            listOf("B1", "Roti", "Makanan", 1000, 1500, 1400),
            listOf("B2", "Teh", "Minuman", 500, 800, null),
            listOf("B3", "Kopi", "Minuman", 700, 1000, null),
            listOf("B4", "", "Minuman", 1, 2, null),
        )
        val summary = ImportParser.parseBarangExcel(path, ImportOptions())
        assertEquals(listOf("Minuman"), summary.jenisBaru)
        // The nameless B4 row still forms a group, the last one, but it is counted as skipped: 3
        // new, 1 skipped.
        assertEquals("", summary.groups.last().barangInduk.nama)
        assertEquals("Barang: 3 baru, 1 dilewati. Jenis baru: 1. Supplier baru: 0", saveImportSummary(summary))
        assertEquals("MKN", db.barangDao().selectByKode("B1")?.jenis)
        // A new jenis is stored upper-cased, so Minuman becomes MINUMAN.
        assertEquals("MINUMAN", db.barangDao().selectByKode("B3")?.jenis)
        // Only B1 has a Harga Jual Grosir value (1400), so exactly one customer-price row exists.
        assertEquals(1400.0, db.barangHargaCustomerDao().selectAllList().single().harga)
        assertNull(db.barangDao().selectByKode("B4"))
    }

    @Test
    fun `export then import gives the same items, customers and suppliers in another data folder`() = runBlocking {
        db.jenisDao().upsert(JenisEntity("J1", "MKN", "Makanan"))
        db.barangDao().upsert(BarangEntity("B1", "B1", "Roti", "MKN", "PCS", 1000.0, 1500.0))
        db.barangDao().upsert(BarangEntity("B2", "B2", "Teh Botol", "MKN", "BTL", 2000.0, 3000.0))
        db.customerDao().upsert(CustomerEntity("C1", "CST0001", "Budi", "Jl. Mawar", telepon = "0811"))
        db.supplierDao().upsert(SupplierEntity("S1", "SPL0001", "PT Sumber", "Jl. Melati", npwp = "01.234"))
        val barang = File(dir, "b.xlsx").also { exportMasterToExcel(ExportKind.Barang, it) }
        val customer = File(dir, "c.xlsx").also { exportMasterToExcel(ExportKind.Customer, it) }
        val supplier = File(dir, "s.xlsx").also { exportMasterToExcel(ExportKind.Supplier, it) }

        // Switches to an empty data folder. Jenis MKN is seeded again because the exported items
        // refer to it.
        folder("toko2")
        db.jenisDao().upsert(JenisEntity("J1", "MKN", "Makanan"))
        ExcelImporter.importBarang(barang)
        assertEquals("Customer: 1 baru", importCustomerFromExcel(customer.path))
        assertEquals("Supplier: 1 baru", importSupplierFromExcel(supplier.path))
        // Compares only the business fields and sorts by kode, so ids and row order do not affect
        // the result.
        val strip = { b: BarangEntity -> listOf(b.kode, b.nama, b.jenis, b.satuan, b.hpp, b.harga) }
        assertEquals(listOf(listOf("B1", "Roti", "MKN", "PCS", 1000.0, 1500.0), listOf("B2", "Teh Botol", "MKN", "BTL", 2000.0, 3000.0)),
            db.barangDao().selectAllList().map(strip).sortedBy { it[0] as String })
        assertEquals("Jl. Mawar", db.customerDao().selectByKode("CST0001")?.alamat)
        assertEquals("Jl. Melati" to "01.234", db.supplierDao().selectByKode("SPL0001")?.let { it.alamat to it.npwp })
    }

    @Test
    fun `rows of one jenis and price with a long common name become one item with variants`() {
        val rows = listOf(
            ImportRow("", "Kaos Polos Merah", "BAJU", hpp = 10.0, harga = 20.0),
            ImportRow("", "Kaos Polos Biru", "BAJU", hpp = 10.0, harga = 20.0),
            ImportRow("", "Kaos Polos Hijau", "BAJU", hpp = 10.0, harga = 25.0),
        )
        // Merah and Biru share the jenis, HPP 10 and price 20, so they merge under the common
        // prefix Kaos Polos with the remainders as tipe. Hijau's price of 25 puts it in its own
        // group, giving 2 groups.
        val groups = ImportParser.groupRows(rows)
        assertEquals(2, groups.size)
        assertEquals("Kaos Polos", groups[0].barangInduk.namaInduk)
        assertEquals(listOf("Merah", "Biru"), groups[0].allRows.map { it.tipe })
        // An exact copy of the first row is dropped, so four rows dedupe to 3.
        assertEquals(3, ImportParser.deduplicateRows(rows + rows[0].copy()).size)
    }

    @Test
    fun `new suppliers take codes still free, and a group whose item exists is skipped with its variants`() = runBlocking {
        db.supplierDao().upsert(SupplierEntity("S2", "SPL0002", "PT Dua"))
        db.barangDao().upsert(BarangEntity("K1", "K1", "Kaos Polos Merah", "BAJU", "PCS", 10.0, 20.0))
        // K1 already exists, so the whole kaos group, K2 included, counts as 2 skipped.
        val kaos = ImportGroup(1, ImportRow("K1", "Kaos Polos Merah", "BAJU"), mutableListOf(ImportRow("K2", "Kaos Polos Biru", "BAJU")))
        val teh = ImportGroup(2, ImportRow("T1", "Teh", "MINUM", supplier = "PT Satu"), isMerged = false)
        val kopi = ImportGroup(3, ImportRow("T2", "Kopi", "MINUM", supplier = "PT Tiga"), isMerged = false)
        // The summary is parsed from a header-only workbook. The explicit group list passed to
        // saveImportSummary is what gets saved.
        val summary = ImportParser.parseBarangExcel(workbook(), ImportOptions())
        assertEquals("Barang: 2 baru, 2 dilewati. Jenis baru: 0. Supplier baru: 2", saveImportSummary(summary, listOf(kaos, teh, kopi)))
        // With SPL0002 taken, PT Satu and PT Tiga get SPL0003 and SPL0004. SPL0001 stays unused.
        assertEquals(listOf("SPL0002", "SPL0003", "SPL0004"), db.supplierDao().selectAllList().map { it.kode }.sorted())
    }

    @Test
    fun `a new kode continues the highest counter of its jenis and month`() {
        // The last three characters are the counter. Dropping them leaves the prefix, which the
        // second call (with MKN upper-cased) must reproduce.
        val prefix = ImportParser.generateKodeBarang("mkn", setOf("MKN0001009")).dropLast(3)
        // Both sets are searched for the highest counter. Since 007 is higher than 003, the next
        // code ends in 008.
        assertEquals(prefix + "008", ImportParser.generateKodeBarang("MKN", setOf(prefix + "007"), setOf(prefix + "003")))
    }

    @Test
    fun `the workbook reader takes numbers as typed text and keeps rows without a name`() {
        // Row one has HPP typed as the text 1,000. Row two is entirely blank. Row three has a kode
        // but no name.
        val path = workbook(listOf("B1", "Roti", "Makanan", "1,000", 1500, null), listOf("", "", "", null, null, null), listOf("B2", "", "X", null, null, null))
        val rows = parseBarangExcelFile(path)
        // The blank row is dropped, while the nameless B2 row is kept with a null HPP. The text
        // 1,000 is read as 1000.0.
        assertEquals(listOf(1000.0 to "Roti", null to ""), rows.map { it.hpp to it.nama })
    }

    @Test
    fun `a formula price and a header with a gap are read from their own columns`() {
        val file = File(dir, "gap.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            val h = sheet.createRow(0)
            // Column 2 has no header, so the x written below it must not be read as any field.
            listOf(0 to "Kode", 1 to "Nama", 3 to "HPP", 4 to "Harga Jual").forEach { (c, text) -> h.createCell(c).setCellValue(text) }
            val r = sheet.createRow(1)
            r.createCell(0).setCellValue("B1"); r.createCell(1).setCellValue("Roti"); r.createCell(2).setCellValue("x")
            r.createCell(3).setCellValue(1000.0); r.createCell(4).setCellFormula("D2+500")
            // evaluateAll computes D2+500 before saving, so the file holds the result 1500 along
            // with the formula.
            wb.creationHelper.createFormulaEvaluator().evaluateAll()
            file.outputStream().use { wb.write(it) }
        }
        assertEquals(listOf(1000.0 to 1500.0), parseBarangExcelFile(file.path).map { it.hpp to it.harga })
    }
}
