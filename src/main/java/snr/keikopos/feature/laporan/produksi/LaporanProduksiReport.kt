/*
 * Builds the data for two production reports: a bill-of-materials list grouped by finished
 * product, and a per-order production cost list with a grand total. Both functions block on the
 * DAO calls with runBlocking, so they must not be called on a thread that cannot wait. An empty
 * filter string means no filter. When a name lookup fails or finds nothing, the item code is shown
 * in its place. All numbers are formatted through the caller's fmt.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.produksi.ProductionJournalHelper
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * Generate data Daftar BoM Report (grouped per produk).
 */
fun generateBomReport(
    selectedBarang: String,
    fmt: (Double) -> String
): ListReportData {
    val bomDao = DatabaseHelper.database.billOfMaterialsDao()
    val barangDao = DatabaseHelper.database.barangDao()

    val allBoms = runBlocking { bomDao.selectAllList() }
    // An empty selectedBarang keeps every BoM header.
    val filtered = allBoms.filter { selectedBarang.isEmpty() || it.produkJadi == selectedBarang }

    val groups = mutableListOf<ReportGroup>()
    for (bom in filtered) {
        // Items are fetched by product code, so a product with several BoM headers yields one
        // group per header, each listing the same items.
        val bomItems = runBlocking { bomDao.selectByProduk(bom.produkJadi) }
        val prodName = runCatching { runBlocking { barangDao.selectByKode(bom.produkJadi)?.nama ?: bom.produkJadi } }
            .getOrElse { bom.produkJadi }

        val rows = bomItems.map { item ->
            val matName = runCatching { runBlocking { barangDao.selectByKode(item.kodeBahan)?.nama ?: item.kodeBahan } }
                .getOrElse { item.kodeBahan }
            // A missing item or a null hpp gives 0.0, as does any exception thrown by the lookup.
            val matHpp = runCatching { runBlocking { barangDao.selectByKode(item.kodeBahan)?.hpp } ?: 0.0 }
                .getOrElse { 0.0 }
            listOf(item.kodeBahan, matName, fmt(item.qty), item.satuan ?: "", fmt(matHpp))
        }
        // A null tipeBom is shown as PRODUKSI.
        val tipeBom = bom.tipeBom ?: "PRODUKSI"
        val groupTitle = "Produk: $prodName ($tipeBom)"
        groups.add(ReportGroup(
            infoLines = listOf(groupTitle),
            headers = listOf("Kode", "Nama Bahan", "Qty", "Sat", "HPP"),
            rows = rows
        ))
    }

    // periodeText is empty because this report takes no date range.
    return ListReportData(
        title = "DAFTAR BOM",
        periodeText = "",
        groups = groups
    )
}

/**
 * Generate data Biaya Produksi Report.
 */
fun generateBiayaProduksi(
    dari: String,
    sampai: String,
    selectedBarang: String,
    selectedLokasi: String,
    labels: ProductionLabels,
    fmt: (Double) -> String
): ListReportData {
    val spkDao = DatabaseHelper.database.productionOrderDao()
    val overheadDao = DatabaseHelper.database.productionOverheadCostDao()
    val matUseDao = DatabaseHelper.database.productionMaterialUseDao()
    val barangDao = DatabaseHelper.database.barangDao()

    val allSpks = runBlocking { spkDao.selectAllList() }
    // Dates are compared as strings, so the bounds are inclusive and only hold if the stored
    // format sorts lexically. A null tanggal becomes "", which fails any non-empty dari.
    val filtered = allSpks.filter { spk ->
        (selectedBarang.isEmpty() || spk.kode == selectedBarang) &&
        (selectedLokasi.isEmpty() || spk.lokasi == selectedLokasi) &&
        (dari.isEmpty() || (spk.tanggal ?: "") >= dari) &&
        (sampai.isEmpty() || (spk.tanggal ?: "") <= sampai)
    }

    // grandTotal is updated inside the eager map, so it is complete before the total row is built.
    var grandTotal = 0.0
    val rows = filtered.map { spk ->
        val prodName = runCatching { runBlocking { barangDao.selectByKode(spk.kode)?.nama ?: spk.kode } }
            .getOrElse { spk.kode }

        val overheads = runBlocking { overheadDao.selectByNoSpk(spk.noSpk) }
        // Materials at the cost the order's journals book them at, plus the overhead.
        val totalBiaya = overheads.sumOf { it.jumlah } +
            runBlocking { matUseDao.selectByNoSpk(spk.noSpk).sumOf { it.qty * ProductionJournalHelper.hppOf(it.barangKode) } }
        grandTotal += totalBiaya

        listOf(
            spk.noSpk,
            prodName,
            spk.qtyHasil.toInt().toString(),
            fmt(totalBiaya),
            spk.status
        )
    }

    return ListReportData(
        title = "BIAYA PRODUKSI ${labels.menuProduksi}",
        periodeText = "Periode: $dari s/d $sampai",
        headers = listOf("No SPK", "Produk", "Qty", "Biaya", "Status"),
        rows = rows,
        totalRow = listOf("TOTAL", "", "", fmt(grandTotal), "")
    )
}
