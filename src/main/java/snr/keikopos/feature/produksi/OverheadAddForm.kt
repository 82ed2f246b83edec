/*
 * Shows the overhead rows of one production order as editable inputs and wires up the add and save
 * buttons. Every edit replaces the whole overheadItems list with a copy that holds the changed
 * row. Each row's FocusRequester is remembered per item id. lastAddedOverhead is shared by the add
 * action and the per-row focus effect. Saving passes the screen's state to SaveOverheadCostsAction
 * together with the DAO, repository and loadData.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** The overhead editor of one SPK: a row per cost (name, amount, paying account), add and save. */
@Composable
internal fun AnimatedVisibilityScope.OverheadAddForm(
    item: ProductionOrderEntity,
    overheadItems: MutableState<List<OverheadItem>>,
    lastAddedOverhead: MutableState<String>,
    scope: CoroutineScope,
    overheadDao: ProductionOverheadCostDao,
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    editOverheadItem: MutableState<ProductionOrderEntity?>,
    showAddOverhead: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>,
) {
    // The start padding indents the editor under the order it belongs to.
    Column(Modifier.padding(start = 22.dp, top = 4.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Biaya Overhead: ${item.noSpk}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // Rows are updated by position: each handler swaps index idx for a copy of the ovh
        // captured in this composition.
        overheadItems.value.forEachIndexed { idx, ovh ->
            val focus = remember(ovh.id) { FocusRequester() }
            overheadFocusEffect(ovh, focus, lastAddedOverhead)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                CustomInput(value = ovh.nama, onValueChange = OverheadNameUpdate(overheadItems, idx, ovh), label = "Nama biaya",
                    modifier = Modifier.weight(2f).focusRequester(focus), singleLine = true)
                CustomInput(value = ovh.biaya, onValueChange = OverheadAmountUpdate(overheadItems, idx, ovh), label = "Nominal",
                    modifier = Modifier.weight(1f), singleLine = true)
                // A new list is built rather than changing the old one in place, because the state
                // only reports a change when a new value is assigned. createOverheadJournal
                // credits a blank kodeAkunBayar to the KAS account.
                CustomInput(value = ovh.kodeAkunBayar, label = "Akun bayar", modifier = Modifier.weight(1f), singleLine = true,
                    onValueChange = { v -> overheadItems.value = overheadItems.value.toMutableList().also { it[idx] = ovh.copy(kodeAkunBayar = v) } })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Tambah gets the same lastAddedOverhead state that overheadFocusEffect reads for
            // every row.
            CustomButton("Tambah", AddOverheadAction(overheadItems, lastAddedOverhead), icon = Icons.Default.Add)
            // Receives the visibility flags showAddOverhead and editOverheadItem, so the save
            // action itself can close the editor.
            CustomButton("Simpan", SaveOverheadCostsAction(scope, overheadDao, spkRepo, loadData, snackbarHostState,
                overheadItems, editOverheadItem, showAddOverhead, toastLevel), icon = Icons.Default.Save)
        }
    }
}
