/*
 * Renders one menu card in a lazy grid for the item at the given index, sending that item's route
 * to the navigation callback on click.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import snr.keikopos.global.MenuCard

class TransaksiMenuGridItemContent(
    private val items: List<TransaksiMenuItem>,
    private val onNavigate: (String) -> Unit
) {

    /**
     * The scope is unused; it is the index into items, and an index outside items throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        it: Int
    ) {
        val item = items[it]

        // maxLines stays at 2 for every card.
        MenuCard(
            title = item.title,
            description = item.description,
            icon = item.icon,
            statusBadges = item.badges,
            containerColor = item.color,
            maxLines = 2,
            onClick = { onNavigate(item.route) }
        )
    }
}
