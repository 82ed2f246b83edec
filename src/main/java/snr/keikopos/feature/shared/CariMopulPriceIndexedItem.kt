/*
 * Renders one row of a lazy price list from a Mopul price entry. The entry is taken from items by
 * index, and its background is tinted when that index matches the shared selectedIndex. Clicks go
 * to a handler built by onItemClickAction, and a divider follows every row except the last one.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import snr.keikopos.models.MoPulPricelistModel

/**
 * Item berindeks pada daftar harga Mopul.
 * Item yang dipilih disorot, dan pemisah digambar di antara item.
 */
internal class CariMopulPriceIndexedItem(
    val items: List<MoPulPricelistModel>,
    val onItemClick: (MoPulPricelistModel) -> Unit,
    val selectedIndex: MutableIntState,
    val mopulList: MutableState<List<MoPulPricelistModel>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val mopul = items[index]
        // Reading selectedIndex.intValue during composition means a change made elsewhere
        // recomposes this row, which moves the highlight without creating a new instance.
        val isSelected = index == selectedIndex.intValue

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onItemClick, mopul) {
                        // The handler returned by onItemClickAction is remembered per onItemClick
                        // and mopul pair, so it is rebuilt only when the callback or the entry at
                        // this index changes.
                        onItemClickAction(onItemClick, mopul)
                    }
                ),
            color = if (isSelected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
            } else {
                Color.Transparent
            }
        ) {
            CariMopulPriceItemContent(mopul = mopul)
        }

        // The row count comes from mopulList rather than items. With 3 entries, rows 0 and 1 get a
        // divider and row 2 does not. An empty list gives -1, so no divider is drawn.
        if (index < mopulList.value.size - 1) {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
        }
    }
}
