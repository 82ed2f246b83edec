/*
 * Backs the supplier down-payment screen. It supplies a click object that opens a row in the form,
 * the row card, and suspend functions that load, check-and-save and mark records deleted through
 * the DAO. The screen owns the MutableStates and passes the same ones to both the click object and
 * the card, so either can raise the form or the delete confirmation.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

/** A click on a row opens it in the form for editing. */
class UangMukaSupplierItemClick(
    private val item: UangMukaSupplierEntity,
    private val isEdit: MutableState<Boolean>,
    private val editItem: MutableState<UangMukaSupplierEntity?>,
    private val showFormDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Loads the row into the shared form state and switches to edit mode before opening the
     * dialog, so the form shows this record and not a new one.
     */
    override fun invoke() {
        editItem.value = item
        isEdit.value = true
        showFormDialog.value = true
    }
}

@Composable
fun UangMukaSupplierItemCard(
    item: UangMukaSupplierEntity,
    isEdit: MutableState<Boolean>,
    editItem: MutableState<UangMukaSupplierEntity?>,
    showFormDialog: MutableState<Boolean>,
    showDeleteConfirmId: MutableState<String?>,
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${item.noTrx ?: ""}  ${item.tanggal ?: ""}", style = MaterialTheme.typography.labelMedium)
            Text("${item.kodeSupplier} - ${item.namaSupplier ?: ""}", style = MaterialTheme.typography.titleSmall)
            Text("Nominal ${formatThousandSeparator(item.nominal)}   Sisa ${formatThousandSeparator(item.sisa)}   ${item.keterangan ?: ""}",
                style = MaterialTheme.typography.bodySmall)
        }
        // Deleting is not done here; the id is only stored, and the screen's confirmation dialog
        // acts on it.
        CustomIconButton(icon = Icons.Default.Delete, onClick = { showDeleteConfirmId.value = item.id }, tooltip = "Hapus")
    }
}

/**
 * Records marked deleted (isDeleted not 0) are dropped, and the rest are sorted by tanggal in
 * descending order.
 */
suspend fun loadUangMukaSupplier(): List<UangMukaSupplierEntity> =
    DatabaseHelper.database.uangMukaSupplierDao().selectAllList().filter { it.isDeleted == 0 }.sortedByDescending { it.tanggal }

/**
 * Saves a down payment; returns the reason it was refused, or null. A new one is unused (sisa =
 * nominal); an edit moves sisa by the change of nominal and may not go below what was already used.
 */
suspend fun saveUangMukaSupplier(item: UangMukaSupplierEntity): String? {
    // Checks run in order: the supplier first, then the nominal. Only the first failure is
    // reported and nothing is written.
    if (item.kodeSupplier.isBlank()) return "Pilih supplier terlebih dahulu"
    if (item.nominal <= 0.0) return "Nominal harus lebih dari 0"
    val dao = DatabaseHelper.database.uangMukaSupplierDao()
    val old = dao.selectById(item.id)
    // Example: an old record with nominal 1,000,000 and sisa 400,000 has 600,000 used. A new
    // nominal of 800,000 gives sisa 200,000, while 500,000 gives -100,000, which is refused.
    val sisa = if (old == null) item.nominal else old.sisa + item.nominal - old.nominal
    if (sisa < 0.0) return "Nominal lebih kecil dari uang muka yang sudah terpakai"
    // Every accepted save stamps updatedAt with the current time and sets isSynced to 0.
    dao.upsert(item.copy(sisa = sisa, updatedAt = System.currentTimeMillis(), isSynced = 0))
    return null
}

/**
 * A soft delete: the row stays in the table and is hidden only because the load function filters
 * it out.
 */
suspend fun deleteUangMukaSupplier(id: String) = DatabaseHelper.database.uangMukaSupplierDao().setDeleted(id, 1)
