/*
 * Holds app-wide Compose state: whether the window is wide and which navigation tab is selected.
 * Both values sit in private mutableStateOf holders. Callers read them through read-only State
 * views or plain getters, and change them only through the setters, so composables that read them
 * recompose on change.
 */
package snr.keikopos.global

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import snr.keikopos.feature.NavigationItem

/**
 * App-wide UI state: the window width class, the keyboard and the selected navigation tab.
 * The width is fed by the full-screen roots ([ResponsiveScaleBox], [CommonGradientBackground]).
 */
object AppState {
    private val wideScreen = mutableStateOf(true)
    private val selectedNavigationItem = mutableStateOf(NavigationItem.Home)

    /** A desktop machine always has a hardware keyboard. */
    fun isHardwareKeyboardAvailable(): Boolean = true

    /**
     * JvmName gives the getter its own JVM name, because its default name would clash with the
     * function above.
     */
    @get:JvmName("hardwareKeyboardAvailable")
    val isHardwareKeyboardAvailable: Boolean get() = isHardwareKeyboardAvailable()

    fun isWideScreenState(): State<Boolean> = wideScreen

    @get:JvmName("wideScreenState")
    val isWideScreenState: State<Boolean> get() = wideScreen

    fun isWideScreen(): Boolean = wideScreen.value

    fun setWideScreen(wide: Boolean) {
        // Both screen roots call this after every composition, so the check skips writing a value
        // that has not changed.
        if (wideScreen.value != wide) wideScreen.value = wide
    }

    val selectedNavigationItemState: State<NavigationItem> get() = selectedNavigationItem

    fun setSelectedNavigationItem(item: NavigationItem) {
        selectedNavigationItem.value = item
    }
}
