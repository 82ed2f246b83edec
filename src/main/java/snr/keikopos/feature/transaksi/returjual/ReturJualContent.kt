/*
 * Picks one of three layouts from isWideScreen and state.showList, all inside one focusable Box
 * that receives the screen's keyboard shortcuts. It keeps no state of its own: every value is read
 * from ReturJualState. Every action either calls the view model or sets one of the caller's
 * MutableState flags (showScanner, showCariCustomer, showCustomerScanner), and the caller shows
 * the matching scanner or search. The field focus requesters are passed down to the input section,
 * while mainFocus stays on the outer Box. A history refresh runs getAllHead in the caller's scope;
 * the other history actions are plain view model calls or method references.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens

// Content of the return-sale screen: lays out the history list, or the input, cart,
// info and summary sections, depending on screen width and whether the history list is shown.
@Composable
fun ReturJualContent(
    padding: PaddingValues,
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    scope: CoroutineScope,
    mainFocus: FocusRequester,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScanner: MutableState<Boolean>,
    showCariCustomer: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    onKeyEvent: (KeyEvent) -> Boolean
) {
    // onPreviewKeyEvent sees key events before any child does, so the handler can act on keys even
    // while a text field has focus; returning true stops the event from reaching the child.
    // focusRequester comes before focusable so that mainFocus points at this focusable Box and can
    // pull focus back here.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent { onKeyEvent(it) }
            .focusable()
    ) {
        // Reading isWideScreen.value during composition makes this content recompose when the
        // width class changes, which swaps the whole layout.
        if (isWideScreen.value) {

            // showList is only checked in the wide layout. The narrow layout always shows the
            // add-item sections and never the history list.
            if (state.showList) {
                // --- VIEW HISTORY (Split Layout) ---
                ReturJualHistoryList(
                    state.historyResult?.items ?: emptyList(),
                    Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    { head -> viewModel.deleteHistory(head) },
                    { head -> viewModel.undeleteHistory(head) },
                    state.historyDateFilter,
                    state.historyDateOptions,
                    viewModel::setDateFilter,
                    state.historyStartDate,
                    state.historyEndDate,
                    viewModel::setStartDate,
                    viewModel::setEndDate,
                    state.searchTerm,
                    viewModel::setSearchQuery,
                    { scope.launch { viewModel.getAllHead() } },
                    state.expandedNoTrx,
                    state.expandedDetails,
                    { noTrx -> viewModel.getExpandedDetails(noTrx) },
                    state.totalSum
                )
            } else {
                // --- VIEW ADD ITEM ---
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top
                ) {
                    // LEFT
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // The wide layout passes isActive = true here, but the narrow layout
                        // passes false. Keep each call matched to its layout.
                        ReturJualInputSection(
                            state, viewModel,
                            barcodeFocus, qtyFocus, hargaFocus, satuanFocus,
                            isWideScreen = true, onShowScanner = { showScanner.value = true }
                        )
                        // weight(1f) gives the cart all the height the input section leaves, so
                        // the cart grows or shrinks and the input keeps its size.
                        ReturJualCartSection(
                            state, viewModel,
                            onBatch = { index ->
                                viewModel.openBatchDialog(index)
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // RIGHT
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // This column has weight 1 against the left column's 2, so it gets one
                        // third of the row width, for example 300 of 900 dp.
                        ReturJualInfoSection(
                            state, viewModel,
                            onSearchCustomer = { showCariCustomer.value = true },
                            onScanCustomer = { showCustomerScanner.value = true }
                        )
                        // The summary follows the info section in the right column without a
                        // weight, so both keep their natural height and stack from the top.
                        ReturJualSummarySection(state, viewModel)
                    }
                }
            }
        } else {
            // --- Tampilan kolom (HP/layar sempit) ---
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                horizontalAlignment = Alignment.Start
            ) {
                // The narrow layout puts the info section first, above the input. The wide layout
                // keeps it in the right column. Both use the same customer callbacks, which only
                // raise the caller's flags.
                ReturJualInfoSection(
                    state, viewModel,
                    onSearchCustomer = { showCariCustomer.value = true },
                    onScanCustomer = { showCustomerScanner.value = true }
                )
                // isWideScreen = false makes the input section use its narrow arrangement, with
                // the barcode, the unit and quantity, and the price in separate rows.
                ReturJualInputSection(
                    state, viewModel,
                    barcodeFocus, qtyFocus, hargaFocus, satuanFocus,
                    isWideScreen = false, onShowScanner = { showScanner.value = true }
                )
                // As in the wide layout, the batch callback only forwards the row index to
                // openBatchDialog.
                ReturJualCartSection(
                    state, viewModel,
                    onBatch = { index -> viewModel.openBatchDialog(index) },
                    modifier = Modifier.weight(1f)
                )
                // This comes after the weighted cart, so the summary stays at the bottom of the
                // column and the cart takes the space in between.
                ReturJualSummarySection(state, viewModel)
            }
        }
    }
}
