/*
 * Immutable data holders for master records (products, prices, customers, suppliers, users,
 * devices and access rights), with defaults so most can be built with only some fields set.
 * Product rows, whether from the master or from the stock view, carry their per-unit prices as an
 * embedded list of BarangMultiPriceModel. PagedResultModel wraps a page of any of them. The only
 * behaviour is the permission check on HakAksesModel.
 */
package snr.keikopos.models

/**
 * Product master row. Every field except kode, bkp and isDeleted is nullable, so a missing value
 * stays null rather than becoming zero. bkp and isDeleted are Ints defaulting to 0, not Booleans.
 */
data class BarangModel(
    val kode: String = "",
    val nama: String? = null,
    val satuan: String? = null,
    val jenis: String? = null,
    val supplier: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val hargaJual: Double? = null,
    val bkp: Int = 0,
    val tipeProduk: String? = null,
    val barcode: String? = null,
    val mtime: String? = null,
    val isDeleted: Int = 0,
    val multiPrices: List<BarangMultiPriceModel>? = null
)

/** Row of the view v_barang: product with its stock at a location. */
data class v_BarangModel(
    val kode: String = "",
    val nama: String? = null,
    val satuan: String? = null,
    val jenis: String? = null,
    val supplier: String? = null,
    val tipeProduk: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val stok: Double? = null,
    val lastHpp: Double? = null,
    val bkp: Int = 0,
    val barcode: String? = null,
    val lokasi: String? = null,
    val status: Int = 1,
    val isDeleted: Int = 0,
    val multiPrices: List<BarangMultiPriceModel>? = null
)

/**
 * One unit price entry of a product. isDefault is held as a String rather than a Boolean, so
 * callers have to compare its text.
 */
data class BarangMultiPriceModel(
    val id: String = "",
    val satuan: String? = null,
    val kodeBarang: String? = null,
    val qty: Double? = null,
    val hargaReal: Double? = null,
    val harga: Double? = null,
    val isDefault: String? = null,
    val hargaGab: Double? = null,
    val hargaJual: Double? = null,
    val barcode: String? = null,
    val selisih: Double? = null,
    val nominal: Double? = null,
    val margin: Double? = null,
    val isDeleted: Int = 0
)

data class JenisModel(val kode: String = "", val nama: String? = null, val id: String = "")

data class LokasiModel(val id: String = "", val kode: String = "", val nama: String? = null)

data class CustomerModel(
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val tipeHarga: String? = null,
    val saldo: Double? = null,
    val isDeleted: Int = 0
)

data class SupplierModel(
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double? = null,
    val isDeleted: Int = 0
)

data class RekananModel(val id: String = "", val nama: String = "", val alamat: String? = null, val telepon: String? = null, val jenisProses: String? = null)

data class EDCModel(val id: String = "", val bank: String? = null, val noAccount: String = "")

data class BiayaModel(val id: String = "", val kode: String = "", val nama: String? = null)

/**
 * rowVersion is a Long starting at 0 and isDeleted an Int flag starting at 0, the same soft-delete
 * convention as the other masters.
 */
data class UsersModel(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0
)

/**
 * Unlike the other models, the first six fields have no defaults and isDeleted is a Boolean, so
 * every instance needs its ids, name, active flag and creation time given explicitly.
 */
data class BoundedDeviceModel(
    val id: String,
    val deviceId: String,
    val terminalId: String,
    val deviceName: String,
    val isActive: Boolean,
    val createdAtMillis: Long,
    val updatedAt: Long? = null,
    val isDeleted: Boolean = false
)

/**
 * An empty default result still reports one page and zero items, with items left null rather than
 * an empty list.
 */
data class PagedResultModel<T>(val items: List<T>? = null, val totalPages: Int = 1, val totalItems: Int = 0)

/** Rights of a user level: akses lists permission names, comma separated. */
data class HakAksesModel(val id: String = "", val level: String = "", val akses: String = "", val isDeleted: Int = 0) {
    // Each comma-separated entry is trimmed and compared whole, ignoring case. For akses "kasir,
    // Laporan", "laporan" matches but "lap" does not. Repeated entries are harmless.
    fun hasPermission(name: String): Boolean = akses.split(',').any { it.trim().equals(name, ignoreCase = true) }
}
