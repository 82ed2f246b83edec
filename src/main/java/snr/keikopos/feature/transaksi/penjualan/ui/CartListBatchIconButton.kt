/*
 * Renders one cart row's inventory icon button, which hands that row's index to the batch callback
 * when clicked.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
internal fun cartListBatchIconButton(
    onBatch: (Int) -> Unit,
    originalIndex: Int
) {
    // The click lambda is remembered against both onBatch and originalIndex, so it is rebuilt only
    // when either changes.
    return CustomIconButton(
        imageVector = Icons.Default.Inventory,
        onClick = remember(onBatch, originalIndex) { { onBatch(originalIndex) } },
        contentDescription = "Batch",
        tint = MaterialTheme.colorScheme.secondary,
        iconSize = 38.dp,
        tooltipText = "Atur batch / expired (Ctrl+B)"
    )
}
