/*
 * Holds a kotlinx.serialization model whose absent fields decode to null or an empty items list.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import kotlinx.serialization.Serializable

@Serializable
data class OcrFakturResponse(
    val noNota: String? = null,
    val supplier: String? = null,
    val items: List<OcrRawItem> = emptyList()
)
