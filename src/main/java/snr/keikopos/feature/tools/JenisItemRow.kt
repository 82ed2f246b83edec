/*
 * Draws one editable row of a preview list: an input for the item's code, its name, and a badge
 * marking it new or existing. Edits are written back by replacing the whole list in the shared
 * state, with only the entry at index changed.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomInput

/**
 * index must be this item's position in jenisItemsState, because each edit overwrites that slot.
 */
class JenisItemRow(
    private val item: JenisPreviewItem,
    private val index: Int,
    private val jenisItemsState: MutableState<List<JenisPreviewItem>>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Builds a copy of the list with an updated entry instead of changing it in place, so
            // assigning the new list to the state notifies its readers; the field shows item.kode
            // as it was when this row was built.
            CustomInput(
                value = item.kode,
                onValueChange = { newKode ->
                    val list = jenisItemsState.value.toMutableList()
                    list[index] = list[index].copy(kode = newKode)
                    jenisItemsState.value = list
                },
                label = "Kode",
                modifier = Modifier.weight(1f),
                contentDescription = "Ubah kode jenis barang"
            )

            // The name gets twice the width share of the code input, a weight of 2 against 1.
            Text(
                item.nama,
                modifier = Modifier.weight(2f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )

            // isNew picks a primary-coloured BARU badge; otherwise a secondary-coloured ADA badge
            // is shown.
            if (item.isNew) {
                BadgeBox(
                    text = "BARU",
                    backgroundColor = MaterialTheme.colorScheme.primary,
                    textSize = 9.sp
                )
            } else {
                BadgeBox(
                    text = "ADA",
                    backgroundColor = MaterialTheme.colorScheme.secondary,
                    textSize = 9.sp
                )
            }
        }
    }
}
