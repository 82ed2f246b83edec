/*
 * Collects a prescription in a Compose form, stores it through the database DAOs, then hands the
 * saved lines back to the caller. ResepForm keeps the patient, the doctor, an editable list of
 * item rows and a label-print toggle in remembered state. On Simpan it launches a coroutine that
 * checks the patient name, calls saveResep, may print labels for the new prescription number, and
 * then calls onSave. saveResep writes one head row and one detail row per usable line, taking the
 * name and unit from the item master when it has them.
 */
package snr.keikopos.feature.transaksi.resep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ResepDetailEntity
import snr.keikopos.db.entities.ResepHeadEntity
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.printerManager
import snr.keikopos.data.AppSettingService
import snr.keikopos.util.DateTimeUtils

/** One prescribed line chosen for the sale: the item, the quantity served and how to take it. */
data class ResepDetailSelected(
    val noResep: String,
    val kodeBarang: String,
    val namaBarang: String?,
    val qty: Double,
    val satuan: String?,
    val aturanPakai: String = "",
    val bobotType: String? = null,
)

/** Saves the prescription (head and lines, read again for the labels) and returns its lines; none is saved without a line. */
suspend fun saveResep(pasien: String, dokter: String, items: List<ResepItemUi>): List<ResepDetailSelected> {
    val db = DatabaseHelper.database
    /**
     * The number is the prefix plus the current time in milliseconds. The same value fills both
     * key fields of the head and goes on every detail row.
     */
    val noResep = "RS" + System.currentTimeMillis()
    /**
     * Rows without a code, or with a quantity of zero or less, are dropped. For example, rows (A,
     * 2), ("", 5) and (B, 0) leave only A.
     */
    val lines = items.filter { it.kodeBarang.isNotBlank() && it.qty > 0 }
    /**
     * Returning before the head upsert means nothing is written when no usable line remains. The
     * form reads that empty result as no items.
     */
    if (lines.isEmpty()) return emptyList()
    db.resepHeadDao().upsert(ResepHeadEntity(noResep, noResep, DateTimeUtils.getCurrentDateTimeString(), pasien, dokter))
    return lines.map { item ->
        val barang = db.barangDao().selectByKode(item.kodeBarang)
        // Each detail row gets a random UUID as its key, and blank directions are stored as null.
        db.resepDetailDao().upsert(ResepDetailEntity(UUID.randomUUID().toString(), noResep, item.kodeBarang,
            barang?.nama ?: item.namaBarang, item.qty, item.satuan ?: barang?.satuan, keteranganMinum = item.aturanPakai.ifBlank { null }))
        // The returned line keeps the directions as typed, blank included, while the stored row
        // holds null for blank.
        ResepDetailSelected(noResep, item.kodeBarang, barang?.nama ?: item.namaBarang, item.qty, item.satuan ?: barang?.satuan, item.aturanPakai)
    }
}

/** Prescription entry (F8): patient, doctor and the prescribed items with their directions. */
@Composable
fun ResepForm(onDismiss: () -> Unit, onSave: (List<ResepDetailSelected>) -> Unit, snackbarHostState: SnackbarHostState) {
    // The scope belongs to the composition, so a save still running when the form leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    var pasien by remember { mutableStateOf("") }
    var dokter by remember { mutableStateOf("") }
    var printLabels by remember { mutableStateOf(true) }
    // The list starts with one empty row.
    val items = remember { mutableStateListOf(ResepItemUi()) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Resep", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(pasien, { pasien = it }, label = { Text("Nama Pasien") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(dokter, { dokter = it }, label = { Text("Dokter") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Each edit replaces the row at its index with a copy, which is what makes the snapshot
        // list recompose.
        items.forEachIndexed { i, item ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(item.kodeBarang, { items[i] = item.copy(kodeBarang = it) }, label = { Text("Kode Obat") }, singleLine = true, modifier = Modifier.weight(1f))
                // A quantity of zero shows as an empty field, so a cleared field and a zero look
                // the same.
                OutlinedTextField(if (item.qty == 0.0) "" else item.qty.toString(), { items[i] = item.copy(qty = it.toDoubleLocale()) }, label = { Text("Jml") }, singleLine = true, modifier = Modifier.weight(0.5f))
                OutlinedTextField(item.aturanPakai, { items[i] = item.copy(aturanPakai = it) }, label = { Text("Aturan Pakai") }, singleLine = true, modifier = Modifier.weight(1f))
                // Removal is ignored while only one row remains, so the list never becomes empty.
                IconButton(onClick = { if (items.size > 1) items.removeAt(i) }) { Icon(Icons.Default.Delete, "Hapus") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // New rows are numbered one past the current row count.
            OutlinedButton(onClick = { items.add(ResepItemUi(idx = items.size + 1)) }) { Text("Tambah Obat") }
            OutlinedButton(onClick = { printLabels = !printLabels }) { Text(if (printLabels) "Cetak Etiket: Ya" else "Cetak Etiket: Tidak") }
            OutlinedButton(onClick = onDismiss) { Text("Batal") }
            Button(onClick = {
                scope.launch {
                    // The patient check runs before anything is written.
                    if (pasien.isBlank()) { snackbarHostState.showSnackbar("Nama pasien wajib diisi"); return@launch }
                    val details = saveResep(pasien, dokter, items.toList())
                    // An empty result means saveResep wrote nothing, so the form stays open.
                    if (details.isEmpty()) { snackbarHostState.showSnackbar("Belum ada obat"); return@launch }
                    val printer = AppSettingService().printerName
                    // Labels print only when the toggle is on and a printer name is set that is
                    // not "none" in any letter case. All lines share one prescription number, so
                    // the first line's number stands for the whole prescription.
                    if (printLabels && printer.isNotBlank() && !printer.equals("none", true)) {
                        // Any printing exception is swallowed, so onSave still runs after a failed
                        // print.
                        try { printerManager.printReceipt(printer, EtiketPrinter.generateAllEtiket(details.first().noResep)) } catch (_: Exception) { }
                    }
                    // onSave is reached only after a non-empty save and after any printing.
                    onSave(details)
                }
            }) { Text("Simpan") }
        }
    }
}
