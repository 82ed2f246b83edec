/*
 * Renders a small secondary-coloured icon button for one item row that passes that row's index to
 * onBatch when clicked.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
internal fun BatchItemButton(onBatch: (Int) -> Unit, index: Int) {
    // No key handling is set here; the Ctrl+B in the tooltip is only text.
    CustomIconButton(
        imageVector     = Icons.Default.Inventory, contentDescription = "Batch",
        onClick         = { onBatch(index) },
        buttonSize      = 38.dp, containerColor = MaterialTheme.colorScheme.secondary,
        tooltipText     = "Atur batch (Ctrl+B)",
    )
}
