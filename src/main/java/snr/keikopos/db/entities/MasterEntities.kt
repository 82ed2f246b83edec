/*
 * Plain data holders for the master records: item types, locations, suppliers, customers, local
 * users, per-level access rights, company data, shipping services and partners. Each record is
 * keyed by a String id. Most records carry an Int isDeleted flag and a Long change marker
 * (changedAt, updatedAt or rowVersion), and customers also carry isSynced. The only logic is
 * hasPermission, which reads a level's rights from one comma-separated string.
 */
package snr.keikopos.db.entities

data class JenisEntity(
    val id: String,
    val kode: String,
    val nama: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val changedAt: Long = 0,
    val isDeleted: Int = 0,
)

data class LokasiEntity(
    val id: String,
    val kode: String,
    val nama: String? = null,
    val changedAt: Long = 0,
    val isDeleted: Int = 0,
)

data class SupplierEntity(
    val id: String,
    val kode: String,
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val cp: String? = null,
    val notes: String? = null,
    val saldoAwal: Double? = null,
    val piutang: Double? = null,
    val saldoAkhir: Double? = null,
    val adjSaldo: Double? = null,
    val createdAt: String? = null,
    val notes2: String? = null,
    val user: String? = null,
    val changedAt: Long = 0,
    val isDeleted: Int = 0,
)

data class CustomerEntity(
    val id: String,
    val kode: String,
    val nama: String? = null,
    val alamat: String? = null,
    val region: String? = null,
    val telepon: String? = null,
    val hp: String? = null,
    val npwp: String? = null,
    val jTempo: Int? = null,
    val tipeHarga: String? = null,
    val saldoAwal: Double? = null,
    val piutang: Double? = null,
    val saldoAkhir: Double? = null,
    val adjSaldo: Double? = null,
    val point: Double? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val user: String? = null,
    val changedAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * The first five fields have no defaults and must all be passed, in the order id, userId,
 * userName, password, level. ensureFirstLocalUser does this, pairing level ADMIN with the ADMIN
 * rights row.
 */
data class UserEntity(
    val id: String,
    val userId: String?,
    val userName: String?,
    val password: String?,
    val level: String?,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val statusInject: Int = 0,
)

/**
 * Rights of one user level: `akses` lists the permission names it holds ("Barang", "Setting",
 * "LPenjualan", ...), separated by commas.
 */
data class HakAksesEntity(
    val id: String,
    val level: String,
    val akses: String = "",
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * A null receiver gives false, so a missing rights row can be passed straight in. Entries are
 * trimmed and compared ignoring case, as whole entries and not prefixes: with akses "Barang,
 * Setting", the name "setting" matches but "Set" does not.
 */
fun HakAksesEntity?.hasPermission(name: String): Boolean =
    this != null && akses.split(',').any { it.trim().equals(name, ignoreCase = true) }

/**
 * Both functions would compile to the same static method taking (HakAksesEntity, String), so
 * JvmName gives this one its own JVM name. It only forwards to the extension.
 */
@JvmName("hasPermissionOf")
fun hasPermission(hak: HakAksesEntity?, name: String): Boolean = hak.hasPermission(name)

/** The shop's company data; tipeUsaha is APOTEK, MANUFAKTUR, RETAIL, BENGKEL or ELEKTRONIK. */
data class PerusahaanEntity(
    val id: String = "1",
    val naPer: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val npwp: String? = null,
    val tipeUsaha: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

data class ExpedisiEntity(
    val id: String,
    val namaExpedisi: String,
    val alamat: String? = null,
    val telepon: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

data class RekananEntity(
    val id: String,
    val nama: String,
    val alamat: String? = null,
    val telepon: String? = null,
    val jenisProses: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)
