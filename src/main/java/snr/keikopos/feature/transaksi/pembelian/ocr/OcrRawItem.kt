/*
 * Serializable record of one item: optional barcode, name, quantity and unit price.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is missing.
 */
@Serializable
data class OcrRawItem(
    val barcode:      String? = null,
    val nama:         String  = "",
    val qty:          Double  = 0.0,
    val hargaSatuan:  Double  = 0.0
)
