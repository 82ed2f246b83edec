/*
 * Turns a suspend save into a plain callback; each call launches it in a scope that is cancelled
 * when the composable leaves composition.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun saveSpkLaunch(saveSpk: suspend () -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            saveSpk()
        }
    }
}
