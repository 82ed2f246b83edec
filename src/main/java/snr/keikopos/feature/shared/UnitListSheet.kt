/*
 * A bottom sheet listing the serial units of one item. In single mode, a tap on a row hands that
 * unit straight to onUnitSelected. In multi mode, taps and checkboxes toggle membership in a local
 * picked list, and a button hands a copy of that list to onUnitsSelected.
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.master.MasterListRow
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.formatThousandSeparator

/**
 * Serial units of one item to pick from: one by a tap, or several with [multiSelect] and
 * [onUnitsSelected]. A unit without its own price shows [hargaBeli]. expand is another caller's name for show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnitListSheet(
    show: Boolean = true,
    onDismiss: () -> Unit,
    unitList: List<BarangUnitEntity>,
    onUnitSelected: (BarangUnitEntity) -> Unit,
    onUnitsSelected: ((List<BarangUnitEntity>) -> Unit)? = null,
    multiSelect: Boolean = false,
    subtitle: String = "",
    hargaBeli: Double = 0.0,
    expand: Boolean = true,
) {
    // Nothing is composed when either flag is false. The picked list is then forgotten, so
    // reopening the sheet starts with no units ticked.
    if (!show || !expand) return
    val picked = remember { mutableStateListOf<BarangUnitEntity>() }
    // Multi mode needs both the flag and the list callback. With multiSelect set but no
    // onUnitsSelected, the sheet behaves as single-pick.
    val multi = multiSelect && onUnitsSelected != null
    CommonResponsiveSheet(true, onDismiss, rememberModalBottomSheetState(true)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Pilih ${UnitLabelHelper.getUnitLabel()}", style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                items(unitList) { u ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox and a tap on the row toggle the same list, so either way a
                        // unit is added once and removed once. Membership is checked by equality.
                        if (multi) Checkbox(u in picked, { if (it) picked.add(u) else picked.remove(u) })
                        Column(Modifier.weight(1f)) {
                            // The price uses the unit's own hargaJual and falls back to hargaBeli
                            // only when that is null. A unit without a barcode is titled by its
                            // id.
                            MasterListRow(u.barcode ?: u.id, "${u.nama ?: ""} | ${u.status} | Rp ${formatThousandSeparator(u.hargaJual ?: hargaBeli)}") {
                                if (multi) { if (u in picked) picked.remove(u) else picked.add(u) } else onUnitSelected(u)
                            }
                        }
                    }
                }
            }
            // Disabled while nothing is ticked. The picked list is not cleared after it is handed
            // on, and the sheet stays open until the caller hides it.
            if (multi) CustomButton(text = "Pilih (${picked.size})", enabled = picked.isNotEmpty(), onClick = { onUnitsSelected?.invoke(picked.toList()) })
        }
    }
}
