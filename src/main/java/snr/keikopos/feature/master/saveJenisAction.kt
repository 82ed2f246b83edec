/*
 * Runs the supplied suspend save callback once, suspending until it finishes.
 */
package snr.keikopos.feature.master

internal suspend fun saveJenisAction(saveJenis: suspend () -> Unit) {
    saveJenis()
}
