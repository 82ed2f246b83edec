/*
 * A tools screen for moving master data between the local database and Excel workbooks. Export
 * asks for a target file through a Swing save dialog and reports how many rows were written. A
 * Barang import is parsed into an ImportSummary and shown in an editable preview before anything
 * is saved. Customer and Supplier imports, and the quick import dialog, run without that preview.
 * All outcomes appear in one snackbar whose colour comes from a shared toast level, which each
 * action sets just before showing its message.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.EventQueue
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.CommonIconAction
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.import_data.ExcelImportDialog

/** The file to export into, asked with a save dialog; null when cancelled. */
private fun exportFileChooser(name: String): File? {
    // Written on the event thread inside invokeAndWait and read after it returns, so the caller
    // gets the chosen file or null.
    var result: File? = null
    // invokeAndWait blocks its caller until the dialog closes and throws when called on the event
    // dispatch thread itself. The export button therefore calls this from Dispatchers.IO.
    EventQueue.invokeAndWait {
        // Suggests the kind's name as the file name, e.g. Barang.xlsx for a kind named Barang.
        val fc = JFileChooser().apply { dialogTitle = "Simpan Excel"; selectedFile = File("$name.xlsx") }
        // Cancelling or closing the dialog leaves result null, and the export then stops without a
        // message.
        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) result = fc.selectedFile
    }
    return result
}

