/*
 * Rows of the accounting tables: accounts and their headers, the account each program function
 * posts to, journal heads with their lines joined on noJurnal, and the open or closed state of
 * each month. For each class, the first constructor parameter is the key that BaseDao uses.
 */
package snr.keikopos.db.entities

/** An account of the chart of accounts; tipeSaldo is its normal side ("Debet" or "Kredit"). */
data class AkunEntity(
    val kode: String,
    val headerId: Int = 0,
    val nama: String,
    val tipeSaldo: String = "Debet",
    val userId: Int = 0,
    val isActive: Int = 1,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * An account header; accounts point to it through headerId.
 */
data class AkunHeaderEntity(
    val id: Int,
    val kode: String? = null,
    val nama: String,
    val groupId: Int = 0,
    val isDeleted: Int = 0,
)

/** The account a program function posts to (STOCK_BAHAN_BAKU, STOCK_WIP, PERSEDIAAN, ...). */
data class ConnectedAccountEntity(
    val functionCode: String,
    val kodeAkun: String,
    val keterangan: String? = null,
    val isDeleted: Int = 0,
)

/**
 * tanggal is text that JurnalHeadDao compares against periodBounds. noJurnal ties the head to its
 * detail lines.
 */
data class JurnalHeadEntity(
    val id: String,
    val noJurnal: String,
    val tanggal: String,
    val keterangan: String? = null,
    val sumber: String? = null,
    val referensi: String? = null,
    val userId: String? = null,
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * Lines are read by noJurnal; the table key is id.
 */
data class JurnalDetailEntity(
    val id: String,
    val noJurnal: String,
    val kodeAkun: String,
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = "",
    val isDeleted: Int = 0,
)

/** Whether a month's books are open (statusTerbuka 1) or closed. */
data class PeriodStatusEntity(
    val id: String,
    val bulan: Int,
    val tahun: Int,
    val statusTerbuka: Int = 1,
    val tglTutup: Long? = null,
    val isDeleted: Int = 0,
)
