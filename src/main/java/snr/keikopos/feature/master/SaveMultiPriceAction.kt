/*
 * invoke receives a scope but runs the wrapped lambda directly in the caller's coroutine.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

/**
 * Lets a suspend save be called like a function and suspends until it returns.
 */
class SaveMultiPriceAction(private val saveMultiPrice: suspend () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope) = saveMultiPrice()
}
