/*
 * Immutable product result row; both quantity fields are strings that default to "0".
 */
package snr.keikopos.feature.produksi

data class ResultItem(
    val kodeProduk: String,
    val namaProduk: String = "",
    val varianId: String? = null,
    val varianLabel: String = "",
    val qtySelesai: String = "0",
    val qtyGagal: String = "0"
)
