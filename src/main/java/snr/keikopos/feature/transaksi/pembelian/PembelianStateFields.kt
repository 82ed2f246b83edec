/*
 * Gives the payment sheet plain read-only values computed from PembelianState on every read, with
 * nothing cached. Missing header fields default to 0, an empty string or "TUNAI". Totals are
 * delegated to the state's own getters.
 */
package snr.keikopos.feature.transaksi.pembelian

// Names the payment sheet of PembelianScreen reads, derived from PembelianState's own fields.
val PembelianState.discount: String get() = (beliHead.discAkhir ?: 0.0).toLong().toString()
val PembelianState.totalBelanja: Double get() = getSubtotalAll()
val PembelianState.grandTotal: Double get() = getGrandTotal()
val PembelianState.nettoAkhir: Double get() = getTotalBayar()
val PembelianState.selectedJenisBayar: String get() = metodeBayar ?: "TUNAI"
val PembelianState.nominalTunai: Double get() = beliHead.tunai ?: 0.0
val PembelianState.bayarStr: String get() = nominalTunai.toLong().toString()
val PembelianState.nonTunai: Double get() = beliHead.nonTunai ?: 0.0
val PembelianState.totalHutang: Double get() = getSisa()
/**
 * An empty cart always reads as not lunas, whatever getSisa returns.
 */
val PembelianState.isLunas: Boolean get() = cartItems.isNotEmpty() && getSisa() <= 0.0
val PembelianState.jatuhTempoTanggal: String get() = beliHead.jTempo.orEmpty()
val PembelianState.isDepositoActive: Boolean get() = selectedUangMukaIds.isNotEmpty()
val PembelianState.totalDiposite: Double
    get() = availableUangMuka.filter { it.id in selectedUangMukaIds }.sumOf { it.sisa ?: 0.0 }
val PembelianState.isVisible: Boolean get() = !showList
