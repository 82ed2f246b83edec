/*
 * Drives the item entry row from the keyboard. The cashier moves from code to quantity, price and
 * discount, and the item is added once the last needed field is finished. Each Done handler reads
 * manualPrice, flexiblePrice, availableHargaOptions and autoDisc from the state passed in at that
 * moment, and skips fields that need no input. Each focus handler records the field that last
 * gained focus through updateFocusTarget. ScanAndSearchButtons adds the scanner and item search
 * buttons beside the row.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

// Empty code with items in the cart moves on to the cash field; otherwise the code is added.
private fun onKodeImeAction(
    state: PenjualanState,
    cashFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope,
) {
    // Example: an empty code with two cart items moves to cash. An empty code with an empty cart
    // still calls addFromKodeInput, as does any typed code.
    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
        cashFocusRequester.requestFocus()
    } else {
        addFromKodeInput(viewModel)
    }
}

private fun onKodeFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    // Only gaining focus records the target; losing focus keeps the last recorded one.
    if (focusState.isFocused) updateFocusTarget(viewModel, PenjualanState.FocusTarget.Kode)
}

private fun onSatuanSelected(viewModel: PenjualanViewModel, satuan: String) {
    // The unit is stored first, so the add that follows uses the newly chosen unit.
    onSatuanChange(viewModel, satuan)
    // Choosing a unit adds the item at once, with no further key press in the code field.
    addFromKodeInput(viewModel)
}

// Goes to the price field when the price can be chosen, else to the discount field,
// or adds the item straight away when the discount is automatic.
private fun onQtyDone(
    state: PenjualanState,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope,
) {
    // The price field is skipped only when the price is not manual and there is nothing flexible
    // to pick: a flexible price with no options falls through like a fixed one.
    if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
        // Example: manualPrice false, flexiblePrice true with no options, and autoDisc true add
        // the item without visiting the price or discount fields.
        if (!state.autoDisc) {
            discFocusRequester.requestFocus()
        } else {
            addItemToCart(viewModel)
        }
    } else {
        // A manual price, or a flexible price with at least one option, always goes to the price
        // field first.
        hargaFocusRequester.requestFocus()
    }
}

/**
 * This uses the same gain-only rule as the code field: Qty is recorded when the field gains focus
 * and kept when it loses it.
 */
private fun onQtyFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) updateFocusTarget(viewModel, PenjualanState.FocusTarget.Qty)
}

// The selected text is matched against the "name — price" label of each option.
private fun onHargaSelected(state: PenjualanState, viewModel: PenjualanViewModel, selected: String) {
    // The label must be rebuilt exactly as the picker shows it, with the em dash and
    // thousand-separated price. Text in any other form matches no option.
    val matched = state.availableHargaOptions.firstOrNull {
        "${it.first} \u2014 ${formatThousandSeparator(it.second)}" == selected
    }
    // When nothing matches, no call is made and the current price stays as it was.
    if (matched != null) {
        onHargaOptionSelected(viewModel, matched.first, matched.second.toDouble())
    }
}

/**
 * Runs when the price field is finished. It only chooses between the discount field and adding the
 * item.
 */
private fun onHargaDone(
    state: PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope,
) {
    // With automatic discount there is nothing to type, so the item is added at once.
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}

private fun onHargaFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
}

private fun onDiscDone(viewModel: PenjualanViewModel, keyboardActions: KeyboardActionScope) {
    // Discount is the last field, so finishing it always adds the item.
    addItemToCart(viewModel)
}

private fun onDiscFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) updateFocusTarget(viewModel, PenjualanState.FocusTarget.Disc)
}

/**
 * This makes the same choice as onKodeImeAction: an empty code with a non-empty cart goes to cash,
 * and anything else adds from the code.
 */
private fun onKodeImeAction2(
    state: PenjualanState,
    cashFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope,
) {
    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
        cashFocusRequester.requestFocus()
    } else {
        addFromKodeInput(viewModel)
    }
}

/**
 * The row keeps no state of its own. Scanning is opened through the caller's onShowScanner, and
 * search through the view model.
 */
@Composable
internal fun ScanAndSearchButtons(onShowScanner: () -> Unit, viewModel: PenjualanViewModel) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The button only calls onShowScanner. Showing and hiding the scanner is up to the caller.
        CustomIconButton(
            imageVector = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )

        // Keyed on viewModel, so the same click reference is kept across recompositions.
        val onSearch = remember(viewModel) { viewModel::openSearchDialog }
        CustomIconButton(
            imageVector = Icons.Default.Search,
            onClick = onSearch,
            contentDescription = "Cari",
            tooltip = "Cari barang"
        )
    }
}
