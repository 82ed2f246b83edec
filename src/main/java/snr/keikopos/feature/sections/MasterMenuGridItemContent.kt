/*
 * Builds the item content lambda for a lazy grid: each index looks up its MasterMenuItem and
 * renders it as a single-line MenuCard.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.global.MenuCard

private fun MasterMenuGridItemContent(
    items: List<MasterMenuItem>,
    onNavigate: (MasterMenuItem) -> Unit
): @Composable LazyGridItemScope.(index: Int) -> Unit {
    return itemContent@{ index ->
        val item = items[index]
        // The click handler is remembered, keyed on onNavigate and item, so it is rebuilt only
        // when either changes.
        MenuCard(
            title = item.title,
            description = item.description,
            icon = item.icon,
            badges = item.badges,
            tint = item.color,
            maxLines = 1,
            onClick = remember(onNavigate, item) { { onNavigate(item) } },
        )
    }
}
