/*
 * Handles a click on one list row by writing the row's RekananModel into shared Compose state and
 * switching to edit mode. On narrow screens it also closes the list dialog.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.RekananModel

internal class RekananListItemClickAction(
    private val item: RekananModel,
    private val rekananItemState: MutableState<RekananModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rekananItemState.value = item
        isEditState.value = true
        // The dialog is closed only when the screen is narrow; on wide screens it stays open.
        if (!isWideScreenState.value) {
            showListDialogState.value = false
        }
    }
}
