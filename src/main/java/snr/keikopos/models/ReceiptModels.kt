/*
 * Data handed to receipt printing. ReceiptData is the header: it carries the chosen layout, store
 * and customer details, totals, tax and payment figures, plus an ordered list of ReceiptItem
 * lines. Separate models hold PPOB price list rows and the records of prepaid and postpaid
 * payments.
 */
package snr.keikopos.models

/** Receipt layouts: POS roll, MEDIUM (half-page dot-matrix), WARTEL. */
enum class ReceiptFormat { POS, MEDIUM, WARTEL }

/**
 * One printed line, with no giving its position on the receipt. Without explicit values, konversi
 * is 1.0, subDiscount is 0.0 and bkp is true, so a plain line has no unit conversion and no
 * discount.
 */
data class ReceiptItem(
    val no: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val qty: Double,
    val satuan: String,
    val harga: Double,
    val subTotal: Double,
    val subDiscount: Double = 0.0,
    val konversi: Double = 1.0,
    val bkp: Boolean = true,
    val lokasi: String? = null
)

/**
 * Every amount defaults to 0.0 and the layout to POS, so fields left unset print as zeros. The
 * totals are stored exactly as given; nothing here derives them from items.
 */
data class ReceiptData(
    val format: ReceiptFormat = ReceiptFormat.POS,
    val noTrx: String = "",
    val items: List<ReceiptItem> = emptyList(),
    val customerNama: String = "",
    val customerAlamat: String? = null,
    val customerNpwp: String? = null,
    val customerKtp: String? = null,
    val subtotal: Double = 0.0,
    val discAkhir: Double = 0.0,
    val discTotal: Double = 0.0,
    val nonBkpTotal: Double = 0.0,
    val totalBayar: Double = 0.0,
    val grandTotal: Double = 0.0,
    val dpp: Double = 0.0,
    val ppnRate: Double = 0.0,
    val ppnAmount: Double = 0.0,
    val cash: Double = 0.0,
    val card: Double = 0.0,
    val kembali: Double = 0.0,
    val user: String = "",
    val isReprint: Boolean = false,
    val storeName: String = "",
    val storeAddress: String = "",
    val storePhone: String = "",
    val storeNpwp: String = "",
    val jTempo: String? = null,
    val dateTimeStr: String = "",
    val berat: String? = null,
    val promoText: String? = null
)

/** PPOB (phone credit, electricity, bills) price list row. */
data class MoPulPricelistModel(
    val code: String = "",
    val description: String? = null,
    val operator: String? = null,
    val type: String? = null,
    val nominal: Double? = null,
    val price: Double? = null,
    val status: String? = null
)

/** Prepaid PPOB purchase (e.g. PLN token); sn is "token/name/…". */
data class MopulPrepaidModel(
    val code: String? = null,
    val tujuan: String? = null,
    val sn: String? = null,
    val price: Double? = null,
    val refId: String? = null,
    val status: String? = null,
    val tglBayar: String? = null
)

/** Postpaid PPOB bill payment. */
data class MopulPostpaidModel(
    val code: String? = null,
    val hp: String? = null,
    val trName: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val denda: Double? = null,
    val admin: Double? = null,
    val price: Double? = null,
    val noref: String? = null,
    val tglBayar: String? = null
)
