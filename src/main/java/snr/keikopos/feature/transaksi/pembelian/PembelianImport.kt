/*
 * Turns outside data into purchase cart lines, using picker flags in state and two import paths.
 * Invoice lines from the OCR response or from parseExcelFile both go through addInvoiceLines,
 * which matches each line against the item master and appends a cart line. An unmatched line gets
 * a placeholder code that stays in ocrUnmatchedKodes until onOcrAddBarangSave links a real item to
 * it. Serial units go from parseUnitWorkbook into textileImportData for a preview, and
 * confirmUnitImport attaches them to one cart line by its index in cartUnits, then recomputes that
 * line's qty and subtotal. Failures end as toasts.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.io.File
import java.io.FileInputStream
import java.util.Base64
import kotlinx.coroutines.launch
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.feature.transaksi.pembelian.ocr.parseExcelFile
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportRow
import snr.keikopos.feature.transaksi.pembelian.unit.generateUnitTemplate
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.DateTimeUtils

// Purchase extras: invoice lines from an image (OCR) or a workbook, serial units from a workbook.

fun PembelianViewModel.startOcrFaktur() { state = state.copy(showOcrPicker = true) }
fun PembelianViewModel.closeOcrPicker() { state = state.copy(showOcrPicker = false) }
fun PembelianViewModel.startExcelImport() { state = state.copy(showExcelImportPicker = true) }
fun PembelianViewModel.closeExcelImportPicker() { state = state.copy(showExcelImportPicker = false) }
fun PembelianViewModel.startUnitImport() { state = state.copy(showUnitImportPicker = true) }
fun PembelianViewModel.closeUnitImportPicker() { state = state.copy(showUnitImportPicker = false) }
fun PembelianViewModel.closeUnitImportPreview() { state = state.copy(showUnitImportPreview = false, textileImportData = null) }

/** Saves the unit import template where the user chooses (a cancelled choice does nothing). */
fun PembelianViewModel.exportUnitTemplate() {
    try {
        // The path and the success toast are set in a single copy, so neither appears when
        // generateUnitTemplate throws, and an UnsupportedOperationException leaves state as it
        // was.
        state = state.copy(templateExportedPath = generateUnitTemplate(), toastMessage = "Template disimpan", toastLevel = ToastLevel.Success)
    } catch (_: UnsupportedOperationException) {
    } catch (e: Exception) {
        showToast("Gagal simpan template: ${e.message}", ToastLevel.Error)
    }
}

/** Sends the invoice image to the OCR service (URL from the ocrBaseUrl setting) and fills the cart. */
fun PembelianViewModel.processOcrImage(bytes: ByteArray) {
    // The picker closes and the scanning flag is raised before the coroutine starts. The flag is
    // cleared at the end of the coroutine on success and failure alike, because the catch never
    // rethrows.
    state = state.copy(showOcrPicker = false, isOcrScanning = true)
    scope.launch {
        try {
            // A blank ocrApiKey is sent as the literal "local". The key, URL, model and providers
            // are read from state when the coroutine runs.
            val client = OcrClient(apiKey = state.ocrApiKey.ifBlank { "local" }, baseUrl = state.ocrBaseUrl, model = state.ocrModel, providers = state.ocrProviders)
            // The image is sent as Base64 text. The finally block closes the client whether
            // extractItems returns or throws, and any exception still reaches the outer catch.
            val response = try { client.extractItems(Base64.getEncoder().encodeToString(bytes)) } finally { client.close() }
            val items = response.items.map { OcrItemResult(barcode = it.barcode, nama = it.nama, qty = it.qty, hargaSatuan = it.hargaSatuan) }
            // An empty list becomes an exception, so the user gets this text as an error toast and
            // the cart stays unchanged.
            if (items.isEmpty()) throw IllegalArgumentException("Tidak ada barang terbaca pada gambar")
            addInvoiceLines(items)
        } catch (e: Exception) {
            showToast("OCR gagal: ${e.message}", ToastLevel.Error)
        }
        state = state.copy(isOcrScanning = false)
    }
}

