/*
 * Top bar, sticky summary bar and snackbar host for the purchase screen, plus small handlers that
 * pass history and detail actions on to the view model. The top bar asks isWideLayout which action
 * set to show, and the gradient wrapper draws it inside CommonTopBarGradient. The summary bar and
 * the snackbar host read MutableState holders owned by the caller (payment-sheet visibility and
 * the current toast level) rather than holding their own.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

/**
 * Wide layouts get the landscape action set, built from state and viewModel. Narrow layouts get
 * the portrait set, with each action passed as its own callback and showList passed along with the
 * view toggle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PembelianTopBar(
    state: PembelianState,
    handleBack: () -> Unit,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>
) {
    // The container is transparent so the gradient drawn by CommonTopBarGradient behind this bar
    // stays visible; an opaque colour here would hide it.
    TopAppBar(
        title = {
            Column(verticalArrangement = Arrangement.Center) {
                // basicMarquee scrolls a title that does not fit instead of clipping it on narrow
                // screens.
                Text("PEMBELIAN", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.basicMarquee())
                // The subtitle uses onPrimaryContainer at 70% alpha and a smaller size, so it
                // reads as secondary under the bold title.
                Text("Unit pilihan tampil instan di keranjang", color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.basicMarquee())
            }
        },
        navigationIcon = { IconButton(onClick = handleBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        actions = {
            HelpButton("Pembelian")
            if (isWideLayout(isWideScreen)) PembelianLandscapeActions(state, viewModel)
            else PembelianPortraitActions(
                { viewModel.openFindBarang() },
                viewModel::toggleView,
                state.showList,
                { viewModel.exportUnitTemplate() },
                { viewModel.startUnitImport() },
                { viewModel.startOcrFaktur() },
                { viewModel.startExcelImport() }
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

/**
 * The gradient wrapper adds no logic of its own: it passes all four arguments unchanged to
 * PembelianTopBar, placed as CommonTopBarGradient's topBar slot.
 */
@Composable
private fun PembelianTopBarGradient(
    state: PembelianState,
    handleBack: () -> Unit,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>
) {
    CommonTopBarGradient(
        topBar = {
            PembelianTopBar(
                state = state,
                handleBack = handleBack,
                viewModel = viewModel,
                isWideScreen = isWideScreen
            )
        }
    )
}

// The summary bar is only shown in the narrow layout while the cart (not the list) is visible.
@Composable
private fun PembelianStickySummaryBar(
    state: PembelianState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>
) {
    // isWideLayout reads isWideScreen.value during composition, so a change of layout width
    // recomposes this and shows or hides the bar. Toggling showList does the same.
    if (!isWideLayout(isWideScreen) && !state.showList) {
        // The pay button only opens the payment sheet and never closes it.
        PembelianStickySummary(
            state = state,
            onPay = { setPaymentSheetVisible(showPaymentSheet, true) },
            isSaving = state.isSaving
        )
    }
}
/**
 * One host serves every message; the level is read at the moment each snackbar is drawn.
 */
@Composable
private fun PembelianSnackbarHost(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    // The toast level comes from shared state rather than from each message, so whatever level is
    // current applies to the snackbar on screen. Set the level before showing a message.
    SnackbarHost(hostState = snackbarHostState) { data ->
        CustomToastSnackbar(data, toastLevelOf(toastLevel))
    }
}

/**
 * These handlers forward to the matching history and detail actions with no added logic.
 */
private fun onEditHistory(viewModel: PembelianViewModel, beli: BeliHeadModel) {
    viewModel.editHistory(beli)
}

private fun onDeleteHistory(viewModel: PembelianViewModel, beli: BeliHeadModel) {
    viewModel.deleteHistory(beli)
}

private fun onUndeleteHistory(viewModel: PembelianViewModel, beli: BeliHeadModel) {
    viewModel.undeleteHistory(beli)
}

private fun onOpenDetail(viewModel: PembelianViewModel, beli: BeliHeadModel) {
    viewModel.openDetail(beli)
}
