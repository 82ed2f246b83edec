package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualModel

// The return screen names a cart line's key and amount otherwise than the model does.
val ReturJualModel.produkId: String get() = id
val ReturJualModel.subHarga: Double? get() = subTotal
