/*
 * Renders one supplier preview row: code and name split the free width one to two, followed by a
 * single status badge.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.theme.neonAqua

@Composable
fun SupplierPreviewRow(item: SupplierPreviewItem) {
    // Padding precedes fillMaxWidth, so the 10dp inset stays inside the row; 8dp separates each
    // child.
    Row(
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Weights 1f and 2f split the width left after the badge and two gaps, e.g. 300dp gives
        // code 100dp and name 200dp.
        Text(
            text = item.kode,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = item.nama,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(2f)
        )
        // Exactly one badge is always drawn: "BARU" in neonAqua when isNew is true, otherwise
        // "ADA".
        if (item.isNew) {
            // neonAqua is taken from the theme module directly, unlike the colorScheme color used
            // for "ADA".
            BadgeBox("BARU", neonAqua, fontSize = 9.sp)
        } else {
            BadgeBox("ADA", MaterialTheme.colorScheme.secondary, fontSize = 9.sp)
        }
    }
}
