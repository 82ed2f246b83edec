/*
 * Lets the user list, add, edit and delete the serial units of one item inside a responsive sheet.
 * Every form value is a separate MutableState owned here and shared with each row, so editing a
 * row fills the same form that the add button clears. Saving goes through saveUnit, which
 * validates and upserts, and every change ends with reload. Deletion takes two steps: a row sets
 * showDeleteConfirmId, and the dialog at the bottom performs the write.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.util.DateTimeUtils

/**
 * Serial units (IMEI / unit / batch) of one item: list, add and edit through one form, delete after
 * a confirmation. [textileUnits], when given, are shown instead of the stored units.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangUnitSheet(
    show: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    textileUnits: List<BarangUnitEntity>?,
) {
    // Returning before any remember call means hiding the sheet drops all of its state, so
    // reopening starts with an empty list and a closed form.
    if (!show) return
    val scope = rememberCoroutineScope()
    val units = remember { mutableStateOf(emptyList<BarangUnitEntity>()) }
    val editId = remember { mutableStateOf<String?>(null) }
    val formBarcode = remember { mutableStateOf("") }
    val formNama = remember { mutableStateOf("") }
    // Stock defaults to 1, which matches the fallback saveUnit uses when the text does not parse.
    val formStok = remember { mutableStateOf("1") }
    val formHarga = remember { mutableStateOf("") }
    val formKodeProduksi = remember { mutableStateOf("") }
    val formLokasi = remember { mutableStateOf("") }
    val showForm = remember { mutableStateOf(false) }
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }
    // When textileUnits is non-null it is shown as is, and reloading after a save or delete shows
    // that same list again rather than the database.
    val reload: suspend () -> Unit = { units.value = textileUnits ?: loadUnits(kodeBarang) }
    LaunchedEffect(kodeBarang, textileUnits) { reload() }
    val shown = units.value
    val unitLabel = UnitLabelHelper.getUnitLabel()

    CommonResponsiveSheet(show, onDismiss, rememberModalBottomSheetState(true)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${UnitLabelHelper.getListTitle()} $kodeBarang", style = MaterialTheme.typography.titleMedium)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(shown.size) { i ->
                    with(BarangUnitSheetItem(shown, editId, formBarcode, formNama, formStok, formHarga, formKodeProduksi,
                        formLokasi, showForm, showDeleteConfirmId)) { invoke(i) }
                }
            }
            // While the form is closed, the add button clears every field and editId so the next
            // save inserts a new unit.
            if (showForm.value) {
                // A scan label of the form 'Scan X' becomes 'X / Barcode'.
                SupplierField("${UnitLabelHelper.getScanLabel().removePrefix("Scan ")} / Barcode", formBarcode.value) { formBarcode.value = it }
                SupplierField("Nama", formNama.value) { formNama.value = it }
                // The filter keeps only digits and dots, so input such as 1.5.2 still gets
                // through. saveUnit then fails to parse it and stores a stock of 1.0, or no price
                // in the Harga Jual field.
                SupplierField("Stok", formStok.value) { formStok.value = it.filter { c -> c.isDigit() || c == '.' } }
                SupplierField("Harga Jual", formHarga.value) { formHarga.value = it.filter { c -> c.isDigit() || c == '.' } }
                // When this field is hidden its state is still saved as loaded, so an edited unit
                // keeps its kode produksi.
                if (UnitLabelHelper.showKodeProduksi()) SupplierField("Kode Produksi", formKodeProduksi.value) { formKodeProduksi.value = it }
                SupplierField("Lokasi", formLokasi.value) { formLokasi.value = it }
                CustomButton(text = "Simpan $unitLabel", onClick = {
                    scope.launch {
                        val r = saveUnit(kodeBarang, editId.value, formBarcode.value, formNama.value, formStok.value,
                            formHarga.value, formKodeProduksi.value, formLokasi.value)
                        // Only a successful save closes the form and leaves edit mode; the message
                        // is shown either way.
                        if (r.ok) { showForm.value = false; editId.value = null; reload() }
                        snackbarHostState.showSnackbar(r.message)
                    }
                })
            } else CustomButton(text = "Tambah $unitLabel", onClick = {
                editId.value = null; formBarcode.value = ""; formNama.value = ""; formStok.value = "1"; formHarga.value = ""
                formKodeProduksi.value = ""; formLokasi.value = ""; showForm.value = true
            })
        }
    }
    // Confirm flags the unit through setDeleted(id, 1), closes the dialog and reloads; deny only
    // closes it.
    showDeleteConfirmId.value?.let { id ->
        CustomDialog(title = "Hapus $unitLabel", message = "Yakin hapus data ini?", onConfirm = {
            scope.launch { DatabaseHelper.database.barangUnitDao().setDeleted(id, 1); showDeleteConfirmId.value = null; reload() }
        }, onDeny = { showDeleteConfirmId.value = null }, buttonCount = 2)
    }
}

/**
 * Reads every unit and filters in memory down to this item's rows that are not flagged deleted.
 */
internal suspend fun loadUnits(kodeBarang: String): List<BarangUnitEntity> =
    DatabaseHelper.database.barangUnitDao().selectAllList().filter { it.kodeBarang == kodeBarang && it.isDeleted == 0 }

/** Adds a unit ([editId] null) or changes one; a barcode may belong to one unit only. */
internal suspend fun saveUnit(
    kodeBarang: String, editId: String?, barcode: String, nama: String, stok: String, harga: String, kodeProduksi: String, lokasi: String,
): Outcome {
    if (barcode.isBlank()) return warn("Kode unit tidak boleh kosong")
    val dao = DatabaseHelper.database.barangUnitDao()
    // The barcode lookup is not limited to kodeBarang, so a barcode must be unique across all
    // items. The unit being edited may keep its own barcode because its id equals editId.
    val same = dao.selectByBarcode(barcode)
    if (same != null && same.id != editId) return warn("Kode $barcode sudah digunakan")
    // If editId names no stored row, old is null and a new unit with a fresh UUID is created
    // instead.
    val old = editId?.let { dao.selectById(it) }
    val now = System.currentTimeMillis()
    // Creation stamps are set only for a new unit. On both paths the copy then overwrites the
    // editable fields, stores blank text as null, and resets isSynced to 0.
    dao.upsert((old ?: BarangUnitEntity(UUID.randomUUID().toString(), kodeBarang, createdAt = DateTimeUtils.getCurrentDateTimeString(), createdAtUnix = now))
        .copy(barcode = barcode, nama = nama.ifBlank { null }, stok = stok.toDoubleOrNull() ?: 1.0, hargaJual = harga.toDoubleOrNull(),
            kodeProduksi = kodeProduksi.ifBlank { null }, lokasi = lokasi.ifBlank { null }, updatedAt = now, isSynced = 0))
    return done("Data unit disimpan")
}
