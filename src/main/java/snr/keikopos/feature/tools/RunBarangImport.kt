/*
 * Picks a spreadsheet and parses it on the IO dispatcher with default ImportOptions. It passes the
 * summary to a preview rather than importing directly, and isParsing spans the whole run.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel

// Run Barang Import 
suspend fun runBarangImport(
    snackbarHostState: SnackbarHostState,
    isParsing: MutableState<Boolean>,
    importSummary: MutableState<ImportSummary?>,
    showPreview: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>
) {
    isParsing.value = true
    try {
        // A null path means the chooser was dismissed, so the run ends with no message.
        val filePath = importFileChooser()
        if (filePath != null) {
            val summary = withContext(Dispatchers.IO) {
                ImportParser.parseBarangExcel(filePath, ImportOptions())
            }
            importSummary.value = summary
            // The preview opens only after the summary is stored.
            showPreview.value = true
        }
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Gagal parse: ${e.message}")
    }
    isParsing.value = false
}
