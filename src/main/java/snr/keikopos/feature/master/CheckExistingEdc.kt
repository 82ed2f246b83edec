/*
 * Invokes the given suspending check once, in the caller's coroutine.
 */
package snr.keikopos.feature.master

internal suspend fun checkExistingEdc(checkExisting: suspend () -> Unit) {
    checkExisting()
}
