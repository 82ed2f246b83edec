/*
 * Computes the production cost of each SPK with results finished in the period. Production results
 * in the period are grouped by noSpk. Each SPK's material use is valued at the item's current hpp
 * and added to its overhead costs, then divided by the finished qty. Every database read blocks
 * through runBlocking.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.periodBounds
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * HPP Produk Jadi: per SPK with results finished in the period, the cost of its materials (qty at
 * the material's hpp) and its overheads, over the finished qty.
 */
fun generateHppProdukJadi(dari: String, sampai: String, fmt: (Double) -> String): ListReportData {
    val db = DatabaseHelper.database
    val (from, to) = periodBounds(dari, sampai)
    // The item list is loaded twice, once for hpp and once for names. A material code not in that
    // list is valued at 0, and a product with no name shows its code.
    val hpp = runBlocking { db.barangDao().selectAllVBarang() }.associate { it.kode to (it.hpp ?: 0.0) }
    val nama = runBlocking { db.barangDao().selectAllVBarang() }.associate { it.kode to (it.nama ?: it.kode) }
    val results = runBlocking { db.productionResultDao().selectAllList() }
        .filter { it.isDeleted == 0 && (it.tanggalSelesai ?: "") in from..to }.groupBy { it.noSpk }
    val rows = results.toSortedMap().map { (noSpk, res) ->
        val bahan = runBlocking { db.productionMaterialUseDao().selectByNoSpk(noSpk) }.sumOf { it.qty * (hpp[it.barangKode] ?: 0.0) }
        val overhead = runBlocking { db.productionOverheadCostDao().selectByNoSpk(noSpk) }.sumOf { it.jumlah }
        val qty = res.sumOf { it.qtySelesai }
        // HPP per unit is (bahan + overhead) / qty. For example, 600 000 + 150 000 over 50 gives
        // 15 000. A qty of 0 gives 0 instead of a division.
        listOf(noSpk, res.map { nama[it.kodeProduk] ?: it.kodeProduk }.distinct().joinToString(", "), fmt(qty), fmt(bahan),
            fmt(overhead), fmt(bahan + overhead), fmt(if (qty > 0) (bahan + overhead) / qty else 0.0))
    }
    // The total row sums only the finished qty, and the cost columns are left blank.
    return ListReportData("HPP Produk Jadi", periodeText = "Periode: ${from.take(10)} s/d ${to.take(10)}",
        headers = listOf("No SPK", "Produk", "Qty Selesai", "Biaya Bahan", "Overhead", "Total HPP", "HPP / Unit"), rows = rows,
        totalRow = listOf("Total", "", fmt(results.values.flatten().sumOf { it.qtySelesai }), "", "", "", ""))
}
