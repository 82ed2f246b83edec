/*
 * Renders one icon button for an item row; a click passes that row's index to the onBatch
 * callback. The index and the callback are both fixed when the instance is built.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

internal class BatchButton(
    private val onBatch: (Int) -> Unit,
    private val index: Int
) {
    @Composable
    fun Content() {
        CustomIconButton(
            onClick = remember(onBatch, index) { { onBatch(index) } },
            icon = Icons.Default.Inventory,
            contentDescription = "Batch",
            tooltip = "Atur batch (Ctrl+B)",
            tint = MaterialTheme.colorScheme.secondary,
            size = 38.dp
        )
    }
}
