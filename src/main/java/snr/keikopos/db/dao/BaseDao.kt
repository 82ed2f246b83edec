package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.periodBounds
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * Writes and reads of one entity's table. `upsert`/`insertOrReplace` replace a row with the same
 * key, `insert` fails on one. Lists of the whole table keep soft-deleted rows (callers filter on
 * isDeleted, sync needs them); look-ups by another column skip them.
 */
abstract class BaseDao<T : Any>(protected val db: KeikoDatabase, protected val cls: KClass<T>) {
    protected val table = KeikoDatabase.tableOf(cls)
    protected val key: String = cls.primaryConstructor!!.parameters.first().name!!

    open suspend fun upsert(e: T) = db.save(e)
    suspend fun insert(e: T) = db.save(e, "ABORT")
    suspend fun insertOrReplace(e: T) = db.save(e)
    suspend fun selectAllList(): List<T> = db.query(cls, "SELECT * FROM $table")
    open suspend fun selectById(id: String): T? = where("$key = ?", id).firstOrNull()

    /** Soft delete (1) or undelete (0) of the row with key [id]. */
    suspend fun setDeleted(id: String, isDeleted: Int) =
        db.execute("UPDATE $table SET isDeleted = ? WHERE $key = ?", isDeleted, id)

    protected suspend fun where(cond: String, vararg args: Any?): List<T> =
        db.query(cls, "SELECT * FROM $table WHERE $cond", *args)
}

/** Row of the per-product sums the stock mutation report reads. */
data class QtySumRow(val kodeBarang: String, val totalQty: Double)

/**
 * A transaction kept as a head row and detail rows joined on noTrx; heads carry the text date
 * `tanggal`, details kodeBarang, qty and lokasi.
 */
abstract class TrxDao<H : Any, D : Any>(db: KeikoDatabase, cls: KClass<H>, private val detCls: KClass<D>) :
    BaseDao<H>(db, cls) {
    protected val detTable = KeikoDatabase.tableOf(detCls)

    suspend fun upsertDetail(d: D) = db.save(d)
    suspend fun selectByNoTrx(noTrx: String): H? = where("noTrx = ?", noTrx).firstOrNull()
    suspend fun selectDetailsByNoTrx(noTrx: String): List<D> =
        db.query(detCls, "SELECT * FROM $detTable WHERE noTrx = ? AND isDeleted = 0", noTrx)

    /** Removes the detail rows before a transaction is saved again with its new lines. */
    suspend fun deleteDetailsByNoTrx(noTrx: String) = db.execute("DELETE FROM $detTable WHERE noTrx = ?", noTrx)

    /** Soft delete (1) or undelete (0) of a whole transaction; it is marked for upload again. */
    suspend fun setDeletedByNoTrx(noTrx: String, isDeleted: Int) {
        db.execute("UPDATE $table SET isDeleted = ?, isSynced = 0 WHERE noTrx = ?", isDeleted, noTrx)
        db.execute("UPDATE $detTable SET isDeleted = ? WHERE noTrx = ?", isDeleted, noTrx)
    }

    fun selectAllHeads(): Flow<List<H>> =
        db.observe { where("isDeleted = 0 ORDER BY tanggal DESC") }

    suspend fun selectHeadsByPeriod(dari: String, sampai: String): List<H> =
        where("isDeleted = 0 AND tanggal BETWEEN ? AND ? ORDER BY tanggal", *periodBounds(dari, sampai))

    suspend fun selectDetailsByPeriod(dari: String, sampai: String): List<D> = db.query(
        detCls, "SELECT d.* FROM $detTable d JOIN $table h ON h.noTrx = d.noTrx " +
            "WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND h.tanggal BETWEEN ? AND ?", *periodBounds(dari, sampai)
    )

    suspend fun selectUnsynced(): List<H> = where("isSynced = 0")
    suspend fun markSynced(noTrx: String) = db.execute("UPDATE $table SET isSynced = 1 WHERE noTrx = ?", noTrx)

    /** Sum of detail qty per product over heads dated in the period; a null lokasi takes all. */
    protected suspend fun sumDetailQty(dari: String, sampai: String, lokasi: String?): List<QtySumRow> {
        val (from, to) = periodBounds(dari, sampai)
        return db.query(
            QtySumRow::class,
            "SELECT d.kodeBarang AS kodeBarang, SUM(d.qty) AS totalQty FROM $detTable d " +
                "JOIN $table h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 " +
                "AND d.kodeBarang IS NOT NULL AND h.tanggal BETWEEN ? AND ? AND (? IS NULL OR d.lokasi = ?) " +
                "GROUP BY d.kodeBarang", from, to, lokasi, lokasi
        )
    }
}

/** Sum of [qtyCol] per product over rows of [table] whose [dateCol] lies in the period. */
internal suspend fun KeikoDatabase.sumByBarang(
    table: String, kodeCol: String, qtyCol: String, dateCol: String, lokasiCol: String,
    dari: String, sampai: String, lokasi: String?
): List<QtySumRow> {
    val (from, to) = periodBounds(dari, sampai)
    return query(
        QtySumRow::class,
        "SELECT $kodeCol AS kodeBarang, SUM($qtyCol) AS totalQty FROM $table WHERE isDeleted = 0 " +
            "AND $kodeCol IS NOT NULL AND $dateCol BETWEEN ? AND ? AND (? IS NULL OR $lokasiCol = ?) GROUP BY $kodeCol",
        from, to, lokasi, lokasi
    )
}
