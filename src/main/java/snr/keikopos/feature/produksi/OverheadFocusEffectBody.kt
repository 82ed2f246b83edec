/*
 * Waits briefly and requests focus for an overhead item whose id matches the last-added marker,
 * then clears the marker so the focus happens only once.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Memfokuskan item overhead yang baru ditambahkan, lalu mengosongkan penandanya. */
internal suspend fun overheadFocusEffectBody(ovhItem: OverheadItem, focusReq: FocusRequester, lastAddedOverheadState: MutableState<String>) {
    // The non-empty check prevents a match when an empty item id meets the cleared marker.
    if (ovhItem.id == readLastAddedOverhead(lastAddedOverheadState) && readLastAddedOverhead(lastAddedOverheadState).isNotEmpty()) {
        kotlinx.coroutines.delay(100)
        focusReq.requestFocus()
        writeLastAddedOverhead(lastAddedOverheadState, "")
    }
}
