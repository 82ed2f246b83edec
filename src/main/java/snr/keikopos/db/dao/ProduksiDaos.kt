/*
 * DAOs for production, keyed on the SPK number. They cover the order itself, its plan, overhead,
 * material and result rows, which are read and replaced per noSpk, and the bill of materials per
 * finished product. Material use and results feed stock reports through sumByBarang.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class ProductionOrderDao(db: KeikoDatabase) : BaseDao<ProductionOrderEntity>(db, ProductionOrderEntity::class) {
    suspend fun selectByNoSpk(noSpk: String) = where("noSpk = ? AND isDeleted = 0", noSpk).firstOrNull()
}

/** Rows of one SPK; deleteByNoSpk soft-deletes them all before an edit writes the new set. */
abstract class SpkRowsDao<T : Any>(db: KeikoDatabase, cls: kotlin.reflect.KClass<T>) : BaseDao<T>(db, cls) {
    suspend fun selectByNoSpk(noSpk: String) = where("noSpk = ? AND isDeleted = 0", noSpk)
    /**
     * After this, selectByNoSpk sees only rows written later with isDeleted 0.
     */
    suspend fun deleteByNoSpk(noSpk: String) = db.execute("UPDATE $table SET isDeleted = 1 WHERE noSpk = ?", noSpk)
}

class ProductionPlanDao(db: KeikoDatabase) : SpkRowsDao<ProductionPlanEntity>(db, ProductionPlanEntity::class)

class ProductionOverheadCostDao(db: KeikoDatabase) : SpkRowsDao<ProductionOverheadCostEntity>(db, ProductionOverheadCostEntity::class)

class ProductionMaterialUseDao(db: KeikoDatabase) : SpkRowsDao<ProductionMaterialUseEntity>(db, ProductionMaterialUseEntity::class) {
    /**
     * Material use is summed from barangKode and qty, dated by tanggal at kodeLokasi. Results use
     * kodeProduk and qtySelesai, dated by tanggalSelesai at lokasi.
     */
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) =
        db.sumByBarang(table, "barangKode", "qty", "tanggal", "kodeLokasi", dari, sampai, lokasi)
}

class ProductionResultDao(db: KeikoDatabase) : SpkRowsDao<ProductionResultEntity>(db, ProductionResultEntity::class) {
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) =
        db.sumByBarang(table, "kodeProduk", "qtySelesai", "tanggalSelesai", "lokasi", dari, sampai, lokasi)
}

class BillOfMaterialsDao(db: KeikoDatabase) : BaseDao<BillOfMaterialsEntity>(db, BillOfMaterialsEntity::class) {
    /**
     * Matches on the produkJadi column.
     */
    suspend fun selectByProduk(kodeProduk: String) = where("produkJadi = ? AND isDeleted = 0", kodeProduk)
}
