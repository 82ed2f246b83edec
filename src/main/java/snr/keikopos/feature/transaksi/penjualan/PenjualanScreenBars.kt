/*
 * Builds the parts the scaffold places around the sales screen: a gradient top bar with header,
 * back button and actions, a sticky summary bar for narrow screens, and a snackbar host. The top
 * bar functions only pass their parameters through, with commonTopBar wrapping topAppBar in
 * CommonTopBarGradient. Snackbars are drawn by CustomToastSnackbar using the toast level from the
 * current state. onServiceFieldChange keeps the service field's local text value and the view
 * model's service selection in step.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar

/**
 * The opt-in is needed because Material 3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topAppBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    screenNavigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: androidx.compose.runtime.State<Boolean>,
    showPpobSheetState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Only the actions slot receives the focus requesters, the navigator and the PPOB flags. The
    // title gets only state, and the back button gets state and the view model.
    TopAppBar(
        title = { PenjualanHeader(state) },
        navigationIcon = { PenjualanScreenBackButton(state, viewModel) },
        actions = {
            PenjualanScreenTopBarActions(
                state = state,
                viewModel = viewModel,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                navigator = screenNavigator,
                showPpobPanel = showPpobPanel,
                isWideScreen = isWideScreenState,
                showPpobSheet = showPpobSheetState,
            )
        },
        // Gradient & transparan handled by CommonTopBarGradient wrapper
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
        ),
    )
}

/**
 * PenjualanScaffold uses this as its top bar. Its parameters match topAppBar's one for one and are
 * passed through unchanged.
 */
@Composable
internal fun commonTopBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    screenNavigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: androidx.compose.runtime.State<Boolean>,
    showPpobSheetState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The wrapper supplies the gradient, so the bar drawn inside must keep a transparent container
    // for it to show through.
    CommonTopBarGradient {
        topAppBar(
            state = state,
            viewModel = viewModel,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            screenNavigator = screenNavigator,
            showPpobPanel = showPpobPanel,
            isWideScreenState = isWideScreenState,
            showPpobSheetState = showPpobSheetState,
        )
    }
}

@Composable
internal fun stickySummaryArea(
    state: PenjualanState,
    isWideScreenState: androidx.compose.runtime.State<Boolean>,
    showPaymentSheetState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The sticky summary appears only on narrow screens and only while the history view is hidden.
    if (!isWideScreenState.value && !state.showHistory) {
        // The remembered lambda keeps the same instance across recompositions, so StickySummary is
        // not handed a new callback each time. It captures the first showPaymentSheetState it
        // sees.
        StickySummary(
            state = state,
            onOpenDrawer = remember { { showPaymentSheetState.value = true } },
        )
    }
}

@Composable
private fun snackbarItem(
    state: PenjualanState,
    data: SnackbarData,
) {
    // The toast level is read from the current state, not from the snackbar data. A level change
    // while a snackbar is visible restyles it.
    CustomToastSnackbar(
        data = data,
        toastLevel = state.toastLevel,
    )
}

/**
 * Every snackbar shown through snackbarHostState is drawn by snackbarItem, so all of them share
 * the toast level in the current state.
 */
@Composable
internal fun snackbarHostArea(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState,
) {
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = {
            snackbarItem(
                state = state,
                data = it,
            )
        },
    )
}

private fun onServiceFieldChange(
    viewModel: PenjualanViewModel,
    serviceTfvState: androidx.compose.runtime.MutableState<TextFieldValue>,
    inputText: TextFieldValue,
) {
    // The full TextFieldValue is kept locally so the cursor and selection survive, while only the
    // plain text is passed on for service selection.
    penjualanScreenSetServiceTFV(serviceTfvState, inputText)
    // The text is passed on as it is, so clearing the field sends an empty string.
    onServiceSelect(
        viewModel = viewModel,
        value = inputText.text,
    )
}
