/*
 * Turns grouped sales totals into a table. toListReport chooses the column headers, one row per
 * group and a total row according to SalesGroupBy. The CSV, HTML and XLSX writers all start from
 * that same ListReportData, so a column change made there shows up in every format. HTML and XLSX
 * writing is handed to ListReportGenerator, while CSV is written here.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.formatReportNumber

/**
 * title becomes the report heading. The constant's name itself becomes the group column header for
 * the kinds that fall to the general layout.
 */
enum class SalesGroupBy(val title: String) {
    BARANG("PENJUALAN PER BARANG"), NOTA("PENJUALAN PER NOTA"), CUSTOMER("PENJUALAN PER CUSTOMER"),
    USER("PENJUALAN PER USER"), SALES_USERS("REKAP PENJUALAN USER"), SALES_STOCK("PENJUALAN & STOCK"),
    TOP_SALES("TOP SALES"), CARA_BAYAR("PENJUALAN PER CARA BAYAR"), TIPE_CUSTOMER("PENJUALAN PER TIPE CUSTOMER")
}

/**
 * One group of a sales report. For SALES_STOCK the slots hold (name, qty sold, current stock,
 * stock minus sold). The sort comparators read it as label/nilai/profit/qty.
 */
data class SalesGroupRow(
    val groupName: String,
    val grandTotal: Double,
    val totalQty: Double = 0.0,
    val count: Int = 0,
    val totalProfit: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
) {
    val label get() = groupName
    val nilai get() = grandTotal
    val profit get() = totalProfit
    val qty get() = totalQty
}

data class SalesGroupReportData(
    val dari: String,
    val sampai: String,
    val groupBy: SalesGroupBy,
    val groups: List<SalesGroupRow>,
)

/** Writes a grouped sales report as CSV, HTML or XLSX. */
class SalesGroupedReportGenerator {
    /**
     * Each branch yields a Triple of headers, body rows and total row, and these must have the
     * same number of cells. The "No" column is the 1-based position in the incoming list, so the
     * caller's sort order decides the numbering.
     */
    fun toListReport(data: SalesGroupReportData): ListReportData {
        val f = ::formatReportNumber
        val g = data.groups
        // Kinds without their own branch (CUSTOMER, USER, SALES_USERS, TIPE_CUSTOMER) derive the
        // group header from the enum name. For example, TIPE_CUSTOMER becomes "tipe_customer",
        // then "Tipe_customer", then "Tipe customer".
        val (headers, rows, total) = when (data.groupBy) {
            SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> Triple(
                listOf("No", "Nama Barang", "Qty", "Total", "Laba"),
                g.mapIndexed { i, r -> listOf("${i + 1}", r.groupName, f(r.totalQty), f(r.grandTotal), f(r.totalProfit)) },
                listOf("", "TOTAL", f(g.sumOf { it.totalQty }), f(g.sumOf { it.grandTotal }), f(g.sumOf { it.totalProfit })))
            SalesGroupBy.NOTA -> Triple(
                listOf("No", "Nota", "Total"),
                g.mapIndexed { i, r -> listOf("${i + 1}", r.groupName, f(r.grandTotal)) },
                listOf("", "TOTAL", f(g.sumOf { it.grandTotal })))
            // Here grandTotal is printed as qty sold, totalQty as stock and count as the
            // remainder, shown as a whole number. Only qty sold is totalled, and the Stok and Sisa
            // totals are left blank.
            SalesGroupBy.SALES_STOCK -> Triple(
                listOf("No", "Nama Barang", "Qty Terjual", "Stok", "Sisa"),
                g.mapIndexed { i, r -> listOf("${i + 1}", r.groupName, f(r.grandTotal), f(r.totalQty), "${r.count}") },
                listOf("", "TOTAL", f(g.sumOf { it.grandTotal }), "", ""))
            // This layout has no "No" column, so the total row starts with "TOTAL" in the first
            // cell. Tunai, non-tunai and grand total are each summed on their own.
            SalesGroupBy.CARA_BAYAR -> Triple(
                listOf("Cara Bayar", "Tunai", "Non Tunai", "Total"),
                g.map { r -> listOf(r.groupName, f(r.tunai), f(r.nonTunai), f(r.grandTotal)) },
                listOf("TOTAL", f(g.sumOf { it.tunai }), f(g.sumOf { it.nonTunai }), f(g.sumOf { it.grandTotal })))
            else -> Triple(
                listOf("No", data.groupBy.name.lowercase().replaceFirstChar { it.uppercase() }.replace("_", " "), "Jumlah Nota", "Total"),
                g.mapIndexed { i, r -> listOf("${i + 1}", r.groupName, "${r.count}", f(r.grandTotal)) },
                listOf("", "TOTAL", "${g.sumOf { it.count }}", f(g.sumOf { it.grandTotal })))
        }
        // The period text repeats dari and sampai exactly as they were given, with no
        // reformatting.
        return ListReportData(data.groupBy.title, "Periode: ${data.dari} s/d ${data.sampai}",
            headers = headers, rows = rows, totalRow = total)
    }

    /**
     * Writes the header, then the body rows, then the total row last. Every cell is quoted and any
     * inner quote is doubled, so Toko "A" becomes "Toko ""A""". Lines are joined with "\n" with no
     * trailing newline. Missing parent directories are created first, and writeText replaces any
     * existing file.
     */
    fun generateCsv(data: SalesGroupReportData, path: String) {
        val r = toListReport(data)
        val lines = listOf(r.headers) + r.rows + listOf(r.totalRow)
        File(path).apply { parentFile?.mkdirs() }.writeText(lines.joinToString("\n") { row ->
            row.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }
        })
    }

    /**
     * Each call creates a new ListReportGenerator, so no state is kept between exports.
     */
    fun generateHtml(data: SalesGroupReportData, path: String) = ListReportGenerator().generateHtml(toListReport(data), path)

    fun generateXlsx(data: SalesGroupReportData, path: String) = ListReportGenerator().generateXlsx(toListReport(data), path)
}
