/*
 * Turns an invoice spreadsheet or CSV into OcrItemResult lines, each marked PENDING for later
 * matching. parseExcelFile picks a reader by file extension. The xlsx and xls readers both open
 * the first sheet and share parseSheet, while CSV uses its own path with a quote-aware line
 * splitter. Both paths find columns by header name from fixed alias lists and require a name or
 * barcode column. They skip rows that have neither and raise the quantity to at least one.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import java.io.File
import java.io.FileInputStream
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * The existence check runs before the extension check, so a missing file is reported even when its
 * suffix is unsupported. Errors thrown while a workbook is opened or read are not caught here and
 * reach the caller.
 */
fun parseExcelFile(filePath: String): List<OcrItemResult> {
    val file = File(filePath)
    if (!file.exists()) {
        throw IllegalArgumentException("File tidak ditemukan: $filePath")
    }
    return when {
        // ".xlsx" is tested before ".xls"; neither suffix is the end of the other, but the order
        // keeps the newer format first.
        filePath.endsWith(".xlsx", ignoreCase = true) -> parseXlsx(file)
        filePath.endsWith(".xls", ignoreCase = true) -> parseXls(file)
        filePath.endsWith(".csv", ignoreCase = true) -> parseCsv(file)
        else -> throw IllegalArgumentException("Format file tidak didukung: $filePath (gunakan .xlsx, .xls, atau .csv)")
    }
}

// ========== XLSX (Excel 2007+) ==========
private fun parseXlsx(file: File): List<OcrItemResult> {
    // use closes the stream once the sheet has been read; only the first sheet is parsed.
    FileInputStream(file).use { fis ->
        val workbook = XSSFWorkbook(fis)
        val sheet = workbook.getSheetAt(0)
        // Returning from inside use still closes the stream before the list reaches the caller.
        return parseSheet(sheet)
    }
}

// ========== XLS (Excel 97-2003) ==========
private fun parseXls(file: File): List<OcrItemResult> {
    FileInputStream(file).use { fis ->
        val workbook = HSSFWorkbook(fis)
        val sheet = workbook.getSheetAt(0)
        return parseSheet(sheet)
    }
}

