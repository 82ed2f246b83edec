/*
 * Runs one spreadsheet import on the IO dispatcher for the file chosen in the UI, picks the
 * importer by tab index, and reports progress, result and failure through the passed Compose state
 * holders.
 */
package snr.keikopos.import_data

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importExcelData(
    isImporting: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    resultMsg: MutableState<String?>,
    selectedFile: MutableState<File?>,
    selectedTab: MutableIntState,
    statusMsg: MutableState<String>
) {
    isImporting.value = true
    errorMsg.value = null
    resultMsg.value = null
    try {
        // With no file selected nothing runs: the result stays cleared and the status text is left
        // as it was.
        selectedFile.value?.let { file ->
            val res = withContext(Dispatchers.IO) {
                // Indexes outside 0 to 2 give an empty result that is still reported as finished.
                when (selectedTab.intValue) {
                    0 -> ExcelImporter.importBarang(file)
                    1 -> ExcelImporter.importCustomer(file)
                    2 -> ExcelImporter.importSupplier(file)
                    else -> ""
                }
            }
            resultMsg.value = res
            statusMsg.value = "IMPORT SELESAI!"
        }
    } catch (e: Exception) {
        errorMsg.value = "Import gagal: ${e.message}"
        statusMsg.value = ""
    } finally {
        // This runs on success, failure or no file, so the importing flag is reset on every path.
        isImporting.value = false
    }
}
