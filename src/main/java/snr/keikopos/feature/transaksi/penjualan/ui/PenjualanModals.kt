/*
 * Holds the sale screen's cart row, its dialogs (change, pending save, pending list, customer
 * search) and a history row that wraps PenjualanHistoryItemContent for a single item. Each dialog
 * returns early while not visible and reports choices through callbacks, leaving its visible flag
 * to the caller. The pending list filters the held carts in memory on every recomposition, using
 * the search text it is given. The history row adapts single-item arguments to the list-based
 * content function.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.feature.transaksi.penjualan.PendingCart
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/** One history row: the PenjualanHistoryItemContent row body for a single item. */
@Composable
fun LazyItemScope.PenjualanHistoryItem(
    item: JualHeadModel,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onEdit: () -> Unit,
    details: List<JualDetailModel>,
    isWideScreen: Boolean,
    onReprint: () -> Unit,
    onUndelete: () -> Unit,
    onDelete: () -> Unit,
) {
    // Wraps the flag in a State so the content function always reads the latest value without this
    // wrapper rebuilding it.
    val wide = rememberUpdatedState(isWideScreen)
    // Rebuilt whenever isExpanded or the item id changes. It holds this item's id while the row is
    // expanded and null otherwise, which is the expanded id the list-based content compares
    // against.
    val expandedId = remember(isExpanded, item.id) { mutableStateOf(if (isExpanded) item.id else null) }
    // Passes a one-element list and a one-entry detail map keyed by item.id, and wraps each
    // callback in a lambda. The returned item content is then invoked with this LazyItemScope at
    // index 0.
    PenjualanHistoryItemContent(
        listOf(item), expandedId, { onEdit() }, { onToggleExpand() }, mapOf(item.id to details), wide,
        { onReprint() }, { onUndelete() }, { onDelete() }
    )(this, 0)
}

/** Cart row: number, name, qty x price, line total; tap edits, icons set the batch or remove. */
@Composable
fun CartListItem(number: Int, item: JualDetailModel, onRemove: () -> Unit, onClick: () -> Unit, onBatch: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(CommonUiDimens.spacingXs), verticalAlignment = Alignment.CenterVertically) {
        Text("$number.", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelMedium)
        Column(Modifier.weight(1f)) {
            Text(item.namaBarang ?: "", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            // A missing discount counts as zero, so the discount note appears only for a positive
            // amount.
            val disc = item.subDiscount ?: 0.0
            Text("${formatDecimal(item.qty ?: 0.0)} ${item.satuan ?: ""} x ${formatCurrency(item.harga)}" +
                (if (disc > 0) "  (-${formatCurrency(disc)})" else "") + (item.noBatch?.let { "  Batch $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall)
        }
        Text(formatCurrency(item.subTotal), fontWeight = FontWeight.Bold)
        // number is 1-based for display, so the batch button gets the 0-based index: row 3 passes
        // 2.
        cartListBatchIconButton({ onBatch() }, number - 1)
        IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, "Hapus", tint = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun ChangeModal(visible: Boolean, change: Double, onDismiss: () -> Unit, confirmFocusRequester: FocusRequester) {
    if (!visible) return
    // OK only dismisses. The focus requester lets the caller move focus onto that button once the
    // dialog is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kembalian") },
        text = { Text(formatCurrency(change), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) },
        confirmButton = { Button(onClick = onDismiss, modifier = Modifier.focusRequester(confirmFocusRequester)) { Text("OK") } },
    )
}

@Composable
fun PendingSaveConfirmModal(visible: Boolean, isSaving: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    if (!visible) return
    // Simpan is disabled while isSaving, so a second tap cannot fire onConfirm during a save.
    // Batal stays available.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Simpan Pending") },
        text = { Text("Simpan keranjang ini sebagai transaksi pending?") },
        confirmButton = { Button(onClick = onConfirm, enabled = !isSaving) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}

/** Held carts; the date and search filters narrow the list like the history's. */
@Composable
fun PendingListModal(
    visible: Boolean,
    pending: List<PendingCart>,
    onSelect: (PendingCart) -> Unit,
    onDismiss: () -> Unit,
    historySource: Boolean,
    historyDateFilter: String,
    historyDateOptions: List<String>,
    onHistoryDateFilterChange: (String) -> Unit,
    historyStartDate: String,
    historyEndDate: String,
    onHistoryStartDateChange: (String) -> Unit,
    onHistoryEndDateChange: (String) -> Unit,
    historySearchQuery: String,
    onHistorySearchQueryChange: (String) -> Unit,
    historySearchCategory: String,
    onHistorySearchCategoryChange: (String) -> Unit,
    historySearchCategories: List<String>,
) {
    if (!visible) return
    val q = historySearchQuery.trim().lowercase()
    // A cart is kept when the trimmed, lowercased query is empty, or appears in the customer name,
    // or appears in any item's name (a null name counts as empty). For example, "para" keeps a
    // cart holding "Paracetamol".
    val shown = pending.filter { q.isEmpty() || it.customerNama.lowercase().contains(q) || it.items.any { d -> (d.namaBarang ?: "").lowercase().contains(q) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Transaksi Pending") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                OutlinedTextField(historySearchQuery, onHistorySearchQueryChange, label = { Text("Cari") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The message is added above the list rather than replacing it: the empty
                // LazyColumn below is still composed.
                if (shown.isEmpty()) Text("Tidak ada transaksi pending")
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Tapping a cart only calls onSelect, and the dialog stays until the caller
                    // hides it.
                    items(shown) { p ->
                        Column(Modifier.fillMaxWidth().clickable { onSelect(p) }.padding(CommonUiDimens.spacingSm)) {
                            Text("${p.tanggal}  ${p.customerNama}", fontWeight = FontWeight.Bold)
                            Text("${p.items.size} item  ${formatCurrency(p.total)}", style = MaterialTheme.typography.bodySmall)
                        }
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}

@Composable
fun FindCustomerModal(visible: Boolean, onDismiss: () -> Unit, onSelect: (CustomerModel) -> Unit) {
    if (!visible) return
    // The customer search is hosted in a plain Dialog, and both its dismissal and its selection go
    // straight to the caller's callbacks.
    Dialog(onDismissRequest = onDismiss) {
        CariCustomer(onDismiss = onDismiss, onCustomerSelected = onSelect)
    }
}

// Width of the item sheets: the wide-screen check of the shared dimensions and two dialog widths.
internal fun isWideScreen(): Boolean = snr.keikopos.global.CommonUiDimens.isWideScreen()
internal const val dialogWidth = 0.7f
internal const val smallDialogWidth = 0.45f
