package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.ReturJualRepository
import snr.keikopos.models.ReturJualModel

// The return screen names a cart line's key otherwise than the model does.
val ReturJualModel.produkId: String get() = id

/** Returns dated from [from] to [to] (yyyy-MM-dd), deleted ones included so they can be restored. */
suspend fun ReturJualRepository.getHistory(from: String, to: String): List<ReturJualHeadModel> = DatabaseHelper.database.query(
    ReturJualHeadEntity::class, "SELECT * FROM retur_jual_head WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC", *periodBounds(from, to)
).map { it.toModel() }
