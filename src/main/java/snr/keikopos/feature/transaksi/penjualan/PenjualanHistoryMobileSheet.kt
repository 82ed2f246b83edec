/*
 * Shows the sales history as a full-height bottom sheet and, on top of it, a variant picker while
 * the view model flags a variant edit. The sheet body comes from
 * PenjualanHistoryMobileSheetContent, which receives the sheet's ColumnScope. The rest are small
 * helpers that read or write the screen's MutableState flags for the PPOB, payment and resep
 * sheets, the scanners and the PPOB text. The last two pieces route PPOB text edits to both the
 * local state holder and the view model.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.global.CommonManagedModalBottomSheet

/**
 * rememberModalBottomSheetState is an experimental Material3 API, which is why the opt-in is
 * needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester,
) {
    // Skipping the partial state makes the sheet open straight to full height, with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Always shown while composed; the caller hides it by no longer calling this composable.
    CommonManagedModalBottomSheet(
        show = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
    ) {
        // Passing this as columnScope lets the content use Column-scoped modifiers of the sheet.
        PenjualanHistoryMobileSheetContent(
            state = state,
            viewModel = viewModel,
            historyFocusRequester = historyFocusRequester,
            onDismiss = onDismiss,
            columnScope = this,
        )
    }
    // Reads the view model's live state rather than the state parameter, so the variant sheet can
    // open over the history sheet.
    if (viewModel.state.showEditVarian) {
        // Clearing both values through onEditVarianChange is what closes the variant sheet. The
        // lambda is rebuilt only when the view model instance changes.
        val dismiss = remember(viewModel) { { viewModel.onEditVarianChange("", "") } }
        // Read live from the view model on each recomposition, like the showEditVarian flag above.
        val list = viewModel.state.editVarianList
        // Picking a variant calls historyVarianEdit with the view model and the chosen entity. The
        // lambda is kept until the view model instance changes.
        val select = remember(viewModel) { { v: BarangVarianEntity -> historyVarianEdit(viewModel, v) } }
        // The item code comes from the cart line at editItemIndex. getOrNull yields null for an
        // index outside the cart, for example 5 in a three-item cart, and the elvis operator then
        // gives an empty string.
        VarianListSheet(
            show = true,
            onDismiss = dismiss,
            varianList = list,
            onVarianSelect = select,
            kodeBarang = state.cartItems.getOrNull(state.editItemIndex)?.kodeBarang ?: "",
        )
    }
}

/**
 * Reading .value inside composition subscribes the caller to changes, so a flip of the flag
 * recomposes whoever asked.
 */
internal fun penjualanScreenIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

/**
 * The show helpers read and the set helpers write the .value of the holder they are given. A write
 * recomposes every composable that read that holder.
 */
private fun penjualanScreenShowPpobSheet(showPpobSheet: MutableState<Boolean>): Boolean = showPpobSheet.value

private fun penjualanScreenSetShowPpobSheet(showPpobSheet: MutableState<Boolean>, value: Boolean) {
    showPpobSheet.value = value
}

private fun penjualanScreenShowPaymentSheet(showPaymentSheet: MutableState<Boolean>): Boolean = showPaymentSheet.value

private fun penjualanScreenSetShowPaymentSheet(showPaymentSheet: MutableState<Boolean>, value: Boolean) {
    showPaymentSheet.value = value
}

private fun penjualanScreenShowResepSheet(showResepSheet: MutableState<Boolean>): Boolean = showResepSheet.value

private fun penjualanScreenSetShowResepSheet(showResepSheet: MutableState<Boolean>, value: Boolean) {
    showResepSheet.value = value
}

private fun penjualanScreenShowScanner(showScanner: MutableState<Boolean>): Boolean = showScanner.value

internal fun penjualanScreenSetShowScanner(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

private fun penjualanScreenShowCustomerScanner(showCustomerScanner: MutableState<Boolean>): Boolean =
    showCustomerScanner.value

internal fun penjualanScreenSetShowCustomerScanner(showCustomerScanner: MutableState<Boolean>, value: Boolean) {
    showCustomerScanner.value = value
}

/**
 * The field gets the whole TextFieldValue, so the cursor and selection survive recomposition.
 */
internal fun penjualanScreenServiceTFV(serviceTFV: MutableState<TextFieldValue>): TextFieldValue = serviceTFV.value

internal fun penjualanScreenSetServiceTFV(serviceTFV: MutableState<TextFieldValue>, value: TextFieldValue) {
    serviceTFV.value = value
}

/**
 * Accepts a Boolean and discards it.
 */
private fun penjualanScreenIgnoreFlag(@Suppress("UNUSED_PARAMETER") it: Boolean) {}

internal fun penjualanScreenServiceChanged(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    it: TextFieldValue,
) {
    // The local field keeps the full TextFieldValue (selection included), while the view model
    // receives only the text.
    serviceTFV.value = it
    viewModel.onServiceSelect(it.text)
}

/**
 * Declared on ColumnScope so it can be placed directly as sheet content. The Box fills the sheet
 * and leaves 32 dp free at the bottom.
 */
@Composable
internal fun ColumnScope.penjualanScreenNoHpSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
) {
    Box(modifier = Modifier.fillMaxSize().padding(bottom = 32.dp)) {
        // The value is read from the holder here, so the field recomposes when it changes. Each
        // edit goes through penjualanScreenServiceChanged, which updates the holder and the view
        // model together. The lambda is rebuilt only when the view model changes.
        PpobContent(
            state = state,
            viewModel = viewModel,
            serviceTFV = penjualanScreenServiceTFV(serviceTFV),
            onServiceChange = remember(viewModel) {
                { v: TextFieldValue ->
                    penjualanScreenServiceChanged(viewModel, serviceTFV, v)
                }
            },
            focusRequester = noHpFocusRequester,
        )
    }
}
