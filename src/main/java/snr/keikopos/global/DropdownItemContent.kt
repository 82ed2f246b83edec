/*
 * Renders one selectable row of a dropdown inside a lazy list, using the item at the given index
 * as its label. Clicking the row reports that option through onValueChange and collapses the
 * shared expanded state. The row whose text matches the current value is highlighted with the
 * primary container colour and bold text.
 */
package snr.keikopos.global

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class DropdownItemContent(
    private val items: List<Any?>,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Strings at every index.
        val option = items[index] as String
        // Surrounding spaces and letter case are ignored, so the row " Cash" is highlighted when
        // value is "cash".
        val isSelected = option.trim().equals(value.trim(), ignoreCase = true)
        Surface(
            modifier = Modifier.fillMaxWidth()
                .clickable {
                    onValueChange(option)
                    expanded.value = false
                },
            color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
        ) {
            Text(
                option,
                Modifier.padding(12.dp),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
