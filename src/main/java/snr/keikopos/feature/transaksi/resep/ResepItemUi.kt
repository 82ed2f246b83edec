package snr.keikopos.feature.transaksi.resep

/**
 * Item resep untuk UI layer.
 */
data class ResepItemUi(
    val idx: Int = 1,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Double = 1.0,
    val satuan: String? = null,
    val aturanPakai: String = ""
)
