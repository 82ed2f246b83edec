/*
 * Turns report data into HTML pages and XLSX sheets. ListReportData and ReportGroup hold text
 * cells under several field names used by different generators, and their computed properties
 * merge those names into one set that renderHtml and generateXlsx read. HTML tables are built in a
 * StringBuilder and wrapped by buildReportHtml with the company name, address and phone read from
 * the database. XLSX output goes through writeXlsx, which writes numeric-looking cells as numbers.
 * LaporanProdukGenerator does the same for the product list, with jenis names in the HTML and one
 * price column per customer type in the sheet.
 */
package snr.keikopos.feature.laporan.generator

import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.html_builder.buildLaporanProdukHtml
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.feature.laporan.html_builder.escHtml
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** Report number: ',' for thousands, '.' for decimals (at most 2). */
fun formatReportNumber(value: Double): String = formatThousandSeparator(value).ifEmpty { "0" }

/** Folder of the HTML reports, in the data folder. */
val defaultReportDir: String
    get() = File(DatabaseHelper.dataDir, "laporan").apply { mkdirs() }.path

/**
 * One group of a list report: info lines above a table and an optional subtotal row. The
 * generators name the parts differently (stock: headCols/headData/detailHeaders/detailRows,
 * produksi: infoLines/headers/rows, SPK: kontekstTop/kolomSS/items/subtotalRow, retur:
 * headerCols/headers/rows/subRowVals); all are read through [info], [tableHeaders], [tableRows], [subtotal].
 */
data class ReportGroup(
    val headCols: List<String> = emptyList(),
    val headData: List<String> = emptyList(),
    val detailHeaders: List<String> = emptyList(),
    val detailRows: List<List<String>> = emptyList(),
    val infoLines: List<String> = emptyList(),
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val kontekstTop: List<String> = emptyList(),
    val kolomSS: List<String> = emptyList(),
    val items: List<List<String>> = emptyList(),
    val subtotalRow: List<String> = emptyList(),
    val headerCols: List<String> = emptyList(),
    val subRowVals: List<String> = emptyList(),
) {
    /**
     * Blank entries are dropped and the four sources are joined in this order. Example: headData
     * ["SPK-1", ""] with infoLines ["Gudang"] gives ["SPK-1", "Gudang"].
     */
    val info get() = (headData + infoLines + kontekstTop + headerCols).filter { it.isNotBlank() }
    /**
     * The lists are concatenated, not chosen between, so a group that fills two header fields
     * shows both in a single header row.
     */
    val tableHeaders get() = detailHeaders + headers + kolomSS
    val tableRows get() = detailRows + rows + items
    val subtotal get() = subtotalRow + subRowVals
}

/** A list report: a flat table ([rows]/[items]) or [groups], with a total row. */
data class ListReportData(
    val title: String,
    val periodeText: String = "",
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val groups: List<ReportGroup> = emptyList(),
    val totalRow: List<String> = emptyList(),
    val columnWidths: List<String> = emptyList(),
    val isDetail: Boolean = false,
    val periode: String = "",
    val subtitle: String = "",
    val items: List<List<String>> = emptyList(),
    val grandTotalRow: List<String> = emptyList(),
    val totalVals: List<String> = emptyList(),
    val summary: List<String> = emptyList(),
) {
    /**
     * The first non-blank of the three wins, so periodeText takes priority over periode, and
     * periode over subtitle.
     */
    val subtitleText get() = listOf(periodeText, periode, subtitle).firstOrNull { it.isNotBlank() } ?: ""
    val allRows get() = rows + items
    /**
     * All four total fields are concatenated into one row.
     */
    val total get() = totalRow + grandTotalRow + totalVals + summary
}

internal data class Company(val name: String, val address: String, val phone: String)

/**
 * Any failure, including an exception thrown inside runBlocking, gives an empty name, address and
 * phone instead of stopping the report; a missing company row gives the same. runBlocking blocks
 * the calling thread until the read finishes.
 */
internal fun company(): Company = runCatching {
    runBlocking { DatabaseHelper.database.perusahaanDao().getPerusahaan() }
}.getOrNull().let { Company(it?.naPer ?: "", it?.alamat ?: "", it?.telepon ?: "") }

/**
 * Commas are stripped before parsing, so "1,250.50" and "-3" count as numeric while "" does not.
 */
private fun isNumeric(s: String) = s.isNotEmpty() && s.replace(",", "").toDoubleOrNull() != null

/**
 * Widths apply by position and only as far as the list reaches. Numeric cells get the right class
 * only in td, never in th. Every cell's text is escaped.
 */
private fun StringBuilder.tableRow(cells: List<String>, tag: String = "td", widths: List<String> = emptyList()) {
    append("<tr>")
    cells.forEachIndexed { i, c ->
        val style = widths.getOrNull(i)?.let { " style=\"width:$it\"" } ?: ""
        val cls = if (tag == "td" && isNumeric(c)) " class=\"right\"" else ""
        append("<$tag$style$cls>${escHtml(c)}</$tag>")
    }
    append("</tr>")
}

