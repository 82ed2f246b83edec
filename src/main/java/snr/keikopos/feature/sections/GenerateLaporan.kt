/*
 * Builds a grouped sales report for the period from dari to sampai and writes it in the requested
 * output type. Sale heads and details for the period are narrowed by the customer, user and item
 * selections. They are then folded into a list of SalesGroupRow according to groupBy. The rows go
 * into one SalesGroupReportData, which SalesGroupedReportGenerator renders as CSV, XLSX or HTML.
 * An HTML report is either opened directly or handed to the viewer through reportUrl and
 * showViewer, and exceptions are logged and swallowed.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesGroupReportData
import snr.keikopos.feature.laporan.penjualan.SalesGroupRow
import snr.keikopos.feature.laporan.penjualan.SalesGroupedReportGenerator
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.services.FileDownloader
import snr.keikopos.util.logToFile

/**
 * Filter values are read from the states at call time, and an empty string means no filter; only
 * reportUrl and showViewer are written back.
 */
internal suspend fun generateLaporan(
    groupBy: SalesGroupBy,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedSort: MutableState<String>,
    selectedTipeCustomer: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    try {
        val dao = DatabaseHelper.database.jualDao()
        val barangDao = DatabaseHelper.database.barangDao()
        val heads = dao.selectHeadsByPeriod(dari.value, sampai.value)
        val details = dao.selectDetailsByPeriod(dari.value, sampai.value)
        // A head with a null userId is compared as an empty string, so it passes only when no user
        // is selected.
        val fHeads = heads.filter { h ->
            (selectedCustomer.value.isEmpty() || h.customer == selectedCustomer.value) &&
            (selectedUserId.value.isEmpty() || (h.userId ?: "") == selectedUserId.value)
        }
        // A set of the kept transaction numbers gives the detail filter a fast membership test.
        val vNoTrx = fHeads.map { it.noTrx }.toSet()
        // With a customer or user filter set, details are limited to the filtered transactions
        val fDet = details.filter { det ->
            if (selectedBarang.value.isNotEmpty() && det.kodeBarang != selectedBarang.value) return@filter false
            if ((selectedCustomer.value.isNotEmpty() || selectedUserId.value.isNotEmpty()) && 
                !vNoTrx.contains(det.noTrx)) return@filter false
            true
        }
        // selectedBarang narrows only the details, so CUSTOMER, USER, CARA_BAYAR and
        // TIPE_CUSTOMER, which read fHeads, ignore it.
        val groups = when (groupBy) {
            SalesGroupBy.BARANG -> {
                // Details with a null kodeBarang share the "" group, and profit is subTotal minus
                // subHpp per line: subtotals 10000 and 5000 with hpp 7000 and 3000 give grandTotal
                // 15000 and profit 5000.
                fDet.groupBy { it.kodeBarang ?: "" }.map { (k, items) ->
                    SalesGroupRow(items.firstOrNull()?.namaBarang ?: k,
                        items.sumOf { it.subTotal ?: 0.0 }, items.sumOf { it.qty ?: 0.0 }, 0,
                        items.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) })
                }.sortedByDescending { it.grandTotal }
            }
            SalesGroupBy.NOTA -> {
                // The label joins the transaction number with the customer name from the matching
                // head, or "UMUM" when no head matches or the name is null.
                fDet.groupBy { it.noTrx }.map { (n, items) ->
                    SalesGroupRow("$n - ${fHeads.firstOrNull { h -> h.noTrx == n }?.namaCustomer ?: "UMUM"}",
                        items.sumOf { it.subTotal ?: 0.0 })
                }.sortedByDescending { it.grandTotal }
            }
            SalesGroupBy.CUSTOMER -> {
                // Heads without a customer are left out, and the count slot holds the number of
                // transactions per customer.
                fHeads.filter { it.customer != null }
                    .groupBy { it.customer ?: "000" }.map { (_, ci) -> SalesGroupRow(ci.firstOrNull()?.namaCustomer ?: "UMUM", ci.sumOf { it.total }, 0.0, ci.size) }
                    .sortedByDescending { it.grandTotal }
            }
            SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> {
                // Heads with a null userId are grouped under "admin".
                fHeads.groupBy { it.userId ?: "admin" }
                    .map { (u, ui) -> SalesGroupRow(u, ui.sumOf { it.total }, 0.0, ui.size) }
                    .sortedByDescending { it.grandTotal }
            }
            SalesGroupBy.SALES_STOCK -> {
                // Stock is looked up by item code, and items missing from the list count as 0
                // stock.
                val sm = barangDao.selectAllVBarang().associateBy { it.kode }
                fDet.groupBy { it.kodeBarang ?: "" }.map { (k, items) ->
                    val st = sm[k]?.stok ?: 0.0
                    // The sold quantity sits in the grandTotal place, so rows sort by units sold.
                    // The stock and the remaining units follow; remaining is stock minus sold, cut
                    // by toInt, so 10.5 − 3 gives 7.
                    SalesGroupRow(items.firstOrNull()?.namaBarang ?: k,
                        items.sumOf { it.qty ?: 0.0 }, st, (st - items.sumOf { it.qty ?: 0.0 }).toInt())
                }.sortedByDescending { it.grandTotal }
            }
            SalesGroupBy.TOP_SALES -> {
                val l = fDet.groupBy { it.kodeBarang ?: "" }.map { (k, items) ->
                    SalesGroupRow(items.firstOrNull()?.namaBarang ?: k,
                        items.sumOf { it.subTotal ?: 0.0 }, items.sumOf { it.qty ?: 0.0 }, 0,
                        items.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) })
                }
                // "NamaBrg" and "KodeBrg" both sort by name, and any other key sorts by quantity;
                // only the first 20 rows after sorting are kept.
                when (selectedSort.value) {
                    "SubTotal" -> l.sortedByDescending { it.grandTotal }
                    "NamaBrg", "KodeBrg" -> l.sortedBy { it.groupName }
                    "Laba" -> l.sortedByDescending { it.totalProfit }
                    else -> l.sortedByDescending { it.totalQty }
                }.take(20)
            }
            SalesGroupBy.CARA_BAYAR -> {
                // Exactly two rows are produced whatever the data holds, with null cash or
                // non-cash amounts counted as zero.
                val t = fHeads.sumOf { it.tunai ?: 0.0 }
                val nt = fHeads.sumOf { it.nonTunai ?: 0.0 }
                listOf(SalesGroupRow("TUNAI", t, 0.0, 0, 0.0, t, 0.0), SalesGroupRow("NON TUNAI", nt, 0.0, 0, 0.0, 0.0, nt))
            }
            SalesGroupBy.TIPE_CUSTOMER -> {
                val customerDao = DatabaseHelper.database.customerDao()
                val allCust = customerDao.selectAllList()
                // A customer with a null tipeHarga and a head whose customer is not in this map
                // both resolve to "Standard", so filtering on "Standard" includes them.
                val cm = allCust.associate { it.kode to (it.tipeHarga ?: "Standard") }
                val fTipe = selectedTipeCustomer.value
                fHeads.filter { h -> fTipe.isEmpty() || (cm[h.customer ?: ""] ?: "Standard") == fTipe }
                    .groupBy { cm[it.customer ?: ""] ?: "Standard" }
                    .map { (t, hi) -> SalesGroupRow(t, hi.sumOf { it.total }, 0.0, hi.size) }
                    .sortedByDescending { it.grandTotal }
            }
        }
        val data = SalesGroupReportData(dari.value, sampai.value, groupBy, groups)
        val pdfDir = defaultReportDir
        val xlsDir = tempDir

        val rn = selectedReport.value
        logToFile("LaporanSection", "$rn type=$type mulai generate, groups=${groups.size}")

        // A type other than these four writes nothing after the start log, and the CSV is saved to
        // the temp dir without being opened.
        when (type) {
            "CSV" -> {
                val p = "$xlsDir/$fileName.csv"
                SalesGroupedReportGenerator().generateCsv(data, p)
                logToFile("LaporanSection", "$rn CSV selesai: $p")
            }
            "HTML" -> {
                val p = "$pdfDir/$fileName.html"
                SalesGroupedReportGenerator().generateHtml(data, p)
                fileDownloader.openLocalFile(p)
                logToFile("LaporanSection", "$rn HTML selesai: $p")
            }
            "EXCEL" -> {
                val p = "$xlsDir/$fileName.xlsx"
                SalesGroupedReportGenerator().generateXlsx(data, p)
                fileDownloader.openLocalFile(p)
                logToFile("LaporanSection", "$rn EXCEL selesai: $p")
            }
            "TAMPILKAN" -> {
                val p = "$pdfDir/$fileName.html"
                SalesGroupedReportGenerator().generateHtml(data, p)
                // The HTML path is handed to the viewer state instead of being opened externally.
                reportUrl.value = p; showViewer.value = true
                logToFile("LaporanSection", "$rn TAMPILKAN selesai: $p")
            }
        }
    } catch (e: Exception) {
        // On failure the viewer state is left unchanged, so the caller gets no signal beyond the
        // log.
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
        e.printStackTrace()
    }
}
