/*
 * Invokes the given suspending delete action once, in the caller's coroutine.
 */
package snr.keikopos.feature.master

internal suspend fun deleteEdc(deleteEDC: suspend () -> Unit) {
    deleteEDC()
}
