/*
 * Adapts a suspending check into a block that takes a CoroutineScope but never uses it.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

/**
 * Blok coroutine yang menjalankan [checkExisting].
 */
internal class RunCheckExisting(
    private val checkExisting: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        checkExisting()
    }
}
