package snr.keikopos.feature

import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager

/**
 * Log keluar secara lembut melalui `softLogout()`, kemudian buka layar login.
 */
suspend fun softLogoutAndOpenLogin(sessionManager: SessionManager, navigator: Navigator) {
    sessionManager.softLogout()
    // Pushed only after softLogout completes, since this suspend function awaits it first.
    navigator.push(LoginMasterScreen(false))
}
