/*
 * Renders one customer type preview row, with the name filling the free width and a small badge at
 * the end.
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

/**
 * Shows one customer type: its name and a status badge chosen by isNew.
 */
@Composable
fun CustomerTypePreviewRow(item: CustomerTypePreviewItem) {
    // Padding precedes fillMaxWidth, so the 10dp inset sits inside the full row width.
    Row(
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // As the only weighted child, the name takes all width left after the badge and 8dp gap,
        // pushing the badge right.
        Text(
            text = item.nama,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        // New entries get the tertiary color, existing ones secondary, both at 9sp.
        if (item.isNew) {
            BadgeBox("BARU", MaterialTheme.colorScheme.tertiary, fontSize = 9.sp)
        } else {
            BadgeBox("ADA", MaterialTheme.colorScheme.secondary, fontSize = 9.sp)
        }
    }
}
