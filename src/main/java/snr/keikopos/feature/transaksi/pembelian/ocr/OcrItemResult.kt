package snr.keikopos.feature.transaksi.pembelian.ocr

import kotlinx.serialization.Serializable

/**
 * Hasil pengenalan item dari OCR nota, dicocokkan ke data barang.
 */
@Serializable
data class OcrItemResult(
    val barcode: String? = null,
    val nama: String = "",
    val qty: Double = 0.0,
    val hargaSatuan: Double = 0.0,
    val discount: Double = 0.0,
    val matched: Boolean = false,
    val barangKode: String? = null,
    val barangNama: String? = null,
    val varianId: String? = null,
    val varianLabel: String? = null,

    // Satuan yang terdeteksi pada nota (mis. "BOX", "RENCENG")
    val satuan: String? = null,
    val satuanOptions: List<String> = emptyList(),
    val selectedSatuan: String? = null,
    // Konversi satuan ke PCS (mis. BOX 20 PCS → konversi = 20)
    // Nilai default 1 = tidak ada konversi (satuan PCS langsung)
    val konversi: Double = 1.0,
    val bkp: Int? = 1,
    val selected: Boolean = true,
    val matchStatus: OcrMatchStatus = OcrMatchStatus.PENDING,

)
