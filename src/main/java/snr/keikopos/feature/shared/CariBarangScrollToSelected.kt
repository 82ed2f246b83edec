package snr.keikopos.feature.shared

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlin.math.max

/**
 * CariBarang suspend function untuk scroll list ke item yang dipilih
 */
suspend fun scrollToSelectedItem(listState: LazyListState, selectedIndex: MutableIntState) {
    // Lands two rows above the selection, e.g. index 5 scrolls to 3; max clamps indices 0 and 1 to
    // 0.
    val targetIndex = max(0, selectedIndex.intValue - 2) // Keep two items above the selected one
    listState.animateScrollToItem(targetIndex, 0)
}