// ========== Parse Sheet (shared) ==========
private fun parseSheet(sheet: Sheet): List<OcrItemResult> {
    // Fewer than two physical rows means there is a header at most, so there is nothing to import.
    if (sheet.physicalNumberOfRows < 2) return emptyList()

    // physicalNumberOfRows counts only rows that exist, so a sheet whose first row is missing can
    // pass the check above and still end here with an empty list.
    val headerRow = sheet.getRow(0) ?: return emptyList()
    val colMap = mutableMapOf<String, Int>()
    // lastCellNum is one past the last cell index, and negative for a row with no cells, which
    // leaves the loop empty.
    for (i in 0 until headerRow.lastCellNum) {
        val header = getCellString(headerRow.getCell(i)).trim().lowercase()
        if (header.isNotBlank()) {
            // Header names are trimmed and lowercased before matching; if two columns share a
            // name, the later index wins.
            colMap[header] = i
        }
    }

    // Cari kolom secara flexible
    val idxBarcode = colMap.entries.firstOrNull {
        // mutableMapOf keeps insertion order, so when several alias headers exist the leftmost one
        // wins. For example, "kode" in column 0 and "barcode" in column 3 give idxBarcode 0.
        it.key in listOf("barcode", "kode", "kode barang", "kode barcode", "code")
    }?.value ?: -1

    val idxNama = colMap.entries.firstOrNull {
        it.key in listOf("nama", "nama barang", "produk", "product", "name", "item")
    }?.value ?: -1

    val idxQty = colMap.entries.firstOrNull {
        // Length units such as mtr or yard count as quantity headers, so a length column is
        // imported as the qty.
        it.key in listOf("qty", "quantity", "jumlah", "jml", "qty.", "stok", "mtr", "meter", "meters", "yard", "yards", "mtr.", "qty mtr")
    }?.value ?: -1

    val idxHarga = colMap.entries.firstOrNull {
        it.key in listOf("harga", "harga satuan", "hpp", "price", "harga beli", "cost", "unit price")
    }?.value ?: -1

    val idxDisc = colMap.entries.firstOrNull {
        it.key in listOf("diskon", "discount", "disc", "potongan")
    }?.value ?: -1

    // Only a name or barcode column is required. Missing qty, price or discount columns read as
    // 0.0 on every row.
    if (idxNama == -1 && idxBarcode == -1) {
        throw IllegalArgumentException("Kolom 'Nama' atau 'Barcode' tidak ditemukan di header Excel. Header ditemukan: ${colMap.keys.joinToString(", ")}")
    }

    val results = mutableListOf<OcrItemResult>()
    // Rows are read up to lastRowNum inclusive, and rows with gaps come back null from getRow and
    // are skipped.
    for (i in 1..sheet.lastRowNum) {
        val row = sheet.getRow(i) ?: continue

        val barcode = if (idxBarcode >= 0) getCellString(row.getCell(idxBarcode)).trim() else ""
        val nama = if (idxNama >= 0) getCellString(row.getCell(idxNama)).trim() else ""
        // Quantities go through getCellNumeric, so a text cell "2,5" becomes 2.5 here, while the
        // CSV path does not accept a comma decimal in qty.
        val qty = if (idxQty >= 0) getCellNumeric(row.getCell(idxQty)) else 0.0
        val harga = if (idxHarga >= 0) getCellNumeric(row.getCell(idxHarga)) else 0.0
        val disc = if (idxDisc >= 0) getCellNumeric(row.getCell(idxDisc)) else 0.0

        // Skip rows tanpa data penting
        if (nama.isBlank() && barcode.isBlank()) continue
        // A row that has a barcode is kept even with zero qty and zero price; the CSV path drops
        // such rows, so the two formats differ here.
        if (qty <= 0 && harga <= 0.0 && barcode.isBlank()) continue

        // Qty is raised to at least 1.0, so a missing or zero quantity still gives one unit; a
        // blank name falls back to the barcode.
        results.add(OcrItemResult(
            barcode = barcode.ifBlank { null },
            nama = nama.ifBlank { barcode },
            qty = maxOf(qty, 1.0),
            hargaSatuan = harga,
            discount = disc,
            matchStatus = OcrMatchStatus.PENDING
        ))
    }

    return results
}

// ========== Parse CSV ==========
private fun parseCsv(file: File): List<OcrItemResult> {
    // readLines reads the whole file at once as UTF-8, one record per physical line, so a quoted
    // field that spans a line break is split into two records.
    val lines = file.readLines()
    if (lines.size < 2) return emptyList()

    // The header is split on commas outside double quotes, so a quoted field may hold a comma.
    val header = splitCsvLine(lines[0]).map { it.trim().lowercase().removeSurrounding("\"") }
    // indexOfFirst takes the leftmost matching column. The CSV alias lists are shorter than the
    // workbook ones, so headers such as "harga beli", "qty." or "potongan" are recognised only in
    // workbooks.
    val idxBarcode = header.indexOfFirst { it in listOf("barcode", "kode", "kode barang", "code") }
    val idxNama = header.indexOfFirst { it in listOf("nama", "nama barang", "produk", "product", "name", "item") }
    val idxQty = header.indexOfFirst { it in listOf("qty", "quantity", "jumlah", "jml", "mtr", "meter", "meters", "yard", "yards") }
    val idxHarga = header.indexOfFirst { it in listOf("harga", "harga satuan", "hpp", "price") }
    val idxDisc = header.indexOfFirst { it in listOf("diskon", "discount", "disc") }

    if (idxNama == -1 && idxBarcode == -1) {
        throw IllegalArgumentException("Kolom 'Nama' atau 'Barcode' tidak ditemukan di CSV. Header: ${header.joinToString(", ")}")
    }

    // A blank line splits into one empty field, so its name and barcode are blank and it is
    // dropped below.
    return lines.drop(1).mapNotNull { line ->
        val cols = splitCsvLine(line).map { it.trim().removeSurrounding("\"") }
        // getOrNull on index -1 returns null, so a missing column reads as an empty string or 0.0.
        val barcode = cols.getOrNull(idxBarcode) ?: ""
        val nama = cols.getOrNull(idxNama) ?: ""
        val qty = cols.getOrNull(idxQty)?.toDoubleOrNull() ?: 0.0
        val harga = cols.getOrNull(idxHarga)?.let(::parseLocalNumber) ?: 0.0
        val disc = cols.getOrNull(idxDisc)?.let(::parseLocalNumber) ?: 0.0

        if (nama.isBlank() && barcode.isBlank()) return@mapNotNull null
        // Any qty of zero or below, together with a price of zero or below, drops the row even
        // when a barcode is present.
        if (qty <= 0 && harga <= 0.0) return@mapNotNull null

        OcrItemResult(
            barcode = barcode.ifBlank { null },
            nama = nama.ifBlank { barcode },
            qty = maxOf(qty, 1.0),
            hargaSatuan = harga,
            discount = disc,
            matchStatus = OcrMatchStatus.PENDING
        )
    }
}

