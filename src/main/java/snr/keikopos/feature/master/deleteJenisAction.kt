/*
 * Runs the supplied suspend delete callback once, in the caller's coroutine.
 */
package snr.keikopos.feature.master

internal suspend fun deleteJenisAction(deleteJenis: suspend () -> Unit) {
    deleteJenis()
}
