/*
 * Click handler that sets the showMatVarian flag to true when invoked.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class ShowMatVarianOnClick(private val showMatVarian: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showMatVarian.value = true
    }
}