/**
 * Walks the line one character at a time and toggles inQuotes at each quote, so commas inside a
 * quoted field stay in that field.
 */
private fun splitCsvLine(line: String): List<String> {
    val out = mutableListOf<String>()
    val sb = StringBuilder()
    var inQuotes = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            // Inside quotes, a doubled quote becomes one literal quote, and the extra i++ skips
            // its second half. A single quote only switches the mode and is never kept.
            c == '"' && inQuotes && i + 1 < line.length && line[i + 1] == '"' -> { sb.append('"'); i++ }
            c == '"' -> inQuotes = !inQuotes
            c == ',' && !inQuotes -> { out.add(sb.toString()); sb.setLength(0) }
            else -> sb.append(c)
        }
        i++
    }
    // The last field is always added, so a line with n commas outside quotes gives n + 1 fields.
    out.add(sb.toString())
    return out
}

/**
 * Decides whether dots are thousands separators, then turns any comma into the decimal point.
 * "12.500" has three digits after its dot and gives 12500.0, "12.5" gives 12.5 and "1,5" gives
 * 1.5. "1,250" becomes "1.250" and gives 1.25.
 */
private fun parseLocalNumber(text: String): Double? {
    val lastDot = text.lastIndexOf('.')
    val dotIsGrouping = text.contains(',') || text.count { it == '.' } > 1 ||
        (lastDot >= 0 && text.length - lastDot - 1 == 3)
    val normalized = if (dotIsGrouping) text.replace(".", "").replace(",", ".") else text.replace(",", ".")
    // Text that is still not a number, such as a lone minus sign, gives null, which the callers
    // turn into 0.0.
    return normalized.toDoubleOrNull()
}

// ========== Cell Helpers ==========
private fun getCellString(cell: Cell?): String {
    // A missing cell reads as an empty string, which the callers treat as a blank field.
    if (cell == null) return ""
    return when (cell.cellType) {
        CellType.STRING -> cell.stringCellValue ?: ""
        CellType.NUMERIC -> {
            val value = cell.numericCellValue
            // Whole numbers print without ".0", so a numeric barcode of 8991234 stays "8991234"
            // rather than "8991234.0".
            if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
        }
        CellType.BOOLEAN -> cell.booleanCellValue.toString()
        CellType.FORMULA -> {
            try {
                // A formula with a numeric result throws on stringCellValue, so the numeric value
                // is used instead, printed with its ".0".
                cell.stringCellValue
            } catch (e: Exception) {
                cell.numericCellValue.toString()
            }
        }
        else -> ""
    }
}

private fun getCellNumeric(cell: Cell?): Double {
    if (cell == null) return 0.0
    return when (cell.cellType) {
        CellType.STRING -> {
            val raw = cell.stringCellValue ?: ""
            // Everything except digits, dot, comma and minus is removed; dots are read as thousands
            // separators when a comma is present, when there are several dots, or when three digits
            // follow the last dot, so "Rp 12.500" gives 12500 and "1.250,00" gives 1250.0.
            parseLocalNumber(raw.replace(Regex("[^0-9.,-]"), "")) ?: 0.0
        }
        // Numeric cells are used as stored, so negative values pass through. Only the qty is later
        // raised to 1.0.
        CellType.NUMERIC -> cell.numericCellValue
        // A formula whose result is text throws on numericCellValue, so it counts as 0.0.
        CellType.FORMULA -> {
            try {
                cell.numericCellValue
            } catch (e: Exception) {
                0.0
            }
        }
        else -> 0.0
    }
}
