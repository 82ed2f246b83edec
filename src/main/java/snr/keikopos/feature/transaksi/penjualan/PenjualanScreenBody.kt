/*
 * Fills the scaffold's content area and catches function keys before any field sees them. F1 to
 * F10 become focus moves, the item search dialog, or the resep sheet flag. Inside, one of three
 * views is chosen: the history list when the screen is wide and state.showHistory is set, the
 * landscape entry panel when it is wide otherwise, and the portrait panel when it is narrow. The
 * focus requesters come from the caller and are handed to the panels, so the key handler and the
 * panels work on the same requesters. The scanner flags, the resep flag and the service text value
 * are MutableState owned by the caller, and this body only sets them to true or forwards edits.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

// Content of the PenjualanScreen scaffold: a full-size box that handles the function keys
// and picks the history, landscape or portrait panels.
// Declared elsewhere in this file:
//   private fun readWideScreen(wideScreen: State<Boolean>): Boolean
//   private fun penjualanScreenSetShowScanner(showScanner: MutableState<Boolean>, value: Boolean)
//   private fun penjualanScreenSetShowCustomerScanner(showCustomerScanner: MutableState<Boolean>, value: Boolean)
//   private fun penjualanScreenServiceTFV(serviceTfv: MutableState<TextFieldValue>): TextFieldValue
//   private fun penjualanScreenServiceChanged(viewModel: PenjualanViewModel, serviceTfv: MutableState<TextFieldValue>, value: TextFieldValue): Unit
@Composable
internal fun PenjualanScreenBody(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    currentTipeUsaha: String,
    navigator: Navigator,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    wideScreen: State<Boolean>,
    serviceTfv: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The handler is rebuilt only when one of these five keys changes. The focus requesters and
    // showResepSheet it captures are the ones passed in when it was last built.
    val previewKeyHandler = remember(state, viewModel, currentTipeUsaha, navigator, onBack) {
        { keyEvent: KeyEvent ->
            when (keyEvent.key) {
                // The other function keys act on key down and again on key up. Requesting the same
                // focus or setting the sheet flag twice has the same result as doing it once.
                Key.F1 -> {
                    // noHpFocusRequester is passed to the landscape panel but not to the portrait
                    // one.
                    noHpFocusRequester.requestFocus()
                    true
                }

                Key.F2 -> {
                    // customerFocusRequester is passed to both the landscape and the portrait
                    // panel.
                    customerFocusRequester.requestFocus()
                    true
                }

                // discAkhirFocusRequester, like noHpFocusRequester, is passed only to the
                // landscape panel.
                Key.F3 -> {
                    discAkhirFocusRequester.requestFocus()
                    true
                }

                Key.F4 -> {
                    // F4 moves focus only on key down, but it returns true for both down and up,
                    // so the key up is consumed too.
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // simpanFocusRequester, like cetak and pending, is given only to the
                        // landscape panel.
                        simpanFocusRequester.requestFocus()
                    }
                    true
                }

                Key.F6 -> {
                    // hargaFocusRequester and discFocusRequester reach both the landscape and the
                    // portrait panel.
                    hargaFocusRequester.requestFocus()
                    true
                }

                Key.F7 -> {
                    discFocusRequester.requestFocus()
                    true
                }

                // The when matches on the key alone, so the order of the branches has no effect.
                // F5 and F8 placed after F10 behave as they would anywhere else, and each key has
                // exactly one branch.
                Key.F10 -> {
                    // cashFocusRequester is passed to both panels.
                    cashFocusRequester.requestFocus()
                    true
                }

                // F5 opens the item picker.
                Key.F5 -> {
                    viewModel.openSearchDialog()
                    true
                }

                // F8 opens the resep sheet instead of moving focus.
                Key.F8 -> {
                    // Only the flag is set here. showResepSheet belongs to the caller, which shows
                    // the sheet and clears the flag.
                    showResepSheet.value = true
                    true
                }

                Key.F9 -> {
                    // pendingFocusRequester is another requester that only the landscape panel
                    // receives.
                    pendingFocusRequester.requestFocus()
                    true
                }

                else -> false
            }
        }
    }

    // As a preview handler this runs before the focused child sees the event. Returning true keeps
    // a mapped function key from reaching the text field that has focus. Returning false lets
    // every other key pass through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .onPreviewKeyEvent(previewKeyHandler),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // The history list is shown only in the wide layout. The narrow branch never reads
        // state.showHistory.
        if (penjualanScreenIsWideScreen(wideScreen)) {
            // While showHistory is on, the entry panel leaves composition. Its remembered
            // callbacks are therefore built afresh when history closes.
            if (state.showHistory) {
                // focusable() after focusRequester lets historyFocusRequester give focus to the
                // list itself.
                PenjualanHistoryList(
                    historyList = state.historyList,
                    onSelect = viewModel::loadFromHistory,
                    onDelete = viewModel::cancelTransaction,
                    onUndelete = viewModel::restoreTransaction,
                    onReprint = viewModel::reprintTransaction,
                    onEdit = viewModel::editTransaction,
                    onSourceChange = viewModel::setHistorySource,
                    onNewTransaction = viewModel::closeHistory,
                    isServer = state.historySourceIsServer,
                    selectedDate = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateChange = viewModel::onHistoryDateFilterChange,
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = viewModel::onHistoryStartDateChange,
                    onEndDateChange = viewModel::onHistoryEndDateChange,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = viewModel::onHistorySearchQueryChange,
                    searchCategory = state.historySearchCategory,
                    onSearchCategoryChange = viewModel::onHistorySearchCategoryChange,
                    searchCategories = state.historySearchCategories,
                    expandedDetails = state.historyDetails,
                    onExpand = viewModel::loadHistoryDetails,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(historyFocusRequester)
                        .focusable()
                )
            } else {
                // Only the landscape panel receives the service text value and its change
                // callback.
                val safeServiceTfvRemoved = penjualanScreenServiceTFV(serviceTfv)
                // Keyed on viewModel only. serviceTfv is the state object captured when the
                // callback was built.
                val onServiceTfvChangedRemoved = remember(viewModel) {
                    { nextService: TextFieldValue ->
                        penjualanScreenServiceChanged(viewModel, serviceTfv, nextService)
                    }
                }
                // With no keys, this lambda is kept for as long as the branch stays in composition
                // and keeps the first showScanner passed in.
                val onOpenScannerRemoved = remember {
                    { penjualanScreenSetShowScanner(showScanner, true) }
                }
                // This callback only sets showCustomerScanner to true. Clearing it is left to the
                // code that owns that state.
                val onOpenCustomerScannerRemoved = remember {
                    { penjualanScreenSetShowCustomerScanner(showCustomerScanner, true) }
                }
                // The landscape panel gets every focus requester except historyFocusRequester,
                // including the card, bank and card number ones that the portrait panel never
                // receives.
                PenjualanLandscapeContent(
                    state = state,
                    viewModel = viewModel,
                    isDesktop = isDesktop,
                    showPpobPanel = showPpobPanel,
                    serviceTfv = safeServiceTfvRemoved,
                    onServiceTfvChanged = onServiceTfvChangedRemoved,
                    kodeFocusRequester = kodeFocusRequester,
                    qtyFocusRequester = qtyFocusRequester,
                    hargaFocusRequester = hargaFocusRequester,
                    discFocusRequester = discFocusRequester,
                    satuanFocusRequester = satuanFocusRequester,
                    customerFocusRequester = customerFocusRequester,
                    discAkhirFocusRequester = discAkhirFocusRequester,
                    noHpFocusRequester = noHpFocusRequester,
                    cardFocusRequester = cardFocusRequester,
                    bankFocusRequester = bankFocusRequester,
                    noKartuFocusRequester = noKartuFocusRequester,
                    cashFocusRequester = cashFocusRequester,
                    simpanFocusRequester = simpanFocusRequester,
                    cetakFocusRequester = cetakFocusRequester,
                    pendingFocusRequester = pendingFocusRequester,
                    onOpenCustomerScanner = onOpenCustomerScannerRemoved,
                    onOpenScanner = onOpenScannerRemoved
                )
            }
        } else {
            // These are separate remembered lambdas from the landscape ones. Switching layouts
            // discards one branch's remembered values and creates the other's fresh.
            val onOpenScannerRemoved = remember {
                { penjualanScreenSetShowScanner(showScanner, true) }
            }
            // Like the landscape version, this only sets showCustomerScanner to true.
            val onOpenCustomerScannerRemoved = remember {
                { penjualanScreenSetShowCustomerScanner(showCustomerScanner, true) }
            }
            // The portrait panel is given a smaller set of focus requesters than the landscape
            // panel.
            PenjualanPortraitContent(
                state = state,
                viewModel = viewModel,
                kodeFocusRequester = kodeFocusRequester,
                qtyFocusRequester = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester,
                discFocusRequester = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester,
                customerFocusRequester = customerFocusRequester,
                cashFocusRequester = cashFocusRequester,
                onOpenCustomerScanner = onOpenCustomerScannerRemoved,
                onOpenScanner = onOpenScannerRemoved
            )
        }
    }
}
