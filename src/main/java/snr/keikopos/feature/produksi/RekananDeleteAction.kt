/*
 * Calls the given suspending delete callback once and waits for it to return.
 */
package snr.keikopos.feature.produksi

internal suspend fun runRekananDeleteAction(
    deleteRekanan: suspend () -> Unit,
) {
    deleteRekanan()
}
