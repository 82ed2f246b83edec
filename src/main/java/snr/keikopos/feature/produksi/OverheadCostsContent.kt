/*
 * Draws the list of overhead costs shown inside an animated expand/collapse section, from a
 * MutableState list of OverheadItem. Reading the state's value during composition means any new
 * list assigned to it redraws this column. Each cost becomes one row with a name badge and a cost
 * badge.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox

/**
 * Overhead costs AnimatedVisibility content
 */
internal class OverheadCostsContent(
    private val overheadDisplayItems: MutableState<List<OverheadItem>>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // A 22dp start padding indents the entries, with small top and bottom gaps.
        Column(modifier = Modifier.padding(start = 22.dp, top = 2.dp, bottom = 4.dp)) {
            // An empty list, including one that has not been loaded yet, shows a single
            // placeholder line instead of rows.
            if (overheadDisplayItems.value.isEmpty()) {
                Text("Belum ada biaya overhead.", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Entries are read by index from the current value, giving one row per item in
                // list order.
                for (ovhIdx in overheadDisplayItems.value.indices) {
                    val ovh = overheadDisplayItems.value[ovhIdx]
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The name badge uses the outline color and the cost badge uses bold
                        // tertiary text, both at 10sp.
                        BadgeBox(ovh.nama, MaterialTheme.colorScheme.outline, fontSize = 10.sp)
                        BadgeBox(ovh.biaya, MaterialTheme.colorScheme.tertiary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
