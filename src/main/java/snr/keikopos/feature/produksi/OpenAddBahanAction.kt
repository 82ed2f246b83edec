/*
 * Loads one production order's material-use rows by noSpk in a coroutine on the given scope, then
 * publishes them to the shared list state and resets the add-material form fields. Every state
 * write happens after the query returns, and the call ends by toggling the material form and
 * closing the overhead form.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

class OpenAddBahanAction(
    private val scope: CoroutineScope,
    private val item: ProductionOrderEntity,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    private val editMaterialItem: MutableState<ProductionOrderEntity?>,
    private val addMatKode: MutableState<String>,
    private val addMatQty: MutableState<String>,
    private val addMatNoBatch: MutableState<String>,
    private val addMatVarianId: MutableState<String?>,
    private val addMatVarianLabel: MutableState<String>,
    private val addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    private val addMatHasBatchStock: MutableState<Boolean>,
    private val showAddBahan: MutableState<Boolean>,
    private val showAddOverhead: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
        // This query runs before any state is changed, so the list and the form keep their old
        // values until it finishes.
        val existingMats = DatabaseHelper.database.productionMaterialUseDao().selectByNoSpk(item.noSpk)
        materialItems.value = existingMats.toMutableList()
        editMaterialItem.value = item
        // Every input is cleared to blank or null on each call, even when the toggle below closes
        // the form.
        addMatKode.value = ""
        addMatQty.value = ""
        addMatNoBatch.value = ""
        addMatVarianId.value = null
        addMatVarianLabel.value = ""
        addMatSelectedUnit.value = null
        addMatHasBatchStock.value = false
        // Toggle the material form and close the overhead form
        showAddBahan.value = !showAddBahan.value
        showAddOverhead.value = false
    }
    }

}
