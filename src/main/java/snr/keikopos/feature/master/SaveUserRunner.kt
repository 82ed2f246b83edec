/*
 * Holds a suspending save in this file and runs it when invoked on a CoroutineScope.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

private class SaveUserRunner(
    private val saveUser: suspend () -> Unit
) {
    suspend operator fun CoroutineScope.invoke() {
        // Returns only after saveUser finishes, and its exceptions are not caught here.
        saveUser()
    }
}
