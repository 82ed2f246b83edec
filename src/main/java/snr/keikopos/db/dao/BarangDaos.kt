/*
 * DAOs for the product side: look-ups by kode, barcode or batch that skip soft-deleted rows, reads
 * of the v_barang view, and checks of stock against variants. The variant and unit writers reset
 * isSynced to 0, so the changed row is uploaded again. StockDao exposes the variant total and the
 * first location only inside the module. syncStockFromVariants combines those with the stock rows
 * to rebalance a product.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class BarangDao(db: KeikoDatabase) : BaseDao<BarangEntity>(db, BarangEntity::class) {
    suspend fun selectAllVBarang(): List<VBarangEntity> = db.query(VBarangEntity::class, "SELECT * FROM v_barang")
    /**
     * The product's v_barang row at [lokasi] (any row when null); where it has no stock row at
     * [lokasi], its stock there is 0. [kode] is the product's kode, else its barcode.
     */
    suspend fun selectVBarangByKodeAndLokasi(kode: String, lokasi: String?): VBarangEntity? {
        // Matches the argument as a kode first, and as a barcode only when that finds nothing. The
        // barcode path maps back to the product's kode through barang, so both paths return the
        // view rows of one product, one row per location.
        val rows = db.query(VBarangEntity::class, "SELECT * FROM v_barang WHERE kode = ?", kode).ifEmpty {
            db.query(VBarangEntity::class, "SELECT * FROM v_barang WHERE kode = (SELECT kode FROM barang WHERE barcode = ? AND isDeleted = 0)", kode)
        }
        if (lokasi == null) return rows.firstOrNull()
        // The row at the asked location wins. Otherwise the first row is copied with that location
        // and stok 0. For example, a product stocked only at G1 and asked at G2 returns its G1
        // data with lokasi G2 and stok 0. With no rows at all the result is null.
        return rows.firstOrNull { it.lokasi == lokasi } ?: rows.firstOrNull()?.copy(lokasi = lokasi, stok = 0.0)
    }
    suspend fun selectByKode(kode: String): BarangEntity? = where("kode = ? AND isDeleted = 0", kode).firstOrNull()
    // BarangEntity's first constructor parameter is id, so the inherited look-up would match on
    // id. This override makes selectById match on kode and skip deleted rows.
    override suspend fun selectById(id: String): BarangEntity? = selectByKode(id)
    suspend fun countActive(): Int = (db.scalar("SELECT COUNT(*) FROM barang WHERE isDeleted = 0") as Number).toInt()
}

class BarangVarianDao(db: KeikoDatabase) : BaseDao<BarangVarianEntity>(db, BarangVarianEntity::class) {
    suspend fun selectAll() = selectAllList()
    suspend fun selectByBarang(kodeBarang: String) = where("kodeBarang = ? AND isDeleted = 0", kodeBarang)
    suspend fun selectByBarcode(barcode: String) = where("barcode = ? AND isDeleted = 0", barcode).firstOrNull()
    /**
     * Overwrites stok instead of adding to it and stamps the caller's mtime. The product's stock
     * rows are not touched here; syncStockFromVariants brings them in line.
     */
    suspend fun updateStok(id: String, stok: Double, mtime: Long) =
        db.execute("UPDATE barang_varian SET stok = ?, mtime = ?, isSynced = 0 WHERE id = ?", stok, mtime, id)
}

class BarangUnitDao(db: KeikoDatabase) : BaseDao<BarangUnitEntity>(db, BarangUnitEntity::class) {
    suspend fun selectByBarcode(barcode: String) = where("barcode = ? AND isDeleted = 0", barcode).firstOrNull()
    suspend fun selectByBarangAndLokasi(kodeBarang: String, lokasi: String) =
        where("kodeBarang = ? AND lokasi = ? AND isDeleted = 0", kodeBarang, lokasi)
    /**
     * Both unit updates stamp updatedAt with the current time and clear isSynced, so a status or
     * location change is sent again.
     */
    suspend fun updateStatus(id: String, status: String) =
        db.execute("UPDATE barang_unit SET status = ?, updatedAt = ?, isSynced = 0 WHERE id = ?", status, now(), id)
    suspend fun updateLokasi(id: String, lokasi: String) =
        db.execute("UPDATE barang_unit SET lokasi = ?, updatedAt = ?, isSynced = 0 WHERE id = ?", lokasi, now(), id)
}

class BarangItemDao(db: KeikoDatabase) : BaseDao<BarangItemEntity>(db, BarangItemEntity::class)

class BarangHargaCustomerDao(db: KeikoDatabase) : BaseDao<BarangHargaCustomerEntity>(db, BarangHargaCustomerEntity::class) {
    suspend fun selectAll() = selectAllList()
    suspend fun selectByBarang(kodeBarang: String) = where("kodeBarang = ? AND isDeleted = 0", kodeBarang)
}

