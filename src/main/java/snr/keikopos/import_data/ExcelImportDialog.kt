/*
 * Shows a dialog that takes an Excel file and imports it into one of three categories, chosen by
 * tab. The user picks a tab, picks a file through a Swing chooser, then presses import, which
 * starts a coroutine that calls importExcelData. The dialog keeps its state (tab, file, busy flag,
 * status, error and result text) in Compose state objects, and the import routine receives those
 * objects so it can read and update them. Switching tabs clears the file and all messages, and the
 * dialog cannot be closed while an import is running.
 */
package snr.keikopos.import_data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CustomButton
import java.awt.EventQueue
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.launch

@Composable
fun ExcelImportDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each state is kept both as a holder and as a delegated var. The composable reads and writes
    // the var, while the holder itself is passed to importExcelData so that routine's writes
    // trigger recomposition here.
    val selectedTabState = remember { mutableIntStateOf(0) }
    var selectedTab by selectedTabState
    val tabs = listOf("Barang", "Customer", "Supplier")
    val selectedFileState = remember { mutableStateOf<File?>(null) }
    var selectedFile by selectedFileState
    val isImportingState = remember { mutableStateOf(false) }
    var isImporting by isImportingState
    val statusMsgState = remember { mutableStateOf("") }
    var statusMsg by statusMsgState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    val resultMsgState = remember { mutableStateOf<String?>(null) }
    var resultMsg by resultMsgState

    // Closing is blocked while isImporting is true, both by a click outside the dialog and by the
    // disabled confirm button, so the dialog can't go away mid-import.
    AlertDialog(
        onDismissRequest = { if (!isImporting) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !isImporting) {
                // The button always just dismisses; only its label changes, to SELESAI once a
                // result message exists.
                Text(if (resultMsg != null) "SELESAI" else "BATAL")
            }
        },
        title = { Text("Import Data Excel") },
        text = {
            Column(
                modifier = Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                PrimaryTabRow(selectedTabIndex = selectedTab) {
                    // Selecting a tab also clears the chosen file and every message, so a file
                    // picked under one category can't be imported as another.
                    tabs.forEachIndexed { index, title ->
                        Tab(selected = selectedTab == index, onClick = { selectedTab = index; selectedFile = null; statusMsg = ""; errorMsg = null; resultMsg = null }, text = { Text(title) })
                    }
                }
                // selectedTab is only ever set from forEachIndexed indices, so it stays within
                // 0..2 and tabs[selectedTab] can't go out of range.
                Text("Pilih file Excel untuk import ${tabs[selectedTab]}:", fontSize = 13.sp)

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The chooser runs synchronously inside the click handler. If it is cancelled,
                    // the function returns null, and the previous file and messages are left
                    // unchanged.
                    CustomButton(
                        text = "Pilih File",
                        onClick = {
                            val file = showFileChooser()
                            if (file != null) { selectedFile = file; statusMsg = "File dipilih: ${file.name}"; errorMsg = null; resultMsg = null }
                        },
                        icon = Icons.Default.FolderOpen
                    )
                    selectedFile?.let { Text(it.name, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp) }
                }
                // An empty status string means no status line is shown.
                if (statusMsg.isNotEmpty()) Text(statusMsg, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                // The error panel appears only while errorMsg is non-null. Picking a new file or
                // switching tabs resets it.
                errorMsg?.let { Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.errorContainer) { Text(it, modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 12.sp) } }

                // The import button exists only after a file is chosen. isLoading mirrors
                // isImporting, so the button shows a busy state for the whole run.
                if (selectedFile != null) {
                    CustomButton(
                        text = "IMPORT ${tabs[selectedTab]}",
                        onClick = {
                            scope.launch {
                                // The holders, not their current values, are passed, so the
                                // launched import sees the file and tab as they are when it runs.
                                importExcelData(
                                    isImportingState,
                                    errorMsgState,
                                    resultMsgState,
                                    selectedFileState,
                                    selectedTabState,
                                    statusMsgState
                                )
                            }
                        },
                        isLoading = isImporting
                    )
                }

                // The result panel is shown once resultMsg becomes non-null. That same value turns
                // the confirm label into SELESAI.
                resultMsg?.let {
                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.tertiaryContainer) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("Hasil Import:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text(it, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    )
}

/**
 * Returns the approved .xlsx file, or null if the user cancels or the chooser throws.
 */
internal fun showFileChooser(): File? {
    var result: File? = null
    val latch = CountDownLatch(1)
    // invokeAndWait runs the chooser on the AWT event thread and blocks the caller until it
    // returns; a caller already on that thread (a button's click) runs it directly, since
    // invokeAndWait throws an Error there.
    val pick = Runnable {
        try {
            val fc = JFileChooser()
            fc.fileFilter = FileNameExtensionFilter("Excel Files (*.xlsx)", "xlsx")
            fc.dialogTitle = "Pilih File Excel"
            // showOpenDialog has no parent window. result is set only on APPROVE_OPTION, so
            // cancelling or closing the chooser yields null.
            if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                result = fc.selectedFile
            }
        } catch (_: Exception) {}
        // The countdown sits outside the try, so it runs even after a caught exception and the
        // await below can't block forever.
        latch.countDown()
    }
    if (EventQueue.isDispatchThread()) pick.run() else EventQueue.invokeAndWait(pick)
    latch.await()
    return result
}
