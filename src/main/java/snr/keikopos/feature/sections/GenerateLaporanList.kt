/*
 * Maps a report name from the report screen to the code that builds it. generateLaporanByName
 * tries, in order: the sales groupings through salesGroupOf and generateLaporan, the product list,
 * the local list reports built by listReport and ListReportGenerator, and finally a report-server
 * route opened by URL. Filter values come from ReportFilterState. Results reach the UI by writing
 * reportUrl and showViewer, or by opening an xlsx file.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ReportFilterState
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.akuntansi.*
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.lokasiKodeOf
import snr.keikopos.feature.laporan.generator.transaksiReport
import snr.keikopos.feature.laporan.generator.transaksiReportNames
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.produksi.buildLaporanSpk
import snr.keikopos.feature.laporan.produksi.generateBiayaProduksi
import snr.keikopos.feature.laporan.produksi.generateBomReport
import snr.keikopos.feature.laporan.produksi.generateHppProdukJadi
import snr.keikopos.feature.laporan.retur.generateReturReport
import snr.keikopos.feature.laporan.stock.generateKartuStock
import snr.keikopos.feature.laporan.stock.generateMutasiStock
import snr.keikopos.feature.laporan.stock.generateNilaiStockReport
import snr.keikopos.feature.laporan.stock.generateOpnameReport
import snr.keikopos.feature.laporan.stock.generateStockReport
import snr.keikopos.feature.laporan.stock.generateUnitReport
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

/** Report name (as in getFilterConfig) → grouping of the sales report. */
internal fun salesGroupOf(name: String): SalesGroupBy? = when (name) {
    "Group By Barang" -> SalesGroupBy.BARANG
    "Group By Nota" -> SalesGroupBy.NOTA
    "Group By Customer" -> SalesGroupBy.CUSTOMER
    "Group By User" -> SalesGroupBy.USER
    "Sales Users" -> SalesGroupBy.SALES_USERS
    "Sales & Stock" -> SalesGroupBy.SALES_STOCK
    "Top Sales" -> SalesGroupBy.TOP_SALES
    "Cara Bayar" -> SalesGroupBy.CARA_BAYAR
    "Penjualan per Tipe Customer" -> SalesGroupBy.TIPE_CUSTOMER
    else -> null
}

/** Reports made from the local database by the list-report generators. */
internal val listReportNames = listOf("Stock", "Nilai Stock", "Perhitungan Stok", "Opname", "Mutasi Stock",
    "Mutasi Stock Detail", "Retur Jual", "Retur Beli", "SPK", "Daftar BOM", "Biaya Produksi", "Kartu Stock",
    "Laba Rugi HTML", "Neraca - Skontro", "Neraca - Staffel", "Buku Besar HTML", "Arus Kas", "Perubahan Modal",
    "Laba Rugi Multi-Bulan", "Neraca - Mutasi", "HPP Produk Jadi", "Kartu Unit", "Mutasi Unit",
    "Stok Unit per Kode Produksi", "Penjualan Unit", "Stok per Varian", "Unit WIP") + transaksiReportNames

/** Base URL of the report server (setting report_url, else property keikopos.reportUrl, else this machine). */
internal fun reportServerUrl(): String = (AppSettingService().getItem("report_url")
    ?: System.getProperty("keikopos.reportUrl") ?: "http://localhost:8091").trimEnd('/')

/** The server URL of a route-only report with the filter values as query. */
internal fun buildReportUrl(route: String, f: ReportFilterState): String =
    "${reportServerUrl()}/$route?" + listOf("dari" to f.dari.value, "sampai" to f.sampai.value,
        "customer" to f.selectedCustomer.value, "supplier" to f.selectedSupplier.value, "barang" to f.selectedBarang.value,
        "lokasi" to f.selectedLokasi.value).joinToString("&") { (k, v) -> "$k=${v.enc()}" }

/**
 * Runs the report [name] with the filter values: a local generator when there is one, else the
 * report server's route; "TAMPILKAN" shows the result in the viewer, "EXCEL" opens the workbook.
 */
