package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.db.periodBounds
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.ReturJualRepository
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.toEntity

// The return screen names a cart line's key and amount otherwise than the model does.
val ReturJualModel.produkId: String get() = id

/** The access right list of a user level, read as the entity reads it. */
internal fun HakAksesModel.hasPermission(name: String): Boolean = toEntity().hasPermission(name)

/** Returns dated from [from] to [to] (yyyy-MM-dd), deleted ones included so they can be restored. */
suspend fun ReturJualRepository.getHistory(from: String, to: String): List<ReturJualHeadModel> = DatabaseHelper.database.query(
    ReturJualHeadEntity::class, "SELECT * FROM retur_jual_head WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC", *periodBounds(from, to)
).map { it.toModel() }
