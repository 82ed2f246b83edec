/*
 * Picks a spreadsheet and imports customers from it on the IO dispatcher, then reports either the
 * returned message or the exception text through the snackbar; isParsing spans the whole run.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel

// Run Customer Import 
suspend fun runCustomerImport(
    snackbarHostState: SnackbarHostState,
    isParsing: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>
) {
    isParsing.value = true
    try {
        val filePath = importFileChooser()
        if (filePath != null) {
            val res = withContext(Dispatchers.IO) { importCustomerFromExcel(filePath) }
            // The level is set before showSnackbar, which suspends until the snackbar is
            // dismissed, so isParsing stays true while the message shows.
            toastLevel.value = ToastLevel.Success
            snackbarHostState.showSnackbar(res)
        }
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Import gagal: ${e.message}")
    }
    isParsing.value = false
}
