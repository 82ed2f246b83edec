/*
 * Builds a product list report filtered by the UI's selected jenis, supplier and kode, then writes
 * it as HTML or XLSX or shows it in a viewer. Each matching product that is not deleted is paired
 * with its multi-price data and a map from customer-type name to price, and the list goes to
 * LaporanProdukGenerator. The type string decides the output directory and extension, and whether
 * the file is opened through FileDownloader or handed to the viewer through reportUrl and
 * showViewer. Any exception is logged and swallowed, so the caller gets no error back.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.LaporanProdukGenerator
import snr.keikopos.feature.laporan.generator.LaporanProdukReport
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

internal suspend fun generateLaporanProduk(
    repositorySwitcher: RepositorySwitcher,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    selectedJenis: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    try {
        val barangRepo = repositorySwitcher.getBarangRepository()
        val db = DatabaseHelper.database

        // Only rows with isDeleted equal to 0 go into the report, before the selection filters
        // run.
        val allBarang = barangRepo.getVBarangList().filter { it.isDeleted == 0 }
        // An empty selection means "no filter" for that field
        val barangList = allBarang.filter { prod ->
            !(selectedJenis.value.isNotEmpty() && prod.jenis != selectedJenis.value) &&
            !(selectedSupplier.value.isNotEmpty() && prod.supplier != selectedSupplier.value) &&
            !(selectedBarang.value.isNotEmpty() && prod.kode != selectedBarang.value)
        }

        val customerTypes = db.customerTypeDao().selectAllActive()
        val allBhc = db.barangHargaCustomerDao().selectAll()
        val ctIdToNama = customerTypes.associate { it.id to it.nama }
        val ctNamaSet = customerTypes.mapNotNull { it.nama }.toSet()
        // Grouping once means the per-product loop does a map lookup instead of scanning every
        // price row. Products with no rows get an empty price map.
        val bhcByBarang = allBhc.groupBy { it.kodeBarang }

        val data = barangList.map { prod ->
            val mp = barangRepo.getMultiPriceByBarang(prod.kode)
            val bhcList = bhcByBarang[prod.kode] ?: emptyList()
            val hargaMap = mutableMapOf<String, Double>()
            bhcList.forEach { bhc ->
                val ctNama = ctIdToNama[bhc.customerTypeId] ?:
                    if (ctNamaSet.contains(bhc.customerTypeId)) bhc.customerTypeId else null
                // Prices of zero or less are dropped. A later row that resolves to the same name
                // overwrites the earlier one.
                if (ctNama != null && bhc.harga > 0) hargaMap[ctNama] = bhc.harga
            }
            LaporanProdukReport(prod, mp, hargaMap)
        }

        val pdfOutDir = defaultReportDir
        val xlsOutDir = tempDir

        logToFile("LaporanSection", "${selectedReport.value} type=$type mulai generate, fileName=$fileName")

        // Any other type value produces nothing after the start log line.
        when (type) {
            "HTML" -> {
                val outPath = "$pdfOutDir/${fileName}.html"
                val gen = LaporanProdukGenerator()
                gen.generateHtml(data, outPath)
                fileDownloader.openLocalFile(outPath)
                logToFile("LaporanSection", "${selectedReport.value} HTML selesai: $outPath")
            }
            "EXCEL" -> {
                // Excel output goes to tempDir, while both HTML branches write under
                // defaultReportDir.
                val outPath = "$xlsOutDir/${fileName}.xlsx"
                val gen = LaporanProdukGenerator()
                gen.generateXlsx(data, outPath)
                fileDownloader.openLocalFile(outPath)
                logToFile("LaporanSection", "${selectedReport.value} EXCEL selesai: $outPath")
            }
            "TAMPILKAN" -> {
                val outPath = "$pdfOutDir/${fileName}.html"
                val gen = LaporanProdukGenerator()
                gen.generateHtml(data, outPath)
                // reportUrl is set before showViewer, so the viewer already has the path when it
                // opens.
                reportUrl.value = outPath
                showViewer.value = true
                logToFile("LaporanSection", "${selectedReport.value} TAMPILKAN selesai: $outPath")
            }
        }
    } catch (e: Exception) {
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value} (Daftar Produk): ${e.message}")
        e.printStackTrace()
    }
}
