/*
 * Keeps at most one till window open and brings it forward if it is asked for again. The window's
 * close button and the screen's own close action both end in the same close function. That
 * function clears the stored window reference and disposes the window. While the screen reports
 * cart items, the close button only raises requestClose, and the screen finishes the close itself.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import cafe.adriel.voyager.navigator.Navigator
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.theme.KeekoPOSTheme

/**
 * Opens the sales till in its own desktop window. Closing the window with items in the cart asks
 * the screen to void them first (requestClose); the window goes once the screen reports done.
 */
object PenjualanWindowLauncher {
    /**
     * A null value means no window is open. close resets it so the next openWindow builds a fresh
     * window.
     */
    private var window: ComposeWindow? = null

    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless()

    fun openWindow() {
        window?.let { it.toFront(); return }
        val requestClose = mutableStateOf(false)
        var hasItems = false
        val w = ComposeWindow()
        w.title = "Penjualan"
        // The close button must not dispose the window by itself, so windowClosing can first check
        // for cart items.
        w.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        fun close() { window = null; w.dispose() }
        w.addWindowListener(object : WindowAdapter() {
            // hasItems is a local that the screen updates through its callback. A close with an
            // empty cart therefore disposes the window at once.
            override fun windowClosing(e: WindowEvent) { if (hasItems) requestClose.value = true else close() }
        })
        w.setContent {
            CompositionLocalProvider(
                LocalRepositorySwitcher provides RepositoryHelper.switcher,
                LocalSessionManager provides SessionManager.getInstance(),
            ) {
                KeekoPOSTheme {
                    Navigator(PenjualanFullScreenBinding({ hasItems = it }, requestClose, { close() }))
                }
            }
        }
        w.setSize(1280, 800)
        w.setLocationRelativeTo(null)
        w.isVisible = true
        window = w
    }
}
