package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliModel

/** The line total the return state sums (stored as subTotal). */
val ReturBeliModel.subHarga: Double? get() = subTotal
