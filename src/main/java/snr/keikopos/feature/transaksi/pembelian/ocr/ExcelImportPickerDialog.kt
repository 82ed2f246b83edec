/*
 * Opens a Swing file chooser filtered to xlsx, xls and csv when show is true, then reports the
 * absolute path or a dismissal. LaunchedEffect(Unit) runs once per entry, so a second opening
 * needs show to go false and back to true.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Desktop: a file chooser for an invoice or unit workbook (xlsx, xls, csv); each opening ends in one callback. */
@Composable
fun ExcelImportPickerDialog(show: Boolean, onFilePicked: (String) -> Unit, onDismiss: () -> Unit) {
    if (!show) return
    LaunchedEffect(Unit) {
        val chooser = JFileChooser().apply {
            dialogTitle = "Pilih File Excel / CSV"
            fileFilter = FileNameExtensionFilter("Excel / CSV", "xlsx", "xls", "csv")
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) onFilePicked(chooser.selectedFile.absolutePath) else onDismiss()
    }
}