fun PembelianViewModel.importExcelFaktur(path: String) {
    state = state.copy(showExcelImportPicker = false)
    scope.launch {
        try {
            addInvoiceLines(parseExcelFile(path))
        } catch (e: Exception) {
            showToast(e.message ?: "Gagal membaca file", ToastLevel.Error)
        }
    }
}

/**
 * Matches invoice lines to the item master (barcode of a variant, item code, then exact name) and
 * puts them in the cart; an unmatched line goes in under a placeholder code kept in
 * ocrUnmatchedKodes until an item is added for it.
 */
internal suspend fun PembelianViewModel.addInvoiceLines(items: List<OcrItemResult>) {
    val db = DatabaseHelper.database
    // The master is read once per call, and rows whose isDeleted is not 0 never match.
    val master = db.barangDao().selectAllList().filter { it.isDeleted == 0 }
    val unmatched = state.ocrUnmatchedKodes.toMutableSet()
    val result = items.map { item ->
        val code = item.barcode?.trim().orEmpty()
        val varian = if (code.isNotBlank()) db.barangVarianDao().selectByBarcode(code) else null
        // When a variant matches the barcode, its kodeBarang is compared with item codes;
        // otherwise the trimmed barcode itself is compared. A line with no code match falls back
        // to a case-insensitive match on the trimmed name.
        val barang = master.firstOrNull { it.kode == (varian?.kodeBarang ?: code) }
            ?: master.firstOrNull { it.nama.equals(item.nama.trim(), ignoreCase = true) }
        // The placeholder number adds the cart size and the unmatched count, and the cart grows by
        // one line per item. So two unmatched lines going into an empty cart with no earlier
        // placeholders become "OCR?1" and "OCR?3".
        val kode = barang?.kode ?: "OCR?${state.cartItems.size + unmatched.size + 1}".also { unmatched += it }
        val hpp = hitungHppByTipePpn(item.hargaSatuan, state.inputTipePpn, state.ppnRate)
        // State is updated inside the map, so each line sees the previous one in the cart and gets
        // the next noUrut. For hpp 10000, qty 3 and discount 500 the subtotal is 29500. An
        // unmatched line keeps its invoice name and unit ("PCS" when the unit is null) and has bkp
        // 0.
        state = state.copy(cartItems = state.cartItems + BeliDetailModel(
            id = "${sessionManager.getId().orEmpty()}${state.beliHead.noTrx}-${System.nanoTime()}", noTrx = state.beliHead.noTrx,
            noUrut = state.cartItems.size + 1, waktuEntri = DateTimeUtils.getCurrentDateTimeString(), kodeBarang = kode,
            namaBarang = barang?.nama ?: item.nama, hpp = hpp, qty = item.qty, satuan = barang?.satuan ?: item.satuan ?: "PCS",
            subTotal = hpp * item.qty - item.discount, subDiscount = item.discount, bkp = barang?.bkp ?: 0, konversi = 1.0,
            lokasiId = state.selectedLokasi, varianId = varian?.id
        ))
        item.copy(matched = barang != null, barangKode = barang?.kode, barangNama = barang?.nama,
            matchStatus = if (barang != null) OcrMatchStatus.MATCHED else OcrMatchStatus.UNMATCHED)
    }
    // The Warning level depends on the whole unmatched set, so unresolved placeholders from an
    // earlier import make this a warning even when every new line matched.
    state = state.copy(ocrItems = result, ocrUnmatchedKodes = unmatched,
        toastMessage = "${result.count { it.matched }} dari ${result.size} baris cocok dengan master barang",
        toastLevel = if (unmatched.isEmpty()) ToastLevel.Success else ToastLevel.Warning)
}

