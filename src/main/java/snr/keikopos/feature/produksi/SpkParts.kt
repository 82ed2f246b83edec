package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** A product planned in the SPK form; [kodeBom] blank takes the product's own BOM. */
data class PlannedProduct(val kode: String = "", val qty: String = "", val varianId: String? = null, val kodeBom: String = "")

/** After the list reloads, the product code takes the focus back (only with a hardware keyboard). */
internal suspend fun restoreFocusAfterSave(focus: FocusRequester) {
    delay(150)
    if (AppState.isHardwareKeyboardAvailable) runCatching { focus.requestFocus() }
}

/** Material use of an SPK: the list and the removal the material editor calls. */
object BahanBakuUseCase {
    suspend fun deleteProductionMaterialUse(m: ProductionMaterialUseEntity) = removeMaterialUse(m.id, mutableStateOf(emptyList()))

    suspend fun getProductionMaterialUse(noSpk: String) = DatabaseHelper.database.productionMaterialUseDao().selectByNoSpk(noSpk)
}

/** The overhead rows of one SPK being edited: name and cost per row, add a row, save them all. */
@Composable
internal fun OverheadAddForm(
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
    Column(Modifier.padding(start = 22.dp, top = 4.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Biaya Overhead: ${item.noSpk}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        overheadItems.value.forEachIndexed { idx, ovh ->
            key(ovh.id) {
                val focusReq = remember { FocusRequester() }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    CustomInput(ovh.nama, OverheadNameUpdate(overheadItems, idx, ovh), "Nama Biaya", Modifier.weight(1f).focusRequester(focusReq))
                    CustomInput(ovh.biaya, OverheadAmountUpdate(overheadItems, idx, ovh), "Biaya", Modifier.weight(1f))
                }
                overheadFocusEffect(ovh, focusReq, lastAddedOverhead)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            CustomButton("Tambah", AddOverheadAction(overheadItems, lastAddedOverhead), icon = Icons.Default.Add)
            CustomButton("Simpan", SaveOverheadCostsAction(scope, overheadDao, spkRepo, loadData, snackbarHostState,
                overheadItems, editOverheadItem, showAddOverhead, toastLevel), icon = Icons.Default.Save)
        }
    }
}
