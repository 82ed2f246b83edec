/*
 * Supplies the return-sale screen's top bar and snackbar host, plus small helpers that pass
 * history and batch actions to ReturJualViewModel. The top bar wraps returJualTopBarContent in the
 * shared gradient container. The snackbar host draws each queued message through
 * CustomToastSnackbar, with the current state supplying the colour level.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturJualHeadModel

@Composable
internal fun ReturJualTopBar(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBack: () -> Unit
) {
    // The gradient wrapper only styles the bar; the actions are in returJualTopBarContent.
    CommonTopBarGradient {
        returJualTopBarContent(state, viewModel, onBack)
    }
}

@Composable
private fun ReturJualSnackbarContent(
    state: ReturJualState,
    data: SnackbarData
) {
    // The toast level comes from the current state each time this composes, not from the queued
    // snackbar data, so the message and its level can come from different state updates.
    CustomToastSnackbar(
        data = data,
        toastLevel = state.toastLevel
    )
}

@Composable
private fun ReturJualSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: ReturJualState
) {
    // Every message queued on snackbarHostState is drawn with the state passed at this
    // composition, so the host has to recompose with fresh state for the level to follow.
    SnackbarHost(hostState = snackbarHostState) { data ->
        ReturJualSnackbarContent(state = state, data = data)
    }
}

/**
 * Deleting and restoring both go through ViewModel methods that check the Editing permission
 * first, so calling them may open the authorization dialog instead of acting.
 */
private fun deleteHistoryItem(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.deleteHistory(head)
}

private fun undeleteHistoryItem(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.undeleteHistory(head)
}

/**
 * Expansion is tracked by a string key, not by the head model.
 */
private fun expandHistoryItem(viewModel: ReturJualViewModel, key: String) {
    viewModel.onHistoryExpand(key)
}

private fun openBatchDialogFirst(viewModel: ReturJualViewModel, position: Int) {
    viewModel.openBatchDialog(position)
}

private fun openBatchDialogSecond(viewModel: ReturJualViewModel, position: Int) {
    viewModel.openBatchDialog(position)
}