/** Creates the item master for an unmatched invoice line and links the line to it. */
fun PembelianViewModel.onOcrAddBarangSave(barang: BarangModel) {
    val idx = state.ocrAddBarangIndex
    val line = state.cartItems.getOrNull(idx) ?: return
    if (barang.nama.isNullOrBlank()) {
        showToast("Nama barang tidak boleh kosong", ToastLevel.Warning)
        return
    }
    scope.launch {
        // A blank code becomes "OCR-" plus the current milliseconds, and the same value is used as
        // both id and kode of the entity.
        val kode = barang.kode.ifBlank { "OCR-${System.currentTimeMillis()}" }
        DatabaseHelper.database.barangDao().upsert(BarangEntity(id = kode, kode = kode, nama = barang.nama, satuan = barang.satuan,
            hpp = barang.hpp, harga = barang.harga, createdAt = DateTimeUtils.getCurrentDateTimeString()))
        // The replaced line is the one captured before the launch. Its old placeholder code is
        // removed from the unmatched set, so it no longer counts toward the warning.
        state = state.copy(
            cartItems = state.cartItems.toMutableList().also { it[idx] = line.copy(kodeBarang = kode, namaBarang = barang.nama, satuan = barang.satuan) },
            ocrUnmatchedKodes = state.ocrUnmatchedKodes - line.kodeBarang.orEmpty(), showOcrAddBarang = false,
            toastMessage = "Barang '${barang.nama}' berhasil ditambahkan", toastLevel = ToastLevel.Success
        )
    }
}

fun PembelianViewModel.onOcrAddBarangCancel() { state = state.copy(showOcrAddBarang = false) }

fun PembelianViewModel.importUnitExcel(path: String) {
    state = state.copy(showUnitImportPicker = false)
    try {
        state = state.copy(textileImportData = parseUnitWorkbook(path), showUnitImportPreview = true)
    } catch (e: Exception) {
        showToast(e.message ?: "Gagal membaca file", ToastLevel.Error)
    }
}

/** Puts the previewed units on the cart line of their item (the item is added when missing). */
fun PembelianViewModel.confirmUnitImport() {
    val data = state.textileImportData ?: return
    scope.launch {
        // Units attach to the first cart line with the same item code. When there is none, the
        // item is looked up in the master and a line is appended with qty and subtotal 0, the
        // workbook Harga as hpp and Diskon as discount.
        var idx = state.cartItems.indexOfFirst { it.kodeBarang == data.kodeBarang }
        if (idx < 0) {
            val barang = DatabaseHelper.database.barangDao().selectByKode(data.kodeBarang)
            if (barang == null) {
                showToast("Barang ${data.kodeBarang} tidak ditemukan", ToastLevel.Error)
                return@launch
            }
            state = state.copy(cartItems = state.cartItems + BeliDetailModel(
                id = "${sessionManager.getId().orEmpty()}${state.beliHead.noTrx}-${System.nanoTime()}", noTrx = state.beliHead.noTrx,
                noUrut = state.cartItems.size + 1, kodeBarang = barang.kode, namaBarang = barang.nama, satuan = barang.satuan,
                hpp = data.harga, qty = 0.0, subTotal = 0.0, subDiscount = data.diskon, bkp = barang.bkp, konversi = 1.0, lokasiId = state.selectedLokasi
            ))
            idx = state.cartItems.size - 1
        }
        val line = state.cartItems[idx]
        val now = System.currentTimeMillis()
        // Each unit's stock is its row quantity, its cost is the line's hpp, and a blank unit name
        // falls back to the barcode. All units of one batch share one timestamp in their ids.
        val units = data.units.map {
            BarangUnitEntity(id = "BU-${line.kodeBarang}-${it.barcode}-$now", kodeBarang = line.kodeBarang.orEmpty(), barcode = it.barcode,
                nama = it.namaUnit.ifBlank { it.barcode }, stok = it.qty, hppBeli = line.hpp, hargaJual = it.harga,
                lokasi = line.lokasiId ?: state.selectedLokasi, createdAt = DateTimeUtils.getCurrentDateTimeString(), createdAtUnix = now)
        }
        // Units add to those already on the line, and the line qty becomes their total stock. For
        // example, two earlier units of 1 plus three new units of 1 give qty 5; with hpp 20000 and
        // discount 5000 the subtotal is 95000.
        val all = state.cartUnits[idx].orEmpty() + units
        val qty = all.sumOf { it.stok }
        // textileUnits holds only this batch, while cartUnits keeps the running list for each line
        // index. The DO number and production code replace the inputs only when the workbook gives
        // non-blank values.
        state = state.copy(
            cartItems = state.cartItems.toMutableList().also { it[idx] = line.copy(qty = qty, subTotal = (line.hpp ?: 0.0) * qty - (line.subDiscount ?: 0.0)) },
            cartUnits = state.cartUnits + (idx to all), textileUnits = units, showUnitImportPreview = false, textileImportData = null,
            inputNoDo = data.noDo.ifBlank { state.inputNoDo }, inputKodeProduksi = data.kodeProduksi.ifBlank { state.inputKodeProduksi }
        )
    }
}

