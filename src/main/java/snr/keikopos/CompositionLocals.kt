/*
 * Composition locals through which screens reach the session and the repository switcher; the
 * lowercase aliases are the same locals.
 */
package snr.keikopos

import androidx.compose.runtime.staticCompositionLocalOf
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.RepositorySwitcher

/** The session and the repositories for screens; both default to the program's single instances. */
val LocalSessionManager = staticCompositionLocalOf { SessionManager.getInstance() }
/**
 * Both properties would compile to getLocalSessionManager, so the JvmName keeps the two getters
 * apart.
 */
@get:JvmName("localSessionManagerAlias")
val localSessionManager = LocalSessionManager

val LocalRepositorySwitcher = staticCompositionLocalOf<RepositorySwitcher> { RepositoryHelper.switcher }
@get:JvmName("localRepositorySwitcherAlias")
val localRepositorySwitcher = LocalRepositorySwitcher
