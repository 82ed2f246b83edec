/*
 * Builds the dashboard's sales figures for a date range from the sale heads and lines, and
 * memoises them per (from, to) pair. summary returns a cached value when there is one.
 * forceRecompute reads both tables, derives daily figures and per-product profit, and replaces the
 * cached entry.
 */
package snr.keikopos.db

import snr.keikopos.feature.sections.DailyMetricDateComparator
import snr.keikopos.feature.sections.LabaBarangDescComparator
import snr.keikopos.feature.sections.dashboard.DailyMetric
import snr.keikopos.feature.sections.dashboard.LabaBarangItem

/** Sales summary of a date range as the dashboard shows it. */
data class DashboardSummary(
    val fromDate: String,
    val toDate: String,
    val totalPenjualan: Double,
    val jumlahNota: Int,
    val totalLaba: Double,
    val daily: List<DailyMetric>,
    val labaBarang: List<LabaBarangItem>
)

/** Keeps the dashboard summary per date range; [forceRecompute] rebuilds it from the sales. */
object DashboardSummaryHelper {
    /**
     * Entries are never evicted, so a sale saved after a range was cached shows only after
     * forceRecompute for that range.
     */
    private val cache = mutableMapOf<Pair<String, String>, DashboardSummary>()

    suspend fun summary(fromDate: String, toDate: String): DashboardSummary =
        cache[fromDate to toDate] ?: forceRecompute(fromDate, toDate)

    suspend fun forceRecompute(fromDate: String, toDate: String): DashboardSummary {
        val dao = DatabaseHelper.database.jualDao()
        val heads = dao.selectHeadsByPeriod(fromDate, toDate)
        val details = dao.selectDetailsByPeriod(fromDate, toDate)
        // Maps each sale number to its day, the first ten characters of tanggal ("yyyy-MM-dd"); a
        // null date gives "".
        val dayOf = heads.associate { it.noTrx to (it.tanggal ?: "").take(10) }
        // A sale's profit is the sum over its lines of subTotal minus subHpp, with nulls counted
        // as 0.
        val labaPerNota = details.groupBy { it.noTrx }.mapValues { (_, d) -> d.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) } }
        // Daily profit also takes off each sale's end discount: lines of 10000−7000 and 5000−3000
        // give 5000, and a discAkhir of 500 leaves 4500.
        val daily = heads.groupBy { (it.tanggal ?: "").take(10) }.map { (day, h) ->
            DailyMetric(day, h.sumOf { it.total }, h.size, h.sumOf { (labaPerNota[it.noTrx] ?: 0.0) - (it.discAkhir ?: 0.0) })
        }.sortedWith(DailyMetricDateComparator<DailyMetric>())
        // Only lines whose sale is among the heads count; a product's name comes from its first
        // line, or is its code when that line has none.
        val labaBarang = details.filter { dayOf.containsKey(it.noTrx) }.groupBy { it.kodeBarang ?: "" }.map { (kode, d) ->
            LabaBarangItem(kode, d.first().namaBarang ?: kode, d.sumOf { it.qty ?: 0.0 }, d.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) })
        }.sortedWith(LabaBarangDescComparator<LabaBarangItem>())
        // totalLaba adds up daily profit, so it is after end discounts, while labaBarang profit is
        // before them.
        return DashboardSummary(
            fromDate, toDate, heads.sumOf { it.total }, heads.size, daily.sumOf { it.laba }, daily, labaBarang
        ).also { cache[fromDate to toDate] = it }
    }
}
