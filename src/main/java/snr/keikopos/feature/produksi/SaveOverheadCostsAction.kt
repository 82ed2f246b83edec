/*
 * Wraps saveOverheadCosts as a function object that takes no arguments, so it can be passed
 * wherever a plain () -> Unit callback is expected. It keeps the same collaborators and state that
 * the function needs and starts one save for each call.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

class SaveOverheadCostsAction(
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showAddOverhead: MutableState<Boolean>,
    private val toastLevel: MutableState<ToastLevel>
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine in scope and returns at once, without waiting for
        // any earlier save to finish.
        scope.launch {
            saveOverheadCosts(
                overheadDao, spkRepo, loadData, snackbarHostState,
                overheadItems, editOverheadItem, showAddOverhead, toastLevel
            )
        }
    }
}