class BarangMultiPriceDao(db: KeikoDatabase) : BaseDao<BarangMultiPriceEntity>(db, BarangMultiPriceEntity::class) {
    suspend fun selectByBarang(kodeBarang: String) = where("kodeBarang = ? AND isDeleted = 0 ORDER BY qtyMin", kodeBarang)
}

class BarangFarmasiDao(db: KeikoDatabase) : BaseDao<BarangFarmasiEntity>(db, BarangFarmasiEntity::class)

class CustomerTypeDao(db: KeikoDatabase) : BaseDao<CustomerTypeEntity>(db, CustomerTypeEntity::class) {
    suspend fun selectAllActive() = where("isActive = 1 AND isDeleted = 0 ORDER BY sortOrder")
}

class BatchStockDao(db: KeikoDatabase) : BaseDao<BatchStockEntity>(db, BatchStockEntity::class) {
    suspend fun selectAll() = selectAllList()
    suspend fun selectByBarang(kodeBarang: String) = where("kodeBarang = ? AND isDeleted = 0 ORDER BY tglExpired", kodeBarang)
    suspend fun selectByNoBatch(noBatch: String) = where("noBatch = ? AND isDeleted = 0", noBatch).firstOrNull()
}

/** A product whose stock (all locations) differs from the sum of its active variants' stock. */
data class StockVarianDiscrepancy(val kode: String, val nama: String?, val stok: Double, val stokVarian: Double)

class StockDao(db: KeikoDatabase) : BaseDao<StockEntity>(db, StockEntity::class) {
    suspend fun selectByKode(kode: String) = where("kode = ? AND isDeleted = 0 ORDER BY lokasi", kode)
    suspend fun selectAllStock() = selectAllList()
    /**
     * Groups active variants per product and pulls the product's total over its active stock rows,
     * using 0 when it has none. It keeps only products where the two totals differ by more than
     * 0.000001, so rounding noise in double sums is ignored. The LEFT JOIN keeps variants whose
     * product row is missing, with nama null. Products without variants never appear.
     */
    suspend fun selectStockVarianDiscrepancy(): List<StockVarianDiscrepancy> = db.query(
        StockVarianDiscrepancy::class,
        "SELECT * FROM (SELECT v.kodeBarang AS kode, MAX(b.nama) AS nama, SUM(v.stok) AS stokVarian, " +
            "COALESCE((SELECT SUM(s.stok) FROM stock s WHERE s.kode = v.kodeBarang AND s.isDeleted = 0), 0) AS stok " +
            "FROM barang_varian v LEFT JOIN barang b ON b.kode = v.kodeBarang WHERE v.isDeleted = 0 " +
            "GROUP BY v.kodeBarang) WHERE ABS(stok - stokVarian) > 0.000001 ORDER BY kode"
    )

    /** Variant total of [kodeBarang], or null when it has no active variants. */
    internal suspend fun variantTotal(kodeBarang: String): Double? =
        (db.scalar("SELECT SUM(stok) FROM barang_varian WHERE kodeBarang = ? AND isDeleted = 0", kodeBarang) as Number?)?.toDouble()

    /**
     * The active location with the lowest kode, used as the home of a new stock row for a product
     * that has none.
     */
    internal suspend fun firstLokasi(): String =
        db.scalar("SELECT kode FROM lokasi WHERE isDeleted = 0 ORDER BY kode LIMIT 1")?.toString() ?: ""
}

/**
 * Makes the stock of [kodeBarang] over all locations equal to the sum of its variants' stock: the
 * difference goes to its first stock row (one is made at the first location when it has none).
 * A product without variants is left alone.
 */
suspend fun syncStockFromVariants(kodeBarang: String, stockDao: StockDao) {
    val total = stockDao.variantTotal(kodeBarang) ?: return
    val rows = stockDao.selectByKode(kodeBarang)
    val first = rows.firstOrNull()
        ?: stockDao.firstLokasi().let { StockEntity(id = it + kodeBarang, kode = kodeBarang, lokasi = it) }
    // Puts the gap between the variant total and the current sum into the first row only and
    // leaves the other locations as they are. For example, variants totalling 10 with rows G1 4
    // and G2 3 give G1 = 4 + 10 - 7 = 7, so 7 + 3 = 10. With no rows, the new row starts at 0 and
    // takes the whole 10.
    val stok = first.stok + total - rows.sumOf { it.stok }
    // stok and stokAkhir get the same value; upsert replaces the row that has the same id.
    stockDao.upsert(first.copy(stok = stok, stokAkhir = stok, changedAt = now()))
}

internal fun now() = System.currentTimeMillis()
