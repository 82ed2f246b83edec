/*
 * Renders the panel for editing an item's master data from the purchase screen. The caller owns
 * the five text states and passes them in, so this composable only binds the fields to them. On
 * save it converts the two price texts to numbers and hands everything to saveEditBarang; cancel
 * goes to closeEditBarang. The item itself is read only for its kode.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.BarangModel

// ─── Panel Edit Barang ───────────────────────────────────────────────

@Composable
private fun ColumnScope.EditBarangContent(
    b: BarangModel,
    editNamaState: MutableState<String>,
    editSatuanState: MutableState<String>,
    editJenisState: MutableState<String>,
    editHppState: MutableState<String>,
    editHargaState: MutableState<String>,
    viewModel: PembelianViewModel
) {
    // fillMaxWidth makes the panel span the caller's column, and the fields are stacked 8 dp apart
    // inside 16 dp padding.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Edit Master Barang", style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold)
        // Kode is shown but has no input, so it is never edited here.
        Text("Kode: ${b.kode}", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline)

        // Each field writes straight into a state owned by the caller, so the edited values
        // outlive this composable.
        CustomInput(editNamaState.value, { editNamaState.value = it }, "Nama",
            modifier = Modifier.fillMaxWidth(),
            accessibilityLabel = "Nama barang master")
        // Satuan is free text and is not checked against the item's unit list before saving.
        CustomInput(editSatuanState.value, { editSatuanState.value = it }, "Satuan",
            modifier = Modifier.fillMaxWidth(),
            accessibilityLabel = "Satuan barang master")
        CustomInput(editJenisState.value, { editJenisState.value = it }, "Jenis",
            modifier = Modifier.fillMaxWidth(),
            accessibilityLabel = "Jenis atau kategori barang")
        // The number keyboard does not filter what is typed or pasted, so any text can still reach
        // this state; conversion happens only on save.
        CustomInput(editHppState.value, { editHppState.value = it }, "HPP",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            accessibilityLabel = "Harga Pokok Penjualan")
        // Harga Jual goes to saveEditBarang as parsed, and nothing here compares it with HPP.
        CustomInput(editHargaState.value, { editHargaState.value = it }, "Harga Jual",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            accessibilityLabel = "Harga jual barang")

        // Both buttons take weight 1f, so they split the row evenly.
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Cancel only calls closeEditBarang. The typed values stay in the caller's states
            // until the caller resets them.
            CustomOutlinedButton("BATAL",
                onClick = { viewModel.closeEditBarang() },
                modifier = Modifier.weight(1f),
                accessibilityLabel = "Batal edit barang master")
            // Blank or unparseable price text is saved as 0.0, so "12,5" or an empty field becomes
            // 0.0 rather than blocking the save. A blank Jenis is sent as null, not an empty
            // string. Saving is enabled only while Nama is not blank.
            CustomButton("SIMPAN",
                onClick = {
                    viewModel.saveEditBarang(editNamaState.value, editSatuanState.value,
                        hpp = ((editHppState.value).toDoubleOrNull() ?: 0.0).toDouble(),
                        harga = ((editHargaState.value).toDoubleOrNull() ?: 0.0).toDouble(),
                        jenis = editJenisState.value.ifBlank { null })
                },
                modifier = Modifier.weight(1f),
                isEnabled = editNamaState.value.isNotBlank(),
                accessibilityLabel = "Simpan perubahan barang master")
        }
    }
}
