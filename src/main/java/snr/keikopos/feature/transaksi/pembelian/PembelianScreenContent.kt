/*
 * Picks one of three purchase layouts from the caller's flags and state, then adds full-screen
 * overlays while work is running. Key handling and focus sit on the outer box, so the caller's
 * handler sees keystrokes before any field inside the layouts does. The calculator and scanner
 * buttons only set the caller-owned MutableState flags to true, and whatever shows or closes those
 * dialogs reads the flags elsewhere. History actions either go straight to view-model references
 * or through the file-level helpers that take the tapped item.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens

// This part of the purchase screen file lays out the padded box that holds the
// wide or portrait purchase layout, the history list, and the loading and
// scanning overlays. The following members are declared in other parts and are
// used here:
//   private fun historyAction4(viewModel: PembelianViewModel, item: BeliHeadModel)
//   private fun historyAction5(viewModel: PembelianViewModel, item: BeliHeadModel)
//   private fun historyAction6(viewModel: PembelianViewModel, item: BeliHeadModel)
//   private fun historyAction8(viewModel: PembelianViewModel, item: BeliHeadModel)

@Composable
private fun PembelianScreenContent(
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    state: PembelianState,
    viewModel: PembelianViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hppFocus: FocusRequester,
    satuanFocus: FocusRequester,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
    isWideScreen: State<Boolean>,
    showCalcHarga: MutableState<Boolean>,
    showCalcPPN: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    padding: PaddingValues
) {
    // focusRequester comes before focusable so that mainFocus targets this box's own focus node.
    // onPreviewKeyEvent runs before the focused child gets the key, so returning true from
    // onKeyEvent keeps that key from reaching text fields inside.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        // The history list is reachable only in the wide layout, so in portrait state.showList has
        // no effect and the entry form always shows.
        if (isWideScreen.value) {
            if (state.showList) {
                val refs = state.historyResult
                // A null historyResult becomes an empty list, so the list still renders with its
                // filters and totals instead of being skipped.
                val items = refs?.items ?: emptyList()
                // The arguments are positional, so their order must match PembelianHistoryList's
                // parameters exactly. Swapping two lambdas or two state values of the same type
                // would still compile but would bind them to the wrong slots.
                PembelianHistoryList(
                    items,
                    Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    { historyAction4(viewModel, it) },
                    { historyAction5(viewModel, it) },
                    { historyAction6(viewModel, it) },
                    state.historyDateFilter,
                    state.historyDateOptions,
                    viewModel::historyAction1,
                    state.historyStartDate,
                    state.historyEndDate,
                    viewModel::historyAction2,
                    viewModel::historyAction3,
                    state.searchTerm,
                    viewModel::historyAction7,
                    { scope.launch { viewModel.historyAction8() } },
                    state.historyDetails,
                    { historyAction8(viewModel, it) },
                    state.totalSum,
                    state.bayarSum,
                    state.sisaSum
                )
            } else {
                // The landscape form also receives the disc, bayar and jatuhTempo focus
                // requesters, which the portrait form below is never given.
                PembelianLandscapeContent(
                    pembelianState = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hppFocus = hppFocus,
                    satuanFocus = satuanFocus,
                    discFocus = discFocus,
                    bayarFocus = bayarFocus,
                    jatuhTempoFocus = jatuhTempoFocus,
                    onShowCalcHarga = { showCalcHarga.value = true },
                    onShowCalcPPN = { showCalcPPN.value = true },
                    onShowScanner = { showScanner.value = true }
                )
            }
        } else {
            PembelianPortraitContent(
                pembelianState = state,
                viewModel = viewModel,
                barcodeFocus = barcodeFocus,
                qtyFocus = qtyFocus,
                hppFocus = hppFocus,
                satuanFocus = satuanFocus,
                onShowCalcHarga = { showCalcHarga.value = true },
                onShowCalcPPN = { showCalcPPN.value = true },
                onShowScanner = { showScanner.value = true }
            )
        }
    }
    // This overlay and the OCR one are emitted after the box as siblings rather than inside it, so
    // they do not use the caller's padding. If isLoading and isOcrScanning are both true, both
    // overlays are emitted.
    if (state.isLoading) {
        // The overlay is lighter (alpha 0.3) than the OCR overlay (0.5), so the content underneath
        // stays partly visible during ordinary loading.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.3f)
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.CircularProgressIndicator()
            }
        }
    }
    if (state.isOcrScanning) {
        // Unlike the loading overlay, this one pairs the spinner with a fixed status text, shown
        // in white so it reads against the darker backdrop.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.5f)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                androidx.compose.material3.CircularProgressIndicator(color = Color.White)
                Spacer(Modifier.height(16.dp))
                Text("Memproses OCR...", color = Color.White, fontSize = 16.sp)
            }
        }
    }
}
