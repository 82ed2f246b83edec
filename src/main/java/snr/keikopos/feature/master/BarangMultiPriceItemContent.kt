/*
 * Renders one row of a multi-price list. The caller keeps one instance holding the items, a
 * coroutine scope, a suspend delete action and a wide-screen flag, then invokes it per index. Each
 * row shows satuan, qty, harga and hargaGab as weighted cells, adds barcode only on wide screens,
 * and ends with a delete button and a divider.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangMultiPriceModel

class BarangMultiPriceItemContent(
    private val items: List<BarangMultiPriceModel>,
    private val coroutineScope: CoroutineScope,
    private val deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit,
    private val isWideScreen: State<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        Row(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // A null satuan or barcode shows "-" and null numbers format as 0.0, so no cell is
            // ever empty.
            Text(
                    text = item.satuan ?: "-",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
            )
            Text(
                    text = formatThousandSeparator(item.qty ?: 0.0),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End
            )
            // Weights 1, 1, 1.2, 1.2 share the width left after the 60 dp button; e.g. without
            // barcode the total is 4.4, so satuan gets 1/4.4 ≈ 23%.
            Text(
                    text = formatThousandSeparator(item.harga ?: 0.0),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1.2f),
                    textAlign = TextAlign.End
            )
            Text(
                    text = formatThousandSeparator(item.hargaGab ?: 0.0),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1.2f),
                    textAlign = TextAlign.End
            )
            // Reading the flag here recomposes the row when it flips, adding or dropping the
            // barcode cell.
            if (isWideScreen.value) Text(
                    text = item.barcode ?: "-",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1.2f),
                    textAlign = TextAlign.Center
            )
            CustomIconButton(
                    icon = Icons.Default.Delete,
                    onClick = remember<() -> Unit>(coroutineScope, deleteMultiPrice, item) { { coroutineScope.launch { deleteMultiPrice(item) } } },
                    contentDescription = "Hapus",
                    modifier = Modifier.width(60.dp),
                    tint = MaterialTheme.colorScheme.error,
                    tooltip = "Hapus data multi price"
            )
        }

        // The divider sits outside the Row, so it spans the full item.
        HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
