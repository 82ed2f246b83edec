package snr.keikopos.feature.sections.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import snr.keikopos.restoreOrientation

// Puts the screen orientation back when the chart leaves the composition.
@Composable
fun OrientationRestoreEffect() {
    // Unit key runs the effect once per entry; recomposition never re-registers or triggers
    // restore.
    DisposableEffect(Unit) {
        // Dispose fires on leaving composition, so orientation is restored even on abrupt
        // navigation.
        onDispose {
            restoreOrientation()
        }
    }
}
