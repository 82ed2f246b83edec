/*
 * Wraps a suspending callback as a block that takes a coroutine scope; the scope argument is
 * ignored.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBiayaAction(private val saveBiaya: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) { saveBiaya() }
}
