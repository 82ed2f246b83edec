/*
 * Builds the parts of the sale-return screen: the code or name entry bar, thin wrappers that hand
 * the view model's state to the cart, info and summary sections, the toolbar, the history panel,
 * the customer lookup dialog, one cart line and the total banner. Data flows down from
 * ReturJualViewModel.state into these composables. Edits flow back either as direct view-model
 * calls or through callbacks the caller supplies. The history panel reuses ReturJualHistoryList
 * rather than drawing its own list.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.ReturJualModel

// The return screen's own layout pieces, joined onto the section wrappers of ReturJualSections.kt.

internal object Spacing {
    /**
     * Aliases the shared medium spacing, so these layouts follow any change to CommonUiDimens.
     */
    val m = CommonUiDimens.spacingMd
    val l = CommonUiDimens.spacingLg
    /**
     * A fixed 48dp with no counterpart in CommonUiDimens. It stays the same when the shared
     * spacings change.
     */
    val xxxl = 48.dp
}

/** Code / name entry: Enter adds the item (by code) or opens the search (by name). */
@Composable
fun ReturJualSearchBar(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    context: String,
    onContextChange: (String) -> Unit,
    onAddItem: () -> Unit,
    onScanClick: () -> Unit,
    focusRequester: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            // A chip is selected only when context equals its literal text exactly. Tapping it
            // sends that same literal back through onContextChange, so the caller must compare
            // against "Barcode" and "Nama" as written.
            listOf("Barcode", "Nama").forEach { c -> FilterChip(selected = context == c, onClick = { onContextChange(c) }, label = { Text(c) }) }
        }
        // The Done key calls onAddItem without passing the text, so the caller reads searchQuery
        // itself. The attached focusRequester lets the caller move focus back to this field.
        OutlinedTextField(
            value = searchQuery, onValueChange = onSearchQueryChange, singleLine = true,
            label = { Text("Barcode / Nama Barang (F5)") },
            trailingIcon = { IconButton(onClick = onScanClick) { Icon(Icons.Default.QrCode, "Scan") } },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onAddItem() }),
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
        )
    }
}

/**
 * Hands both the current state and the view model itself to the info section. Customer search and
 * customer scan stay callbacks for the caller.
 */
@Composable
fun ReturJualInfoPlaceholders(viewModel: ReturJualViewModel, onCariCustomerClick: () -> Unit, onScanCustomerClick: () -> Unit) =
    ReturJualInfoSection(viewModel.state, viewModel, onCariCustomerClick, onScanCustomerClick)

/**
 * Each cart line's batch request becomes a call to openBatchDialog with the value the section
 * passes.
 */
@Composable
fun ReturJualItemList(viewModel: ReturJualViewModel, modifier: Modifier = Modifier) =
    ReturJualCartSection(viewModel.state, viewModel, { viewModel.openBatchDialog(it) }, modifier)

/** Under the cart: the batch button of the last line and the payment with its save button. */
@Composable
fun ReturJualToolbar(viewModel: ReturJualViewModel, onBatchClick: () -> Unit, focusRequester: FocusRequester) {
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        // The button is disabled while the cart is empty, so onBatchClick never fires without a
        // line to act on.
        OutlinedButton(onClick = onBatchClick, enabled = viewModel.state.cartItems.isNotEmpty()) {
            Icon(Icons.Default.Inventory, null)
            Text("Batch (Ctrl+B)")
        }
        // The summary gets the same state snapshot as the rest of the toolbar. Totals and payment
        // shown here update only when the view model publishes new state.
        ReturJualSummarySection(viewModel.state, viewModel)
    }
}

