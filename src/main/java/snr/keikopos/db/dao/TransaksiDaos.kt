/*
 * DAOs for transactions. Sales, purchases and both kinds of return are head/detail pairs from
 * TrxDao, with per-product sums from sumDetailQty. Transfers are summed by the head's source or
 * target location. Voids and stock counts are single tables read by period. The QtySumRow lists
 * feed the per-product stock mutation report.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*
import snr.keikopos.db.periodBounds

class JualDao(db: KeikoDatabase) : TrxDao<JualHeadEntity, JualDetailEntity>(db, JualHeadEntity::class, JualDetailEntity::class) {
    /**
     * In this sum the location is matched on the detail line's lokasi.
     */
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) = sumDetailQty(dari, sampai, lokasi)
}

class BeliDao(db: KeikoDatabase) : TrxDao<BeliHeadEntity, BeliDetailEntity>(db, BeliHeadEntity::class, BeliDetailEntity::class) {
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) = sumDetailQty(dari, sampai, lokasi)
}

class ReturJualDao(db: KeikoDatabase) :
    TrxDao<ReturJualHeadEntity, ReturJualDetailEntity>(db, ReturJualHeadEntity::class, ReturJualDetailEntity::class) {
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) = sumDetailQty(dari, sampai, lokasi)
}

class ReturBeliDao(db: KeikoDatabase) :
    TrxDao<ReturBeliHeadEntity, ReturBeliDetailEntity>(db, ReturBeliHeadEntity::class, ReturBeliDetailEntity::class) {
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) = sumDetailQty(dari, sampai, lokasi)
}

class JualVoidDao(db: KeikoDatabase) : BaseDao<JualVoidEntity>(db, JualVoidEntity::class) {
    suspend fun selectByPeriod(dari: String, sampai: String) =
        where("isDeleted = 0 AND createdAt BETWEEN ? AND ? ORDER BY createdAt", *periodBounds(dari, sampai))
}

/** Transfers between locations: a head with lokasiAsal/lokasiTujuan, details per product. */
class TransferStockDao(db: KeikoDatabase) : TrxDao<TransferStockHeadEntity, TransferStockDetailEntity>(
    db, TransferStockHeadEntity::class, TransferStockDetailEntity::class
) {
    /** Qty moved into [lokasi] (into any location when null) per product in the period. */
    suspend fun sumMasukByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) = sumMoved("lokasiTujuan", dari, sampai, lokasi)
    /**
     * The qty moved out of lokasi per product, or out of any location when lokasi is null.
     */
    suspend fun sumKeluarByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) = sumMoved("lokasiAsal", dari, sampai, lokasi)

    /**
     * side picks the head column that the location is matched against; it is spliced into the SQL.
     * For example, a transfer of 5 from G1 to G2 counts as 5 masuk for G2 and 5 keluar for G1.
     * With lokasi null it counts in both sums.
     */
    private suspend fun sumMoved(side: String, dari: String, sampai: String, lokasi: String?): List<QtySumRow> {
        val (from, to) = periodBounds(dari, sampai)
        return db.query(
            QtySumRow::class,
            "SELECT d.kodeBarang AS kodeBarang, SUM(d.qty) AS totalQty FROM $detTable d JOIN $table h ON h.noTrx = d.noTrx " +
                "WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND h.tanggal BETWEEN ? AND ? AND (? IS NULL OR h.$side = ?) " +
                "GROUP BY d.kodeBarang", from, to, lokasi, lokasi
        )
    }
}

class StockOpnameDao(db: KeikoDatabase) : BaseDao<StockOpnameEntity>(db, StockOpnameEntity::class) {
    /**
     * Several rows share one noTrx, so selectByNoTrx returns a list. The Flow lists newest dates
     * first, then orders by noTrx.
     */
    fun selectAll(): Flow<List<StockOpnameEntity>> = db.observe { where("isDeleted = 0 ORDER BY tanggal DESC, noTrx") }
    suspend fun selectByNoTrx(noTrx: String) = where("noTrx = ? AND isDeleted = 0", noTrx)
    suspend fun selectUnsynced() = where("isSynced = 0")
    /**
     * A soft delete flags every row of the count for upload. selectUnsynced still returns those
     * deleted rows.
     */
    suspend fun setDeletedByNoTrx(noTrx: String, isDeleted: Int) =
        db.execute("UPDATE stock_opname SET isDeleted = ?, isSynced = 0 WHERE noTrx = ?", isDeleted, noTrx)
    /**
     * Sums the selisih column per product over counts dated in the period.
     */
    suspend fun sumSelisihByBarangAndPeriode(dari: String, sampai: String, lokasi: String?) =
        db.sumByBarang(table, "kodeBarang", "selisih", "tanggal", "lokasi", dari, sampai, lokasi)
}
