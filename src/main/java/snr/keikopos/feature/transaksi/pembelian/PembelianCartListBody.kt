/*
 * Renders the purchase cart panel: a bold title row, a small gap, and then either a centered
 * placeholder when the cart is empty or a scrolling list of items. It holds no state of its own.
 * Every value and callback, including the expanded row index, the unit map and the unit input
 * fields with their change handlers, passes unchanged to PembelianCartListItems. The caller
 * therefore owns all cart and unit-entry state and must apply edits reported through these
 * callbacks for the list to update.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens

// Cart list content: a header row, then either an empty-state message or a
// lazy list of cart items.
@Composable
private fun PembelianCartListBody(
    cartItems: List<CartItem>,
    ocrUnmatchedKodes: Set<String>,
    onEdit: (CartItem) -> Unit,
    onRemove: (CartItem) -> Unit,
    onAddNew: (CartItem) -> Unit,
    onUpdateHarga: (CartItem) -> Unit,
    onBatch: (CartItem) -> Unit,
    onToggleUnitExpand: (Int) -> Unit,
    cartUnits: Map<Int, List<Produk>>,
    expandedCartIndex: Int,
    onAddUnit: (Produk) -> Unit,
    unitFocusBarcodeTrigger: Int,
    onRemoveUnit: (Int, Produk) -> Unit,
    unitInputBarcode: String,
    onUnitInputBarcodeChange: (String) -> Unit,
    unitInputNama: String,
    onUnitInputNamaChange: (String) -> Unit,
    unitInputHargaJual: String,
    onUnitInputHargaJualChange: (String) -> Unit,
    unitInputQty: String,
    onUnitInputQtyChange: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        // The row has a single Text child, so SpaceBetween leaves the title at the start edge.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Keranjang Pembelian",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(CommonUiDimens.spacingXs))
        // When the cart is empty the LazyColumn is not composed at all, so PembelianCartListItems
        // and its callbacks are never reached.
        if (cartItems.isEmpty()) {
            // The placeholder text is centered in the space left below the header and spacer.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Belum ada item.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Last added first, each entry keeping its original cart index.
            val sortedItems = cartItems.withIndex().reversed()
            // weight(1f) gives the list only the column height left after the header and spacer,
            // so long carts scroll inside that area instead of growing past it.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            ) {
                // This call sits inside the LazyColumn content, so it adds the rows to the lazy
                // list. Each entry carries its original cart index, so index-based inputs such as
                // expandedCartIndex, cartUnits and onToggleUnitExpand refer to cart positions, not
                // display positions. For example, a cart [A, B, C] shows C with index 2 first,
                // then B with 1, then A with 0.
                PembelianCartListItems(
                    sortedItems = sortedItems,
                    ocrUnmatchedKodes = ocrUnmatchedKodes,
                    expandedCartIndex = expandedCartIndex,
                    onAddUnit = onAddUnit,
                    cartUnits = cartUnits,
                    unitFocusBarcodeTrigger = unitFocusBarcodeTrigger,
                    onEdit = onEdit,
                    onRemove = onRemove,
                    onAddNew = onAddNew,
                    onUpdateHarga = onUpdateHarga,
                    onBatch = onBatch,
                    onToggleUnitExpand = onToggleUnitExpand,
                    onRemoveUnit = onRemoveUnit,
                    unitInputBarcode = unitInputBarcode,
                    onUnitInputBarcodeChange = onUnitInputBarcodeChange,
                    unitInputNama = unitInputNama,
                    onUnitInputNamaChange = onUnitInputNamaChange,
                    unitInputHargaJual = unitInputHargaJual,
                    onUnitInputHargaJualChange = onUnitInputHargaJualChange,
                    unitInputQty = unitInputQty,
                    onUnitInputQtyChange = onUnitInputQtyChange,
                )
            }
        }
    }
}
