/*
 * Per-table DAOs for master data, each a BaseDao bound to one entity class, with look-ups by
 * columns other than the key. Every query defined here filters on isDeleted = 0. The single-row
 * look-ups have no ORDER BY and keep the first match, so a duplicated code returns whichever row
 * SQLite yields first. UserDao is the only one that changes how rows are written: it hashes a
 * typed password before the ordinary save.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*
import snr.keikopos.db.periodBounds
import snr.keikopos.util.PasswordHash

class JenisDao(db: KeikoDatabase) : BaseDao<JenisEntity>(db, JenisEntity::class) {
    suspend fun selectByKode(kode: String) = where("kode = ? AND isDeleted = 0", kode).firstOrNull()
}

class LokasiDao(db: KeikoDatabase) : BaseDao<LokasiEntity>(db, LokasiEntity::class) {
    suspend fun selectByKode(kode: String) = where("kode = ? AND isDeleted = 0", kode).firstOrNull()
}

class SupplierDao(db: KeikoDatabase) : BaseDao<SupplierEntity>(db, SupplierEntity::class) {
    suspend fun selectByKode(kode: String) = where("kode = ? AND isDeleted = 0", kode).firstOrNull()
}

class CustomerDao(db: KeikoDatabase) : BaseDao<CustomerEntity>(db, CustomerEntity::class) {
    suspend fun selectByKode(kode: String) = where("kode = ? AND isDeleted = 0", kode).firstOrNull()
}

/**
 * Only upsert is overridden. insert and insertOrReplace from BaseDao call save directly and store
 * the password as given.
 */
class UserDao(db: KeikoDatabase) : BaseDao<UserEntity>(db, UserEntity::class) {
    /** A typed password is stored as its hash; one already hashed is kept. */
    override suspend fun upsert(e: UserEntity) =
        super.upsert(if (e.password == null || PasswordHash.isHash(e.password)) e else e.copy(password = PasswordHash.hash(e.password)))
    /**
     * Soft-deleted users are left out, and the list is sorted by userName.
     */
    suspend fun getActiveUsers() = where("isDeleted = 0 ORDER BY userName")
    suspend fun selectByUserName(userName: String) = where("userName = ? AND isDeleted = 0", userName).firstOrNull()
}

class HakAksesDao(db: KeikoDatabase) : BaseDao<HakAksesEntity>(db, HakAksesEntity::class) {
    suspend fun selectByLevel(level: String) = where("level = ? AND isDeleted = 0", level).firstOrNull()
}

class PerusahaanDao(db: KeikoDatabase) : BaseDao<PerusahaanEntity>(db, PerusahaanEntity::class) {
    /**
     * The first live row by id is taken as the company. The result is null when there is no live
     * row.
     */
    suspend fun getPerusahaan() = where("isDeleted = 0 ORDER BY id LIMIT 1").firstOrNull()
}

class ExpedisiDao(db: KeikoDatabase) : BaseDao<ExpedisiEntity>(db, ExpedisiEntity::class)

class RekananDao(db: KeikoDatabase) : BaseDao<RekananEntity>(db, RekananEntity::class)

/**
 * ORDER BY tanggal puts the oldest down payment first.
 */
class UangMukaSupplierDao(db: KeikoDatabase) : BaseDao<UangMukaSupplierEntity>(db, UangMukaSupplierEntity::class) {
    /** Down payments of a supplier that still have an unused rest. */
    suspend fun selectBySupplier(kodeSupplier: String) =
        where("kodeSupplier = ? AND isDeleted = 0 AND sisa > 0 ORDER BY tanggal", kodeSupplier)
}

class BilyetGiroDao(db: KeikoDatabase) : BaseDao<BilyetGiroEntity>(db, BilyetGiroEntity::class)

class DiskonOverrideDao(db: KeikoDatabase) : BaseDao<DiskonOverrideEntity>(db, DiskonOverrideEntity::class) {
    /**
     * createdAt is compared as text against periodBounds, so the range only holds when it is
     * stored as yyyy-MM-dd HH:mm:ss or yyyy-MM-dd. Results are sorted newest first.
     */
    suspend fun selectByPeriod(dari: String, sampai: String) =
        where("isDeleted = 0 AND createdAt BETWEEN ? AND ? ORDER BY createdAt DESC", *periodBounds(dari, sampai))
}

class ResepHeadDao(db: KeikoDatabase) : BaseDao<ResepHeadEntity>(db, ResepHeadEntity::class) {
    suspend fun selectByNoResep(noResep: String) = where("noResep = ? AND isDeleted = 0", noResep).firstOrNull()
}

class ResepDetailDao(db: KeikoDatabase) : BaseDao<ResepDetailEntity>(db, ResepDetailEntity::class) {
    /**
     * Unlike ResepHeadDao, this returns every live line of the prescription, with no ORDER BY.
     */
    suspend fun selectByNoResep(noResep: String) = where("noResep = ? AND isDeleted = 0", noResep)
}
