/*
 * Renders one row of a suggestion list inside a lazy list item scope. The row is highlighted when
 * it matches the current text or sits at the keyboard-selected index. Clicking the row writes the
 * option into the text field and closes the dropdown through the shared expanded state. It then
 * calls the optional enter callback.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

class SuggestItemContent(
    private val items: List<String>,
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val onEnterPressed: (() -> Unit)?,
    private val selectedIndex: MutableIntState,
    private val expanded: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException if index is outside items, so the caller must pass
        // indices from this same list.
        val option = items[index]

        // The match is trimmed and case-insensitive, so option " Tea " counts as selected when the
        // field holds "tea".
        val isSelected =
            option.trim()
                .equals(value.text.trim(), ignoreCase = true)

        val isKeyHighlighted =
            index == selectedIndex.intValue

        // Keyed on the option and callbacks; the new text is set and the list closed before
        // onEnterPressed runs.
        val onClick: () -> Unit = remember(onValueChange, option, onEnterPressed) {
            {
                onValueChange(TextFieldValue(option))
                expanded.value = false
                onEnterPressed?.invoke()
            }
        }

        // A keyboard highlight and a text match share the same container color; only a text match
        // also turns the label bold.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            color =
                if (isKeyHighlighted || isSelected)
                    MaterialTheme.colorScheme.primaryContainer
                else Color.Transparent
        ) {
            Text(
                text = option,
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight =
                    if (isSelected) FontWeight.Bold
                    else FontWeight.Normal
            )
        }
    }
}
