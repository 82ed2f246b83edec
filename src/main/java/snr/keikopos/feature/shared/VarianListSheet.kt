/*
 * Shows the non-deleted variants of one item in a bottom sheet. When the caller supplies
 * onAddVarianBaru, it also offers a small form for typing a new variant. The form's values live in
 * a VarianBaruData held in state, and each field edit replaces it with a copy. Saving hands the
 * whole value to the caller, resets the form and folds it away. Typed prices and stock stay
 * strings inside that value until the caller reads them through its getters.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.master.MasterListRow
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator

/** A new variant typed in the variant sheet of a purchase; prices and stock are kept as typed. */
data class VarianBaruData(
    val nama: String = "",
    val nilai2: String? = null,
    val nilai3: String? = null,
    val kategori: String? = null,
    val barcode: String? = null,
    val fotoPath: String? = null,
    val addToInventory: Boolean = true,
    val hargaBeliInput: String = "",
    val hargaJualInput: String = "",
    val stokInput: String = "",
) {
    /**
     * nama is always kept, even when blank, while nilai2 and nilai3 are added only when not blank.
     * For example, nama "Merah", nilai2 "XL" and nilai3 "" give "Merah / XL".
     */
    val namaVarian: String get() = listOfNotNull(nama, nilai2?.takeIf { it.isNotBlank() }, nilai3?.takeIf { it.isNotBlank() }).joinToString(" / ")
    fun getHargaBeli(): Double? = hargaBeliInput.toDoubleOrNull()
    fun getHargaJual(): Double? = hargaJualInput.toDoubleOrNull()
    fun getStok(): Double? = stokInput.toDoubleOrNull()
}

/**
 * Variants of one item to pick from (with their stock); with [onAddVarianBaru] a new variant can be
 * typed in. expand / onVarianSelected / subtitle / kodeBarang are other callers' names.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VarianListSheet(
    show: Boolean = true,
    onDismiss: () -> Unit,
    varianList: List<BarangVarianEntity>,
    onVarianSelect: ((BarangVarianEntity) -> Unit)? = null,
    onAddVarianBaru: ((VarianBaruData) -> Unit)? = null,
    barangName: String = "",
    expand: Boolean = true,
    onVarianSelected: ((BarangVarianEntity) -> Unit)? = null,
    subtitle: String? = null,
    kodeBarang: String? = null,
) {
    // Returning here drops the form state, so a half-typed variant is lost when the sheet is
    // hidden.
    if (!show || !expand) return
    val adding = remember { mutableStateOf(false) }
    val baru = remember { mutableStateOf(VarianBaruData()) }
    CommonResponsiveSheet(true, onDismiss, rememberModalBottomSheetState(true)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Pilih Varian", style = MaterialTheme.typography.titleMedium)
            Text(subtitle ?: kodeBarang ?: barangName, style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                // Soft-deleted variants are filtered out here rather than by the caller.
                items(varianList.filter { it.isDeleted == 0 }) { v ->
                    val nama = listOfNotNull(v.nilai1, v.nilai2, v.nilai3).joinToString(" / ").ifEmpty { v.barcode ?: v.id }
                    // Stock is always shown, and the price is appended only when the variant has
                    // one. A tap prefers onVarianSelect over onVarianSelected and leaves closing
                    // the sheet to the caller.
                    MasterListRow(nama, "Stok ${formatThousandSeparator(v.stok)}" + (v.harga?.let { " | Rp ${formatThousandSeparator(it)}" } ?: "")) {
                        (onVarianSelect ?: onVarianSelected)?.invoke(v)
                    }
                }
            }
            // Without onAddVarianBaru the sheet is pick-only and shows no add button.
            if (onAddVarianBaru != null) {
                if (adding.value) {
                    // Each field's change copies from this snapshot of the current value, so only
                    // the edited field changes.
                    val d = baru.value
                    CustomInput(value = d.nama, onValueChange = { baru.value = d.copy(nama = it) }, label = "Nama Varian", modifier = Modifier.fillMaxWidth())
                    CustomInput(value = d.nilai2 ?: "", onValueChange = { baru.value = d.copy(nilai2 = it) }, label = "Atribut 2", modifier = Modifier.fillMaxWidth())
                    CustomInput(value = d.nilai3 ?: "", onValueChange = { baru.value = d.copy(nilai3 = it) }, label = "Atribut 3", modifier = Modifier.fillMaxWidth())
                    CustomInput(value = d.barcode ?: "", onValueChange = { baru.value = d.copy(barcode = it) }, label = "Barcode", modifier = Modifier.fillMaxWidth())
                    CustomInput(value = d.hargaBeliInput, onValueChange = { baru.value = d.copy(hargaBeliInput = it) }, label = "Harga Beli", modifier = Modifier.fillMaxWidth())
                    CustomInput(value = d.hargaJualInput, onValueChange = { baru.value = d.copy(hargaJualInput = it) }, label = "Harga Jual", modifier = Modifier.fillMaxWidth())
                    // kategori and fotoPath have no field here and stay null in the value handed
                    // on.
                    CustomInput(value = d.stokInput, onValueChange = { baru.value = d.copy(stokInput = it) }, label = "Stok", modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Starts ticked, since addToInventory defaults to true.
                        Checkbox(d.addToInventory, { baru.value = d.copy(addToInventory = it) }); Text("Masukkan ke inventaris")
                    }
                    // Enabled only once nama is not blank. The value is handed on before the form
                    // resets, and the sheet itself stays open.
                    CustomButton(text = "Simpan Varian", enabled = d.nama.isNotBlank(), onClick = {
                        onAddVarianBaru(baru.value); baru.value = VarianBaruData(); adding.value = false
                    })
                } else CustomButton(text = "Tambah Varian Baru", onClick = { adding.value = true })
            }
        }
    }
}
