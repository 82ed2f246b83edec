/*
 * Renders one serial unit as a row and hands its edit and delete actions back to the owning sheet
 * through the MutableState holders it receives. Edit copies the unit's fields into those holders
 * and opens the shared form. Delete only records the unit's id, leaving the confirmation and the
 * actual deletion to whoever observes showDeleteConfirmId.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

/** One unit: its code, name, stock, price and status, with edit (fills the shared form) and delete. */
@Composable
fun BarangUnitCardContent(
    unit: BarangUnitEntity,
    editId: MutableState<String?>,
    formBarcode: MutableState<String>,
    formNama: MutableState<String>,
    formStok: MutableState<String>,
    formHarga: MutableState<String>,
    formKodeProduksi: MutableState<String>,
    formLokasi: MutableState<String>,
    showForm: MutableState<Boolean>,
    showDeleteConfirmId: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(unit.barcode ?: "-", fontWeight = FontWeight.Bold)
            // A missing name prints as empty text and a missing selling price prints as 0.
            Text("${unit.nama ?: ""} | Stok ${formatThousandSeparator(unit.stok)} | Rp ${formatThousandSeparator(unit.hargaJual ?: 0.0)}",
                style = MaterialTheme.typography.bodySmall)
            Text("${unit.status} ${unit.lokasi ?: ""} ${unit.kodeProduksi ?: ""}", style = MaterialTheme.typography.bodySmall)
        }
        // Every form field is overwritten, so nothing from a previous edit is left behind. Nulls
        // become empty strings, and stok goes through toString, so a stock of 2 shows as 2.0.
        // Setting editId makes the next save update this unit instead of adding one.
        CustomIconButton(icon = Icons.Default.Edit, contentDescription = "Edit", onClick = {
            editId.value = unit.id; formBarcode.value = unit.barcode ?: ""; formNama.value = unit.nama ?: ""
            formStok.value = unit.stok.toString(); formHarga.value = unit.hargaJual?.toString() ?: ""
            formKodeProduksi.value = unit.kodeProduksi ?: ""; formLokasi.value = unit.lokasi ?: ""; showForm.value = true
        })
        CustomIconButton(icon = Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error,
            onClick = { showDeleteConfirmId.value = unit.id })
    }
}