/** History of returns with period, search, expand, delete and restore. */
@Composable
fun ReturJualListPanel(state: ReturJualState, viewModel: ReturJualViewModel, maxHeightLines: Int, modifier: Modifier = Modifier) {
    // Arguments are positional and must follow ReturJualHistoryList's parameter order. Several of
    // those parameters share the type (String) -> Unit, so reordering them there would quietly
    // swap setStartDate, setEndDate or setSearchQuery without a compile error. The filter here
    // calls loadHistory() with no page number.
    ReturJualHistoryList(
        state.historyResult?.items ?: emptyList(), modifier,
        { head -> viewModel.deleteHistory(head) }, { head -> viewModel.undeleteHistory(head) },
        state.historyDateFilter, state.historyDateOptions, viewModel::setDateFilter,
        state.historyStartDate, state.historyEndDate, viewModel::setStartDate, viewModel::setEndDate,
        state.searchTerm, viewModel::setSearchQuery, { viewModel.loadHistory() },
        state.expandedNoTrx, state.expandedDetails, { noTrx -> viewModel.onHistoryExpand(noTrx) }, state.totalSum
    )
}

@Composable
fun ReturJualCariCustomerDialog(viewModel: ReturJualViewModel, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Only the chosen customer's kode reaches the view model. The dialog then closes itself
        // through onDismiss.
        CariCustomer(onDismiss = onDismiss, onCustomerSelected = { viewModel.onCustomerChange(it.kode); onDismiss() })
    }
}

/** One returned line: name, qty (editable), price and amount, batch and remove buttons. */
@Composable
fun ReturCartItemRow(item: ReturJualModel, onQtyChange: (Double) -> Unit, onBatchSelect: (Int) -> Unit, onRemove: () -> Unit, index: Int = 0) {
    // The name and price column takes all spare width. The qty field gets weight 0.3, and the
    // amount, batch and delete parts keep their own sizes.
    Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingXs), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Falls back to the item code when there is no name, and to an empty string when both
            // are null.
            Text(item.namaBarang ?: item.kodeBarang ?: "", fontWeight = FontWeight.Bold)
            // The batch number is added only when noBatch is not null. For example, a line with
            // batch B1 reads as price / unit followed by "  Batch B1".
            Text("${formatCurrency(item.harga)} / ${item.satuan ?: ""}" + (item.noBatch?.let { "  Batch $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
        }
        // The typed text is kept per item id, so it resets when this row starts showing a
        // different item.
        var qtyText by remember(item.id) { mutableStateOf(formatDecimal(item.qty ?: 0.0)) }
        // Keeps the user's own text while it is blank or parses to the item's current qty, which
        // avoids reformatting mid-typing. If qty changed elsewhere, the formatted qty is shown
        // instead. For example, if qty is changed to 2 while the text still says 3, the field
        // shows 2.
        val qtyShown = if (qtyText.isBlank() || qtyText.toDoubleLocale() == (item.qty ?: 0.0)) qtyText else formatDecimal(item.qty ?: 0.0)
        // A blank field sends nothing, so clearing the box leaves the item's qty unchanged until a
        // value is typed.
        OutlinedTextField(qtyShown, { qtyText = it; if (it.isNotBlank()) onQtyChange(it.toDoubleLocale()) }, singleLine = true, modifier = Modifier.weight(0.3f))
        // The amount shown is the stored subHarga. It is not recomputed from qty and price here.
        Text(formatCurrency(item.subHarga), Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Bold)
        // The batch control receives both the selection callback and this row's index.
        BatchButton(onBatchSelect, index).Content()
        IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, "Hapus item", tint = MaterialTheme.colorScheme.error) }
    }
}

/** Total banner of the summary (TOTAL RETUR, with the PPN breakdown when taxed). */
@Composable
fun SummarySurfaceContent(state: ReturJualState) {
    // The banner draws white text only, so it relies on a dark surface behind it from the caller.
    Box(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd)) {
        Column {
            Text("TOTAL RETUR", color = Color.White, style = MaterialTheme.typography.labelSmall)
            // With tax, the headline is totalBayar. Without tax, it is grandTotal. The switch is
            // ppnAmount > 0, not ppnRate.
            Text(formatCurrency(if (state.ppnAmount > 0) state.totalBayar else state.grandTotal), color = Color.White,
                fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
            // ppnRate.toInt() drops any fraction, so a rate of 11.5 is shown as "11%". The
            // breakdown line appears only when a tax amount exists.
            if (state.ppnAmount > 0) Text("Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
        }
    }
}
