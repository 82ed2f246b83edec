/*
 * Wraps a suspending check so callers can run it as an extension invoked on a CoroutineScope.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class CheckExistingLaunch(
    private val checkExisting: suspend () -> Unit
) {
    suspend operator fun CoroutineScope.invoke() {
        // Suspends until checkExisting returns, and any exception it throws reaches the caller.
        checkExisting()
    }
}
