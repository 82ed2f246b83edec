/*
 * Renders one unit row of a lazy list as a full-width card tinted with the theme's surface colour.
 * An instance holds the unit list together with the shared form fields, the edit id, the form
 * visibility flag and the delete-confirm id. Each call takes the unit at the given index and hands
 * it, with all those states, to BarangUnitCardContent.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.BarangUnitEntity

class BarangUnitSheetItem(
    private val items: List<BarangUnitEntity>,
    private val editId: androidx.compose.runtime.MutableState<String?>,
    private val formBarcode: androidx.compose.runtime.MutableState<String>,
    private val formNama: androidx.compose.runtime.MutableState<String>,
    private val formStok: androidx.compose.runtime.MutableState<String>,
    private val formHarga: androidx.compose.runtime.MutableState<String>,
    private val formKodeProduksi: androidx.compose.runtime.MutableState<String>,
    private val formLokasi: androidx.compose.runtime.MutableState<String>,
    private val showForm: androidx.compose.runtime.MutableState<Boolean>,
    private val showDeleteConfirmId: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val unit = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            // The states are passed as MutableState objects rather than their values, so any write
            // made inside the card changes the same state the caller holds.
            BarangUnitCardContent(
                unit = unit,
                editId = editId,
                formBarcode = formBarcode,
                formNama = formNama,
                formStok = formStok,
                formHarga = formHarga,
                formKodeProduksi = formKodeProduksi,
                formLokasi = formLokasi,
                showForm = showForm,
                showDeleteConfirmId = showDeleteConfirmId
            )
        }
    }
}