fun PembelianViewModel.applyUnitImport() = confirmUnitImport()

/** Columns the unit workbook must have (header row of its first sheet). */
val UNIT_IMPORT_COLUMNS = listOf("No DO", "Supplier", "Keterangan", "Kode Barang", "Nama Barang", "Harga", "Diskon", "Kode Produksi", "Nama Unit", "Barcode", "Qty", "Harga Jual")

/** Reads a filled unit import workbook: the header values from its first data row, one unit per row. */
fun parseUnitWorkbook(path: String): UnitImportData {
    val file = File(path)
    if (!file.exists()) throw IllegalArgumentException("File tidak ditemukan: $path")
    FileInputStream(file).use { input ->
        WorkbookFactory.create(input).use { wb ->
            val sheet = wb.getSheetAt(0)
            val fmt = DataFormatter()
            // Header names are trimmed and lowercased, so column matching ignores case and
            // surrounding spaces. A sheet with no first row gives an empty header, and every
            // column is reported missing.
            val header = sheet.getRow(0)?.map { fmt.formatCellValue(it).trim().lowercase() } ?: emptyList()
            val missing = UNIT_IMPORT_COLUMNS.filter { it.lowercase() !in header }
            if (missing.isNotEmpty()) throw IllegalArgumentException("Kolom tidak ditemukan: ${missing.joinToString()}")
            // Each data row becomes a map from column name to formatted cell text, found by the
            // column's position in the header. Null rows and all-blank rows are dropped, and a
            // sheet with only a header yields no rows.
            val rows = (1..sheet.lastRowNum).mapNotNull { sheet.getRow(it) }.map { row ->
                UNIT_IMPORT_COLUMNS.associateWith { fmt.formatCellValue(row.getCell(header.indexOf(it.lowercase()))).trim() }
            }.filter { r -> r.values.any { it.isNotBlank() } }
            if (rows.isEmpty()) throw IllegalArgumentException("Tidak ada unit di file")
            val first = rows.first()
            // Commas are dropped before parsing, so "1,250.5" reads as 1250.5, and text that is
            // still not a number gives null.
            fun num(v: String?) = v?.replace(",", "")?.toDoubleOrNull()
            // Header values come only from the first remaining row. Price and discount default to
            // 0. Only rows with a barcode become units, a missing quantity counts as 1, and a
            // missing selling price stays null.
            return UnitImportData(
                noDo = first.getValue("No DO"), supplier = first.getValue("Supplier"), keterangan = first.getValue("Keterangan"),
                kodeBarang = first.getValue("Kode Barang"), namaBarang = first.getValue("Nama Barang"), harga = num(first["Harga"]) ?: 0.0,
                diskon = num(first["Diskon"]) ?: 0.0, kodeProduksi = first.getValue("Kode Produksi"),
                units = rows.filter { it.getValue("Barcode").isNotBlank() }.map {
                    UnitImportRow(it.getValue("Nama Unit"), it.getValue("Barcode"), num(it["Qty"]) ?: 1.0, num(it["Harga Jual"]))
                }
            )
        }
    }
}
