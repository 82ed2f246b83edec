package snr.keikopos.feature.shared

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlin.math.max

/**
 * Fungsi suspend untuk auto-scroll LazyListState ke item yang dipilih.
 */
suspend fun scrollToSelectedItemAgain(listState: LazyListState, selectedIndex: MutableIntState) {
    // Lands two rows above the selection, e.g. index 1 scrolls to 0 rather than -1.
    val targetIndex = max(0, selectedIndex.intValue - 2) // Keep two items above the selected one
    listState.animateScrollToItem(targetIndex, 0)
}
