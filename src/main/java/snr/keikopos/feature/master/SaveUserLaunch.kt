/*
 * Wraps a suspending save so callers invoke it on a CoroutineScope receiver.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveUserLaunch(
    private val saveUser: suspend () -> Unit
) {
    suspend operator fun CoroutineScope.invoke() {
        // Suspends until saveUser completes, and any failure propagates to the caller.
        saveUser()
    }
}
