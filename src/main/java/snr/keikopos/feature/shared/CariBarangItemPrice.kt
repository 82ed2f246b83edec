/*
 * Shows an item's price as bold, primary-coloured text formatted with thousand separators.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel

/**
 * CariBarang tampilan harga barang
 */
@Composable
fun CariBarangItemPrice(item: v_BarangModel) {
    // A null harga is formatted as 0.0, so items without a price still show a figure rather than
    // nothing.
    Text(
        text = formatThousandSeparator(item.harga ?: 0.0),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.ExtraBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}
