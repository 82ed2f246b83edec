/*
 * Renders the body of the return-sale cart from ReturJualState: a centered notice when the cart is
 * empty, otherwise one row per item followed by a divider. Quantity changes and removal go
 * straight to the view model. The batch choice is passed up through onBatch with the row's index,
 * so the caller decides what opens.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Cart section content: the empty-cart message, or the lazy list of cart items.
@Composable
internal fun ReturJualCartContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBatch: (Int) -> Unit,
) {
    // The Box fills the whole section, so the notice sits in its middle rather than at the top.
    if (state.cartItems.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            // Quantity changes and removal are addressed by produkId, not list index, so a
            // callback always targets the product shown in its row.
            itemsIndexed(state.cartItems) { index, item ->
                ReturCartItemRow(item, onQtyChange = { qty -> viewModel.updateReturQty(item.produkId, qty) }, onBatchSelect = onBatch, onRemove = { viewModel.removeItem(item.produkId) }, index = index)
                // A divider follows every row, the last included.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            }
        }
    }
}
