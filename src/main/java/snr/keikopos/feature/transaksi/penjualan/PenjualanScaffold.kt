/*
 * Lays out the sales screen inside a Material 3 scaffold. The scaffold threads the many focus
 * requesters and sheet flags, unchanged, to the top bar, the summary bar and the screen body. The
 * top bar gets the discount, cash and phone focus requesters plus the PPOB flags. The bottom bar
 * gets the wide-screen state and the payment sheet flag. The body gets nearly everything plus the
 * scaffold padding. The file also holds the customer sheet body, the void confirmation form and a
 * forwarder for picking several items at once, and each sends its actions back through the view
 * model or the MutableState flags it is given.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.VoidPreviewData

// Kerangka layar penjualan: top bar, bottom bar, snackbar dan isi utama
@Composable
internal fun PenjualanScaffold(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    currentTipeUsaha: String,
    onBack: () -> Unit,
    customerFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>
) {
    // The container is transparent so whatever is drawn behind the scaffold stays visible.
    // paddingValues is passed to the content so the top and bottom bars do not cover it.
    Scaffold(
        topBar = {
            commonTopBar(
                state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester,
                navigator, showPpobPanel, isWideScreen, showPpobSheet
            )
        },
        bottomBar = {
            stickySummaryArea(state, isWideScreen, showPaymentSheet)
        },
        snackbarHost = {
            snackbarHostArea(snackbarHostState, state)
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        PenjualanScreenBody(
            state, viewModel, currentTipeUsaha, navigator, onBack, noHpFocusRequester,
            customerFocusRequester, discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester,
            cetakFocusRequester, pendingFocusRequester, hargaFocusRequester, discFocusRequester,
            showResepSheet, historyFocusRequester, isDesktop, showPpobPanel, kodeFocusRequester,
            qtyFocusRequester, satuanFocusRequester, cardFocusRequester, bankFocusRequester,
            noKartuFocusRequester, isWideScreen, serviceTFV, showScanner, showCustomerScanner,
            paddingValues
        )
    }
}

// Dipanggil saat beberapa barang dipilih sekaligus
private fun onMultipleBarangsSelected(viewModel: PenjualanViewModel, items: Map<*, *>) {
    // The items map is forwarded unchanged. Empty or duplicate handling depends on
    // addMultipleBarangs.
    addMultipleBarangs(viewModel, items)
}

/**
 * The ColumnScope receiver means this can only be called from inside a Column, such as the body of
 * a sheet.
 */
@Composable
internal fun ColumnScope.CustomerSheetContent(viewModel: PenjualanViewModel) {
    // Closing the customer screen is routed to the view model so the sheet's visibility stays in
    // the state.
    CustomerScreen(viewModel::closeCustomerSheet, false)
}

/**
 * Shows a read-only summary of the transaction or draft about to be voided, taken from preview,
 * above a reason field whose text lives in state.voidReason. The caller supplies
 * voidReasonFocusRequester, so it decides when the reason field gets focus. Within this form, Tab
 * on key down is the only key that calls confirmVoid, and no length check on the reason is made
 * here before that call.
 */
@Composable
internal fun VoidConfirmationContent(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester
) {
    // A voidType of exactly "VOID" is labelled as a transaction. Any other value is labelled as a
    // draft.
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
    ) {
        // Info Transaksi/Draft
        androidx.compose.material3.Text(
            text = if (preview.voidType == "VOID") "Transaksi: ${preview.noTrx}" else "Draft: ${preview.noTrx}"
        )
        
        // Ringkasan
        androidx.compose.material3.Text("Total: ${formatCurrency(preview.total)}")
        // totalItem is printed as it is, without the currency formatting used for the total above.
        androidx.compose.material3.Text("Item: ${preview.totalItem}")
        
        // The customer line is shown only when a name is present and not blank. Null or
        // whitespace-only names are omitted.
        preview.namaCustomer?.takeIf { it.isNotBlank() }?.let { nama ->
            androidx.compose.material3.Text("Customer: ${nama}")
        }
        
        // Divider
        androidx.compose.material3.HorizontalDivider()
        
        // This field shows state.voidReason and sends each edit to the view model, so the typed
        // reason lives in the state rather than locally.
        CustomInput(
            value = state.voidReason,
            onValueChange = { viewModel.onVoidReasonChange(it) },
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Tab) {
                        // Tab on key down confirms the void instead of moving focus. Returning
                        // true consumes the event, so focus stays on the reason field.
                        viewModel.confirmVoid()
                        true
                    } else {
                        // Tab on key up and every other key fall through, so normal typing and
                        // editing of the reason still reach the field.
                        false
                    }
                },
            helperText = "Alasan pembatalan transaksi (minimal 3 karakter)"
        )
    }
}
