/*
 * Renders one delete icon button for an item row; a click asks ReturJualViewModel to remove the
 * item at the index given when the instance was built.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

internal class DeleteItemButton(
    private val viewModel: ReturJualViewModel,
    private val index: Int
) {
    @Composable
    fun Content() {
        CustomIconButton(
            onClick = remember(viewModel, index) { { viewModel.removeItem(index) } },
            icon = Icons.Default.Delete,
            contentDescription = "Hapus item",
            tooltip = "Hapus item (Del)",
            tint = MaterialTheme.colorScheme.error,
            size = 38.dp
        )
    }
}
