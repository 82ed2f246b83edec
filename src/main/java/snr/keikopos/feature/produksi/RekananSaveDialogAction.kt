/*
 * Calls the given suspending save callback once, and any exception it throws reaches the caller.
 */
package snr.keikopos.feature.produksi

internal suspend fun runRekananSaveDialogAction(
    saveRekanan: suspend () -> Unit,
) {
    saveRekanan()
}
