/*
 * Picks a spreadsheet and imports suppliers from it on the IO dispatcher, then shows the returned
 * message as a success or the exception text as a danger snackbar.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel

// Run Supplier Import
suspend fun runSupplierImport(
    snackbarHostState: SnackbarHostState,
    isParsing: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>
) {
    isParsing.value = true
    try {
        val filePath = importFileChooser()
        // Null means the chooser was dismissed, and nothing is shown.
        if (filePath != null) {
            val res = withContext(Dispatchers.IO) { importSupplierFromExcel(filePath) }
            toastLevel.value = ToastLevel.Success
            snackbarHostState.showSnackbar(res)
        }
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Import gagal: ${e.message}")
    }
    // This runs after a success and after a caught failure alike.
    isParsing.value = false
}
