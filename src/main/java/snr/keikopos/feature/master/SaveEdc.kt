/*
 * Invokes the given suspending save action once, in the caller's coroutine.
 */
package snr.keikopos.feature.master

private suspend fun saveEdc(saveEDC: suspend () -> Unit) {
    saveEDC()
}
