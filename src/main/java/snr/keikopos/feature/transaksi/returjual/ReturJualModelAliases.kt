package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.toEntity

// The return screen names a cart line's key and amount otherwise than the model does.
val ReturJualModel.produkId: String get() = id
val ReturJualModel.subHarga: Double? get() = subTotal

/** The access right list of a user level, read as the entity reads it. */
internal fun HakAksesModel.hasPermission(name: String): Boolean = toEntity().hasPermission(name)
