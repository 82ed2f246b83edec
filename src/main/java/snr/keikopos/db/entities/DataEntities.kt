package snr.keikopos.db.entities

// Tables behind the repositories of snr.keikopos.shared.repository that no other entity covers.

/** A customer payment of receivables; noFaktur is the id of the sale it pays, if one was chosen. */
data class PiutangEntity(
    val id: String,
    val trxNo: String,
    val tgl: String,
    val kodeCustomer: String? = null,
    val customer: String? = null,
    val noFaktur: String? = null,
    val bayar: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val bank: String? = null,
    val keterangan: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglTempo: String? = null,
    val jatuhTempo: String? = null,
    val bankBG: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** A payment of payables to a supplier; fakturTrxNo is the id of the purchase it pays, if chosen. */
data class HutangEntity(
    val id: String,
    val trxNo: String,
    val tgl: String,
    val supplier: String? = null,
    val supplierNama: String? = null,
    val fakturTrxNo: String? = null,
    val bayar: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val bank: String? = null,
    val keterangan: String? = null,
    val cara: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jthTempo: String? = null,
    val bankBG: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** What a payment with no invoice chosen (piutang or hutang id) took from one open invoice (faktur id). */
data class PembayaranDetailEntity(
    val id: String,
    val pembayaranId: String,
    val faktur: String,
    val jumlah: Double = 0.0,
)

/** Binding of a machine (deviceId) to a till number (terminalId). */
data class BoundedDeviceEntity(
    val id: String,
    val deviceId: String,
    val terminalId: String,
    val deviceName: String = "",
    val isActive: Int = 1,
    val createdAtMillis: Long = 0,
    val updatedAt: Long? = null,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** A card terminal (EDC) and the bank account it pays into. */
data class EdcEntity(
    val id: String,
    val bank: String? = null,
    val noAccount: String = "",
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** An operating cost kind; its kode is also an account of the chart. */
data class BiayaEntity(
    val id: String,
    val kode: String,
    val nama: String? = null,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
