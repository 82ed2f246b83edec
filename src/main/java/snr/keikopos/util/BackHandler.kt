package snr.keikopos.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import java.awt.KeyEventPostProcessor
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities

/**
 * The "back" of a desktop window: an Escape that nothing on screen used (no open menu, dialog or
 * field took it) calls [onBack] while [enabled]. The handler added last is asked first; a disabled
 * one lets the key go on to the others.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack = rememberUpdatedState(onBack)
    val currentEnabled = rememberUpdatedState(enabled)
    DisposableEffect(Unit) {
        val entry = BackEntry { if (currentEnabled.value) { currentOnBack.value(); true } else false }
        BackEntry.register(entry)
        onDispose { BackEntry.unregister(entry) }
    }
}

private class BackEntry(val handle: () -> Boolean) {
    companion object {
        private val entries = ArrayList<BackEntry>()

        // Runs after the focused window had the key; an Escape typed in a dialog window stays there.
        private val postProcessor = KeyEventPostProcessor { e ->
            if (e.id != KeyEvent.KEY_PRESSED || e.keyCode != KeyEvent.VK_ESCAPE || e.isConsumed) return@KeyEventPostProcessor false
            if (e.component?.let { SwingUtilities.getWindowAncestor(it) ?: it } is java.awt.Dialog) return@KeyEventPostProcessor false
            synchronized(entries) { entries.toList() }.asReversed().any { it.handle() }
        }

        fun register(entry: BackEntry) = synchronized(entries) {
            if (entries.isEmpty()) KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(postProcessor)
            entries.add(entry)
        }

        fun unregister(entry: BackEntry) = synchronized(entries) {
            entries.remove(entry)
            if (entries.isEmpty()) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(postProcessor)
        }
    }
}
