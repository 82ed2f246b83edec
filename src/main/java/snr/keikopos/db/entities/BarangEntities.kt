/*
 * Row classes for the product tables and the v_barang view; each class's first constructor
 * parameter is its table's key. Stock is kept per product and location in StockEntity, per variant
 * in BarangVarianEntity and per batch in BatchStockEntity. syncStockFromVariants keeps a product's
 * stock rows equal to its variant total. Most rows carry isDeleted for soft deletes and isSynced
 * for upload.
 */
package snr.keikopos.db.entities

/** A product (table barang). `enable` is the active flag the v_barang view shows as `status`. */
data class BarangEntity(
    val id: String = "",
    val kode: String,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val disc: Double? = null,
    val stokMin: Double? = null,
    val stocked: Int = 1,
    val bkp: Int = 0,
    val enable: Int = 1,
    val point: Int = 0,
    val kalkulasi: String? = null,
    val createdAt: String? = null,
    val user: String? = null,
    val changedAt: Long = 0,
    val supplier: String? = null,
    val tipeProduk: String? = null,
    val updatedAt: String? = null,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val barcode: String? = null,
)

/** One row of the view v_barang: a product with its stock at one location and its prices. */
data class VBarangEntity(
    val kode: String,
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
    val lokasi: String? = null,
    val status: Int = 1,
    val isDeleted: Int = 0,
)

/** A variant of a product; its `stok` values add up to the product's stock. */
data class BarangVarianEntity(
    val id: String,
    val kodeBarang: String,
    val barcode: String? = null,
    val nama1: String? = null,
    val nilai1: String? = null,
    val nama2: String? = null,
    val nilai2: String? = null,
    val nama3: String? = null,
    val nilai3: String? = null,
    val stok: Double = 0.0,
    val harga: Double? = null,
    val gambar: String? = null,
    val mtime: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** A serial unit of a product; status TERSEDIA, TERJUAL, HABIS or WIP. */
data class BarangUnitEntity(
    val id: String,
    val kodeBarang: String,
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 1.0,
    val hppBeli: Double? = null,
    val hargaJual: Double? = null,
    val lokasi: String? = null,
    val status: String = "TERSEDIA",
    val createdAt: String? = null,
    val createdAtUnix: Long = 0,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,    val kodeProduksi: String? = null,
)

/**
 * The key is recordId, the first parameter, so BaseDao's selectById and setDeleted match that
 * column. This row has no isSynced field.
 */
data class BarangItemEntity(
    val recordId: String,
    val kodeBarang: String,
    val barcode: String? = null,
    val namaBarang: String? = null,
    val kategori: String? = null,
    val tipe: String? = null,
    val satuan: String? = null,
    val hpp: Double = 0.0,
    val discount: Double = 0.0,
    val netto: Double = 0.0,
    val hargaJual: Double = 0.0,
    val lokasi: String? = null,
    val stokAwal: Double = 0.0,
    val stokAkhir: Double = 0.0,
    val isActive: Int = 1,
    val tanggalMasuk: String? = null,
    val fotoPath: String? = null,
    val createdAt: String? = null,
    val isDeleted: Int = 0,
)

/** Price of a product for one customer type; customerTypeId holds the type's id or name. */
data class BarangHargaCustomerEntity(
    val id: String,
    val kodeBarang: String,
    val customerTypeId: String,
    val harga: Double,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * BarangMultiPriceDao reads these rows per product ordered by qtyMin, so the smallest minimum
 * quantity comes first; soft-deleted rows are skipped there.
 */
data class BarangMultiPriceEntity(
    val id: String,
    val kodeBarang: String,
    val kategori: String? = null,
    val qtyMin: Double? = null,
    val harga: Double? = null,
    val satuan: String? = null,
    val barcode: String? = null,
    val changedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Pharmacy data of a product (APOTEK shops); id is the product kode. */
data class BarangFarmasiEntity(
    val id: String,
    val indikasi: String? = null,
    val komposisi: String? = null,
    val dosis: String? = null,
    val aturanPakai: String? = null,
    val noRegBpom: String? = null,
    val kategoriObat: String? = null,
    val isDeleted: Int = 0,
)

/**
 * CustomerTypeDao lists a type only when isActive is 1 and it is not deleted, in sortOrder order.
 * BarangHargaCustomerEntity refers to a type by its id or its name.
 */
data class CustomerTypeEntity(
    val id: String,
    val nama: String,
    val isDefault: Int = 0,
    val sortOrder: Int = 0,
    val isActive: Int = 1,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** Stock of one product at one location; id is lokasi + kode. */
data class StockEntity(
    val id: String,
    val kode: String?,
    val lokasi: String?,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val awal: Double? = 0.0,
    val beli: Double? = 0.0,
    val jual: Double? = 0.0,
    val returBeli: Double? = 0.0,
    val returJual: Double? = 0.0,
    val masuk: Double? = 0.0,
    val keluar: Double? = 0.0,
    val opname: Double? = 0.0,
    val produksi: Double? = 0.0,
    val lainnya: Double? = 0.0,
    val stok: Double = 0.0,
    val stokAkhir: Double = 0.0,
    val changedAt: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Stock of one product batch at one location. BatchStockDao lists a product's batches ordered by
 * tglExpired and finds one by noBatch, taking the first match if a batch number repeats.
 */
data class BatchStockEntity(
    val id: String,
    val kodeBarang: String,
    val noBatch: String,
    val tglExpired: String? = null,
    val lokasi: String,
    val stok: Double = 0.0,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