/** Export of Barang, Customer and Supplier to Excel, and their import with a preview for Barang. */
@Composable
fun ExportImportScreen(onBack: () -> Unit) {
    val snackbarHostState = remember { SnackbarHostState() }
    // The level of the next snackbar. It is set before each showSnackbar because the host reads it
    // when drawing the message.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Shared busy flag: the Barang button shows it as loading, and the Customer and Supplier
    // buttons are disabled while it is set.
    val isParsing = remember { mutableStateOf(false) }
    // Handed to the Barang import along with showPreview. The preview opens only when this holds a
    // summary and showPreview is true.
    val importSummary = remember { mutableStateOf<ImportSummary?>(null) }
    val showPreview = remember { mutableStateOf(false) }
    val showQuickImport = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize()) {
        val summary = importSummary.value
        // The preview takes the whole screen while open. Closing it drops the parsed summary, so a
        // new import has to parse the file again.
        if (showPreview.value && summary != null) {
            ImportPreview(summary, onClose = { showPreview.value = false; importSummary.value = null }) { groups, jenis ->
                scope.launch {
                    // A failed save shows its message and yields null, so the preview stays open
                    // with the edits intact for another try.
                    val result = try { saveImportSummary(summary, groups, jenis) } catch (e: Exception) { null.also { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Import gagal: ${e.message}") } }
                    if (result != null) {
                        // The preview is closed before the success message, since showSnackbar
                        // suspends until the message is dismissed.
                        showPreview.value = false
                        importSummary.value = null
                        toastLevel.value = ToastLevel.Success
                        snackbarHostState.showSnackbar(result)
                    }
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                CommonTopAppBar(title = "Export / Import", subtitle = "Ekspor data ke Excel atau impor dari file.", onBack = onBack)
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Import dari Excel (.xlsx)", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the Barang import is handed the preview state. The other imports
                        // get just the busy flag and the toast level.
                        CustomButton(text = "Import Barang", icon = Icons.Default.FileUpload, isLoading = isParsing.value, onClick = {
                            scope.launch { runBarangImport(snackbarHostState, isParsing, importSummary, showPreview, toastLevel) }
                        })
                        CustomButton(text = "Import Customer", icon = Icons.Default.FileUpload, enabled = !isParsing.value, onClick = {
                            scope.launch { runCustomerImport(snackbarHostState, isParsing, toastLevel) }
                        })
                        CustomButton(text = "Import Supplier", icon = Icons.Default.FileUpload, enabled = !isParsing.value, onClick = {
                            scope.launch { runSupplierImport(snackbarHostState, isParsing, toastLevel) }
                        })
                        // Opens a separate import dialog, composed over this screen.
                        CustomOutlinedButton(text = "Import Langsung", onClick = { showQuickImport.value = true })
                    }
                    Text("Kolom Barang: Kode, Nama, Jenis, Supplier, Satuan, HPP, Harga Jual, Harga Jual <tipe customer>.", style = MaterialTheme.typography.bodySmall)
                    Text("Export ke Excel", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ExportKind.entries.forEach { kind ->
                            CustomButton(text = "Export ${kind.name}", icon = Icons.Default.FileDownload, onClick = {
                                scope.launch {
                                    // The save dialog is shown off the main dispatcher. A null
                                    // file ends the click without any message.
                                    val file = withContext(Dispatchers.IO) { exportFileChooser(kind.name) } ?: return@launch
                                    try {
                                        // Returns the number of rows written, which is shown with
                                        // the file name.
                                        val n = exportMasterToExcel(kind, file)
                                        toastLevel.value = ToastLevel.Success
                                        snackbarHostState.showSnackbar("${kind.name}: $n baris diekspor ke ${file.name}")
                                    } catch (e: Exception) {
                                        toastLevel.value = ToastLevel.Danger
                                        snackbarHostState.showSnackbar("Export gagal: ${e.message}")
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
        // Drawn last in the Box, so the snackbar sits over the preview as well as over the main
        // view.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
            CustomToastSnackbar(data = it, level = toastLevel.value)
        }
    }
    if (showQuickImport.value) ExcelImportDialog(onDismiss = { showQuickImport.value = false })
}

/** The parsed workbook before it is saved: groups with their rows, and the jenis, supplier and customer-type plans. */
@Composable
private fun ImportPreview(summary: ImportSummary, onClose: () -> Unit, onSave: (List<ImportGroup>, List<JenisPreviewItem>) -> Unit) {
    // Editable copies of the parsed groups and jenis plan. Removals, renames, merges and row edits
    // replace these lists, and Simpan Import passes them rather than the original summary.
    val groupsState = remember { mutableStateOf(summary.groups) }
    val jenisItemsState = remember { mutableStateOf(summary.jenisPlan) }
    val editingRow = remember { mutableStateOf<ImportRow?>(null) }
    // Counts rows with a blank nama across all current groups. These are the rows marked as
    // skipped below.
    val unnamed = groupsState.value.sumOf { g -> g.allRows.count { it.nama.isBlank() } }
    Column(Modifier.fillMaxSize()) {
        // Row and duplicate counts come from the parsed summary and do not change with edits. The
        // barang and unnamed counts follow the edited groups.
        CommonTopAppBar(
            title = "Preview Import Barang",
            subtitle = "${summary.totalRowAsli} baris, ${groupsState.value.size} barang, ${summary.totalBarangDuplikat} duplikat, $unnamed tanpa nama",
            onBack = onClose
        ) {
            CustomButton(text = "Simpan Import", onClick = { onSave(groupsState.value, jenisItemsState.value) })
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("Jenis", style = MaterialTheme.typography.titleMedium) }
            itemsIndexed(jenisItemsState.value) { index, item -> JenisItemRow(item, index, jenisItemsState)() }
            if (summary.supplierPlan.isNotEmpty()) item { Text("Supplier", style = MaterialTheme.typography.titleMedium) }
            // Supplier and customer-type plans are shown read-only. Only the jenis rows and the
            // groups can be edited.
            itemsIndexed(summary.supplierPlan) { _, item -> SupplierPreviewRow(item) }
            if (summary.customerTypePlan.isNotEmpty()) item { Text("Tipe Customer", style = MaterialTheme.typography.titleMedium) }
            itemsIndexed(summary.customerTypePlan) { _, item -> CustomerTypePreviewRow(item) }
            item { Text("Barang", style = MaterialTheme.typography.titleMedium) }
            // Keyed by groupIndex so each card keeps its own state when an earlier group is
            // removed. The callbacks are built from the preview state and this group's position in
            // the list.
            itemsIndexed(groupsState.value, key = { _, g -> g.groupIndex }) { index, g ->
                ImportGroupCard(g, EditImportRow(editingRow), RemoveImportRow(groupsState, index), RenameImportGroup(groupsState, index), ToggleMergedGroup(groupsState, index))
            }
        }
    }
    // Composed after the list, and so over it, while a row is being edited. Saving or cancelling
    // clears editingRow, which closes the dialog.
    editingRow.value?.let { row -> EditRowDialog(row, groupsState) { editingRow.value = null } }
}

@Composable
private fun ImportGroupCard(
    g: ImportGroup,
    onEdit: (ImportRow) -> Unit,
    onRemove: (ImportRow) -> Unit,
    onRename: (ImportGroup, String) -> Unit,
    onToggleMerged: (ImportGroup) -> Unit,
) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The name field and merge switch appear only for groups with variants.
            if (g.varian.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the group's own nama first, then the parent row's namaInduk, then its
                    // nama.
                    CustomInput(g.nama ?: g.barangInduk.namaInduk ?: g.barangInduk.nama, { onRename(g, it) }, "Nama barang induk", Modifier.weight(1f))
                    Text("Gabung varian", Modifier.padding(horizontal = 8.dp))
                    Switch(g.isMerged, { onToggleMerged(g) })
                }
            }
            g.allRows.forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank kode is shown as "(kode otomatis)" and a missing harga as
                        // nothing.
                        Text("${row.kode.ifBlank { "(kode otomatis)" }}  ${row.nama}  ${row.jenis}  ${row.harga ?: ""}")
                        // The first true case wins. A row with a blank nama and an existing kode
                        // shows only the blank-name notice, and the variant label appears only in
                        // a merged group.
                        when {
                            row.nama.isBlank() -> Text("Nama kosong: baris dilewati", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            row.existingKode != null -> Text("Kode sudah ada: baris dilewati", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            !row.tipe.isNullOrBlank() && g.isMerged -> Text("Varian: ${row.tipe}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    CommonIconAction(Icons.Default.Edit, "Ubah", { onEdit(row) })
                    CommonIconAction(Icons.Default.Delete, "Hapus", { onRemove(row) })
                }
            }
        }
    }
}

@Composable
private fun EditRowDialog(row: ImportRow, groupsState: MutableState<List<ImportGroup>>, onDone: () -> Unit) {
    // Seeded once from the row. Typing changes only these fields until Simpan builds the edited
    // copy.
    val kode = remember { mutableStateOf(row.kode) }
    val nama = remember { mutableStateOf(row.nama) }
    val jenis = remember { mutableStateOf(row.jenis) }
    // On Simpan the values are trimmed, and existingKode survives only when the kode is unchanged.
    // A row with kode A01 marked as existing stays marked if A01 is kept, and loses the mark when
    // the kode is changed to A02.
    CustomDialog(
        title = "Ubah Baris",
        onConfirm = {
            // A copy in place of the row, so the list differs from the shown one and is drawn again.
            val newKode = kode.value.trim()
            val edited = row.copy(kode = newKode, nama = nama.value.trim(), jenis = jenis.value.trim(), existingKode = if (newKode == row.kode) row.existingKode else null)
            groupsState.value = groupsState.value.map { g ->
                when {
                    // Rows are matched by identity, so only the exact row object being edited is
                    // replaced, even when another group holds an equal row.
                    g.barangInduk === row -> g.copy(barangInduk = edited)
                    // The variant is replaced in a new list, and the other variants keep their
                    // values and order.
                    g.varian.any { it === row } -> g.copy(varian = g.varian.map { if (it === row) edited else it }.toMutableList())
                    else -> g
                }
            }
            onDone()
        },
        onDeny = onDone,
        confirmText = "Simpan",
        denyText = "Batal",
        buttonCount = 2,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomInput(kode.value, { kode.value = it }, "Kode")
            CustomInput(nama.value, { nama.value = it }, "Nama")
            CustomInput(jenis.value, { jenis.value = it }, "Jenis")
        }
    }
}
