/*
 * Starts the desktop program: main opens one 1280×800 window and App fills it. App opens the
 * database, starts background sync, applies the stored theme style, gives every screen the
 * repository switcher and the shared session, reports the window width to AppState, and opens the
 * navigator on a login screen.
 */
package snr.keikopos

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.FadeTransition
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.LoginMasterScreen
import snr.keikopos.feature.LoginScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.WIDE_SCREEN_MIN_WIDTH
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.KeekoPOSTheme
import snr.keikopos.theme.Primary
import snr.keikopos.global.style.StyleVariant

fun main() = application {
    Window(
        onCloseRequest = { BackgroundSyncManager.stop(); exitApplication() },
        title = "KeikoPOS",
        state = rememberWindowState(width = 1280.dp, height = 800.dp)
    ) {
        App()
    }
}

@Composable
fun App() {
    val sessionManager = SessionManager.getInstance()
    // Read only so that the database file is open and its tables exist before any screen runs.
    DatabaseHelper.database
    // Keyed on Unit, so sync starts once when App enters composition; closing the window stops it.
    LaunchedEffect(Unit) { BackgroundSyncManager.start() }
    // The style is matched by its exact enum name, so a missing or unknown theme_style gives
    // Material.
    KeekoPOSTheme(darkTheme = isSystemInDarkTheme(), primaryColor = Primary, styleVariant = StyleVariant.entries.firstOrNull { it.name == AppSettingService().getItem("theme_style") } ?: StyleVariant.Material) {
        CompositionLocalProvider(
            LocalRepositorySwitcher provides RepositoryHelper.switcher,
            LocalSessionManager provides sessionManager
        ) {
            BoxWithConstraints {
                val wide = maxWidth >= WIDE_SCREEN_MIN_WIDTH
                // SideEffect runs after every committed recomposition, so AppState keeps up with
                // the width as the window is resized.
                SideEffect { AppState.setWideScreen(wide) }
                // No stored UserMaster account: the account login comes first.
                val first = remember { if (sessionManager.masterUserEmail.isNullOrBlank()) LoginMasterScreen() else LoginScreen() }
                Navigator(first) { FadeTransition(it) }
            }
        }
    }
}