internal suspend fun generateLaporanByName(
    name: String,
    type: String,
    f: ReportFilterState,
    repositorySwitcher: RepositorySwitcher,
    fileDownloader: FileDownloader,
    tipeUsaha: String?,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    // Every run of non-alphanumeric characters becomes one underscore, and epoch milliseconds are
    // appended. For example, "Neraca - Skontro" becomes "Neraca_Skontro_" plus the millis, so
    // repeated runs never reuse a file name.
    val fileName = name.replace(Regex("[^A-Za-z0-9]+"), "_") + "_" + System.currentTimeMillis()
    // Sales groupings are checked first and return immediately.
    salesGroupOf(name)?.let {
        return generateLaporan(it, type, fileName, fileDownloader, f.dari, f.sampai, f.selectedCustomer, f.selectedUserId,
            f.selectedBarang, f.selectedSort, f.selectedTipeCustomer, selectedReport, reportUrl, showViewer)
    }
    if (name == "Daftar Produk") return generateLaporanProduk(repositorySwitcher, type, fileName, fileDownloader,
        f.selectedJenis, f.selectedSupplier, f.selectedBarang, selectedReport, reportUrl, showViewer)
    // Names outside the local list go to the server. When buildReportRoute returns null, nothing
    // changes and nothing is logged.
    if (name !in listReportNames) {
        buildReportRoute(name)?.let { reportUrl.value = buildReportUrl(it, f); showViewer.value = true }
        return
    }
    // Failures from building or writing the report are logged with their message and stack trace.
    // The viewer state is left as it was.
    try {
        val data = listReport(name, f, tipeUsaha)
        val gen = ListReportGenerator()
        // Compared exactly with "EXCEL". Every other type, including "TAMPILKAN", takes the HTML
        // path.
        if (type == "EXCEL") {
            // The workbook goes to tempDir and is opened with the system handler. The viewer is
            // not touched.
            val p = "$tempDir/$fileName.xlsx"
            gen.generateXlsx(data, p)
            fileDownloader.openLocalFile(p)
        } else {
            // The HTML goes to defaultReportDir, and reportUrl then holds a local file path rather
            // than an http URL.
            val p = "$defaultReportDir/$fileName.html"
            gen.generateHtml(data, p)
            reportUrl.value = p; showViewer.value = true
        }
        // Logged only after the file was written without error.
        logToFile("LaporanSection", "$name type=$type selesai")
    } catch (e: Exception) {
        logToFile("LaporanSection", "Gagal generate $name: ${e.message}")
        e.printStackTrace()
    }
}

/**
 * Picks the generator by report name. Names that share a generator, such as "Stock" and
 * "Perhitungan Stok", pass the name on so the generator can tell them apart.
 */
internal fun listReport(name: String, f: ReportFilterState, tipeUsaha: String?): ListReportData {
    val db = DatabaseHelper.database
    val fmt: (Double) -> String = ::formatReportNumber
    // Production labels depend on the business type, so SPK and mutation reports word their
    // columns to match it.
    val labels = ProductionLabels.get(tipeUsaha)
    // The filter states are read once here, so every generator sees the same snapshot.
    val dari = f.dari.value
    val sampai = f.sampai.value
    val barang = f.selectedBarang.value
    // The location code comes from lokasiKodeOf rather than the raw selected location.
    val lokasi = lokasiKodeOf(f)
    // Branches are matched top to bottom. "Biaya Produksi" has no branch of its own and reaches
    // generateBiayaProduksi through else, as does any other name that matches no branch.
    return when (name) {
        "Stock", "Perhitungan Stok" -> generateStockReport(name, dari, sampai, barang, f.selectedJenis.value,
            db.barangDao(), db.barangVarianDao(), db.batchStockDao(), fmt)
        "Nilai Stock" -> generateNilaiStockReport(dari, sampai, barang, f.selectedJenis.value, db.barangDao(), fmt)
        "Opname" -> generateOpnameReport(dari, sampai, barang, fmt)
        "Mutasi Stock", "Mutasi Stock Detail" -> generateMutasiStock(name, dari, sampai, barang, lokasi,
            f.selectedMutasiFilter.value, labels, db.barangVarianDao(), db.barangDao(), db.beliDao(), db.jualDao(),
            db.returJualDao(), db.returBeliDao(), fmt)
        "Retur Jual", "Retur Beli" -> generateReturReport(name, dari, sampai, f.customerNama.value, f.supplierNama.value,
            db.returJualDao(), db.returBeliDao(), fmt)
        "SPK" -> buildLaporanSpk(f.selectedStatus.value, barang, lokasi, f.selectedTipeProduksi.value, dari, sampai, labels)
        "Daftar BOM" -> generateBomReport(barang, fmt)
        in transaksiReportNames -> transaksiReport(name, f)
        "Kartu Stock" -> generateKartuStock(dari, sampai, barang, lokasi, fmt)
        "Laba Rugi HTML" -> generateLabaRugi(dari, sampai, fmt)
        "Neraca - Skontro", "Neraca - Staffel" -> generateNeraca(name, sampai, fmt)
        "Buku Besar HTML" -> generateBukuBesar(dari, sampai, f.selectedAkun.value, fmt)
        "Arus Kas" -> generateArusKas(dari, sampai, fmt)
        "Perubahan Modal" -> generatePerubahanModal(dari, sampai, fmt)
        "Laba Rugi Multi-Bulan" -> generateLabaRugiMultiBulan(dari, fmt)
        "Neraca - Mutasi" -> generateNeracaMutasi(dari, sampai, fmt)
        "HPP Produk Jadi" -> generateHppProdukJadi(dari, sampai, fmt)
        "Kartu Unit", "Mutasi Unit", "Stok Unit per Kode Produksi", "Penjualan Unit", "Stok per Varian", "Unit WIP" ->
            generateUnitReport(name, dari, sampai, barang, fmt)
        else -> generateBiayaProduksi(dari, sampai, barang, lokasi, labels, fmt)
    }
}
