package snr.keikopos.feature.transaksi.pembelian.unit

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

fun generateUnitTemplate(): String {
    val bytes = UnitTemplateBytes.decode()

    val chooser = JFileChooser().apply {
        dialogTitle = "Simpan Template Unit Import"
        fileFilter = FileNameExtensionFilter("Excel Files (*.xlsx)", "xlsx")
        selectedFile = File("Unit_Import.xlsx")
    }

    val result = chooser.showSaveDialog(null)
    // Cancelling or closing the dialog throws, so callers must catch this to stop quietly.
    if (result != JFileChooser.APPROVE_OPTION) throw UnsupportedOperationException("User membatalkan export")

    var saveFile = chooser.selectedFile

    // The file filter does not add an extension, so a typed name without ".xlsx" gets one
    // appended.
    if (!saveFile.name.endsWith(".xlsx", ignoreCase = true)) {
        saveFile = File(saveFile.parentFile, "${saveFile.name}.xlsx")
    }

    saveFile.writeBytes(bytes)
    return saveFile.absolutePath
}

// Desktop tidak punya share sheet, cukup simpan file
fun shareTemplateFile() {
    // Tidak diimplementasi di desktop
}

// Untuk desktop return raw bytes tanpa simpan ke file
fun getTemplateBytes(): ByteArray = UnitTemplateBytes.decode()
