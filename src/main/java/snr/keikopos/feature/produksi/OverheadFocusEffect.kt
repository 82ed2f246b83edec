/*
 * Moves focus to a newly added overhead row: when this row's id matches the non-empty marker, it
 * waits briefly, requests focus, then clears the marker.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

@Composable
internal fun overheadFocusEffect(
    item: OverheadItem,
    focusReq: FocusRequester,
    lastAddedOverhead: MutableState<String>
) {
    // The effect restarts whenever either the row id or the marker changes.
    LaunchedEffect(item.id, lastAddedOverhead.value) {
        // Focus the row that was just added, then clear the marker
        if (item.id == lastAddedOverhead.value && lastAddedOverhead.value.isNotEmpty()) {
            delay(100.milliseconds)
            focusReq.requestFocus()
            // Clearing the marker restarts the effect, which then finds no match and does nothing.
            lastAddedOverhead.value = ""
        }
    }
}