private fun StringBuilder.table(headers: List<String>, rows: List<List<String>>, total: List<String>, widths: List<String>) {
    append("<table><thead>"); tableRow(headers, "th", widths); append("</thead><tbody>")
    rows.forEach { tableRow(it) }
    // The total row is bold and right-aligns numeric cells the same way tableRow does, but it
    // takes no widths.
    if (total.isNotEmpty()) { append("<tr style=\"font-weight:bold\">"); total.forEach { append("<td${if (isNumeric(it)) " class=\"right\"" else ""}>${escHtml(it)}</td>") }; append("</tr>") }
    append("</tbody></table>")
}

/** Writes a [ListReportData] as an HTML page or an XLSX workbook. */
class ListReportGenerator {
    fun renderHtml(data: ListReportData): String {
        val sb = StringBuilder()
        // A report with groups drops its flat headers and rows. Each group becomes an info line
        // over its own table, and the grand total gets a headerless table after the last group.
        if (data.groups.isEmpty()) sb.table(data.headers, data.allRows, data.total, data.columnWidths)
        data.groups.forEach { g ->
            sb.append("<div style=\"margin-top:8px;font-weight:bold;\">${escHtml(g.info.joinToString("  |  "))}</div>")
            sb.table(g.tableHeaders, g.tableRows, g.subtotal, emptyList())
        }
        if (data.groups.isNotEmpty() && data.total.isNotEmpty()) sb.table(emptyList(), emptyList(), data.total, emptyList())
        val c = company()
        // Landscape is chosen when there are more than 8 flat headers or when isDetail is set. The
        // header count comes from data.headers even for grouped reports.
        return buildReportHtml(data.title, data.subtitleText, sb.toString(), c.name, c.address, c.phone,
            landscapeMode = data.headers.size > 8 || data.isDetail)
    }

    fun generateHtml(data: ListReportData, outPath: String) {
        // Parent folders are created first. writeText writes UTF-8 and replaces any existing file.
        File(outPath).apply { parentFile?.mkdirs() }.writeText(renderHtml(data))
    }

    fun generateXlsx(data: ListReportData, outPath: String) {
        // The lines are the title, the subtitle, a blank row, then the table. Each group adds its
        // info line, headers, rows and subtotal. data.total is always appended, so an empty total
        // gives an empty last row.
        val lines = mutableListOf(listOf(data.title), listOf(data.subtitleText), emptyList())
        if (data.groups.isEmpty()) { lines.add(data.headers); lines.addAll(data.allRows) }
        data.groups.forEach { g ->
            lines.add(listOf(g.info.joinToString("  |  "))); lines.add(g.tableHeaders); lines.addAll(g.tableRows)
            lines.add(g.subtotal)
        }
        lines.add(data.total)
        writeXlsx(data.title, lines, outPath)
    }
}

/** Digits that a number cell would change: a leading zero, or more than a General cell shows (codes, barcodes). */
private fun isDigitCode(s: String) = s.length > 1 && s.all { it.isDigit() } && (s[0] == '0' || s.length > 11)

/** One sheet; cells that read as numbers are written as numbers, codes of digits as text. */
internal fun writeXlsx(sheetName: String, lines: List<List<String>>, outPath: String) {
    // use closes the workbook after it has been written to the file.
    XSSFWorkbook().use { wb ->
        val sheet = wb.createSheet(sheetName.take(31).replace(Regex("[\\\\/?*\\[\\]:]"), " "))
        lines.forEachIndexed { r, cells ->
            val row = sheet.createRow(r)
            cells.forEachIndexed { c, v ->
                val num = if (isNumeric(v) && !isDigitCode(v)) v.replace(",", "").toDouble() else null
                if (num != null) row.createCell(c).setCellValue(num) else row.createCell(c).setCellValue(v)
            }
        }
        // Parent folders are created, and an existing file at outPath is overwritten.
        File(outPath).apply { parentFile?.mkdirs() }.outputStream().use { wb.write(it) }
    }
}

/** One line of Daftar Produk: the item, its multi-unit prices and its price per customer type. */
data class LaporanProdukReport(
    val produk: v_BarangModel,
    val multiPrices: List<BarangMultiPriceModel>,
    val hargaPerCustomerType: Map<String, Double>,
)

class LaporanProdukGenerator {
    /**
     * Maps jenis kode to nama over every row selectAllList returns, soft-deleted rows included.
     * Any failure gives an empty map, so the report falls back to whatever buildLaporanProdukHtml
     * does without names.
     */
    private fun jenisNamaMap(): Map<String, String> = runCatching {
        runBlocking { DatabaseHelper.database.jenisDao().selectAllList() }.associate { it.kode to (it.nama ?: "") }
    }.getOrDefault(emptyMap())

    fun generateHtml(data: List<LaporanProdukReport>, outPath: String) {
        val c = company()
        File(outPath).apply { parentFile?.mkdirs() }
            .writeText(buildLaporanProdukHtml(data, jenisNamaMap(), c.name, c.address, c.phone))
    }

    fun generateXlsx(data: List<LaporanProdukReport>, outPath: String) {
        // The customer-type columns are the union of keys over all products, in first-seen order.
        // A product without a given type gets an empty cell in that column.
        val types = data.flatMap { it.hargaPerCustomerType.keys }.distinct()
        val lines = mutableListOf(listOf("Daftar Produk"), emptyList(),
            listOf("Kode", "Nama", "Jenis", "Satuan", "Harga") + types)
        // Only products with status 1 are written. Each one is followed by an indented line per
        // multi-unit price, with the barcode in the first cell and the price in the Harga column.
        data.filter { it.produk.status == 1 }.forEach { r ->
            val p = r.produk
            lines.add(listOf(p.kode, p.nama ?: "", p.jenis ?: "", p.satuan ?: "", formatReportNumber(p.harga ?: 0.0)) +
                types.map { t -> r.hargaPerCustomerType[t]?.let(::formatReportNumber) ?: "" })
            r.multiPrices.forEach { mp ->
                lines.add(listOf(mp.barcode ?: "", "  ${formatReportNumber(mp.qty ?: 0.0)} ${mp.satuan ?: ""}", "", mp.satuan ?: "",
                    formatReportNumber(mp.harga ?: 0.0)))
            }
        }
        writeXlsx("Daftar Produk", lines, outPath)
    }
}
