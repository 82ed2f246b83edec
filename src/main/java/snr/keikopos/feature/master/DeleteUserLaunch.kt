/*
 * Wraps a suspending user deletion so callers run it on a CoroutineScope receiver.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class DeleteUserLaunch(
    private val deleteUser: suspend () -> Unit
) {
    suspend operator fun CoroutineScope.invoke() {
        // Suspends until deleteUser finishes, and its exceptions propagate unchanged.
        deleteUser()
    }
}
