/*
 * Editable overhead cost row whose id defaults to a fresh random UUID.
 */
package snr.keikopos.feature.produksi

import java.util.UUID

data class OverheadItem(
    val id: String = UUID.randomUUID().toString(),
    var nama: String = "",
    var biaya: String = "",
    var kodeAkunBayar: String = ""
)
