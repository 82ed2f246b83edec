/*
 * DAOs for payments, device bindings, card terminals and cost kinds. Only BoundedDeviceDao adds
 * look-ups; the rest use BaseDao's generic writes and key look-up.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BiayaEntity
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.db.entities.EdcEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.PiutangEntity

class PiutangDao(db: KeikoDatabase) : BaseDao<PiutangEntity>(db, PiutangEntity::class)

class HutangDao(db: KeikoDatabase) : BaseDao<HutangEntity>(db, HutangEntity::class)

class BoundedDeviceDao(db: KeikoDatabase) : BaseDao<BoundedDeviceEntity>(db, BoundedDeviceEntity::class) {
    /**
     * A binding can be found from either side. When several active rows match, firstOrNull returns
     * whichever row the query lists first.
     */
    suspend fun selectByDeviceId(deviceId: String) = where("deviceId = ? AND isDeleted = 0", deviceId).firstOrNull()
    suspend fun selectByTerminalId(terminalId: String) = where("terminalId = ? AND isDeleted = 0", terminalId).firstOrNull()
}

class EdcDao(db: KeikoDatabase) : BaseDao<EdcEntity>(db, EdcEntity::class)

class BiayaDao(db: KeikoDatabase) : BaseDao<BiayaEntity>(db, BiayaEntity::class)
