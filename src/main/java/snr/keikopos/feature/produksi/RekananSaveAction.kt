/*
 * Calls the given suspending save callback once and waits for it to return.
 */
package snr.keikopos.feature.produksi

internal suspend fun runRekananSaveAction(
    saveRekanan: suspend () -> Unit,
) {
    saveRekanan()
}
