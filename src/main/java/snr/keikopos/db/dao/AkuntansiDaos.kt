/*
 * Data access for the accounting tables. The plain DAOs use only BaseDao's generic writes and key
 * look-up. The journal and period DAOs add filtered reads that skip soft-deleted rows.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class AkunDao(db: KeikoDatabase) : BaseDao<AkunEntity>(db, AkunEntity::class)

class AkunHeaderDao(db: KeikoDatabase) : BaseDao<AkunHeaderEntity>(db, AkunHeaderEntity::class)

class ConnectedAccountDao(db: KeikoDatabase) : BaseDao<ConnectedAccountEntity>(db, ConnectedAccountEntity::class)

class JurnalHeadDao(db: KeikoDatabase) : BaseDao<JurnalHeadEntity>(db, JurnalHeadEntity::class) {
    // Journal heads whose text date tanggal lies between the two bounds periodBounds builds from
    // dari and sampai, oldest first.
    suspend fun selectByPeriod(dari: String, sampai: String) =
        where("isDeleted = 0 AND tanggal BETWEEN ? AND ? ORDER BY tanggal", *snr.keikopos.db.periodBounds(dari, sampai))
}

class JurnalDetailDao(db: KeikoDatabase) : BaseDao<JurnalDetailEntity>(db, JurnalDetailEntity::class) {
    suspend fun selectByNoJurnal(noJurnal: String) = where("noJurnal = ? AND isDeleted = 0", noJurnal)
}

class PeriodStatusDao(db: KeikoDatabase) : BaseDao<PeriodStatusEntity>(db, PeriodStatusEntity::class) {
    /**
     * Ordering by tahun, then bulan, lists the months in date order.
     */
    suspend fun selectAll() = where("isDeleted = 0 ORDER BY tahun, bulan")
}
