/*
 * Runs a suspending save as a CoroutineScope block that completes only when the save returns.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class RunSaveLokasi(
    private val saveLokasi: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saveLokasi()
    }
}
