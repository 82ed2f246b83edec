/*
 * Adapts a suspending delete into a CoroutineScope block; the scope argument is ignored.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class RunDeleteLokasi(
    private val deleteLokasi: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deleteLokasi()
    }
}
