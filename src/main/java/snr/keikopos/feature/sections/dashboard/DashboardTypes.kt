package snr.keikopos.feature.sections.dashboard

/** Period the dashboard sums over. */
enum class DashboardPeriod(val label: String) {
    TODAY("Hari Ini"), THIS_WEEK("7 Hari"), THIS_MONTH("Bulan Ini"), THIS_YEAR("Tahun Ini"), CUSTOM("Custom")
}

/** Sales of one day ("yyyy-MM-dd"). */
data class DailyMetric(val date: String, val total: Double, val jumlahNota: Int, val laba: Double)

/** Profit of one item over the period. */
data class LabaBarangItem(val kode: String, val nama: String, val qty: Double, val laba: Double)

/** A batch in stock that expires soon. */
data class ExpiringBatchItem(val kodeBarang: String, val noBatch: String, val tglExpired: String, val lokasi: String, val stok: Double, val hariTersisa: Int)
