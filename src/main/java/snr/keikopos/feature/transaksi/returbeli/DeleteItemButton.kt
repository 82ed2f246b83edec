/*
 * Renders a small error-coloured icon button for one item row that calls the view model's
 * removeItem with that row's index when clicked.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
internal fun DeleteItemButton(viewModel: ReturBeliViewModel, index: Int) {
    // The click uses the index from the latest composition, and the Del in the tooltip is only
    // text.
    CustomIconButton(
        imageVector     = Icons.Default.Delete, contentDescription = "Hapus item",
        onClick         = { viewModel.removeItem(index) },
        buttonSize      = 38.dp, containerColor = MaterialTheme.colorScheme.error,
        tooltipText     = "Hapus item (Del)",
    )
}
