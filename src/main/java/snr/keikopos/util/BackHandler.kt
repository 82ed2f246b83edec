/*
 * Gives the app one back hook: it passes enabled and onBack straight to Compose's own BackHandler
 * and adds nothing.
 */
package snr.keikopos.util

import androidx.compose.runtime.Composable

/**
 * The window's "back": on the desktop, Escape that nothing on screen used calls [onBack] while
 * [enabled] (Compose's own back handler; the one composed last is asked first).
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}
