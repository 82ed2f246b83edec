/*
 * Loads one production order's overhead cost rows by noSpk through the given DAO in a coroutine.
 * It turns each row into an OverheadItem for the editable overhead form, then toggles that form
 * and closes the material form.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.formatInputNumber

class OpenAddOverheadAction(
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val item: ProductionOrderEntity,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showAddOverhead: MutableState<Boolean>,
    private val showAddBahan: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
        // Each row becomes exactly one OverheadItem with the same id, and an order with no rows
        // gives an empty list.
        val overheads = overheadDao.selectByNoSpk(item.noSpk)
        // biaya goes back into an input field, so it holds the plain number that saveOverheadCosts
        // parses again.
        overheadItems.value = overheads.map { ol ->
            OverheadItem(
                id = ol.id,
                nama = ol.namaBiaya,
                biaya = formatInputNumber(ol.jumlah),
                kodeAkunBayar = ol.kodeAkunBayar
            )
        }
        editOverheadItem.value = item
        // Toggle the overhead form and close the material form
        showAddOverhead.value = !showAddOverhead.value
        showAddBahan.value = false
    }
    }

}
