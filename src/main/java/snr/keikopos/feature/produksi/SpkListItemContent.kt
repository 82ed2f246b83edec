/*
 * Draws one production-order row of a lazy list. It takes the order at the given index, picks an
 * accent color from the order's status, and draws a rounded, tinted card whose content is handed
 * entirely to SpkItemActions. The class keeps no state of its own. Every dialog flag, selected
 * order and material or overhead draft field is a MutableState owned by the caller and passed
 * through unchanged, so any write made through one reaches the screen that created it. Only the
 * index changes between calls, so one instance can serve every row.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.shared.repository.ProductionOrderRepository

/**
 * Parameters fall into groups: the order list and data access (overheadDao, spkRepo, loadData); a
 * selected-order state paired with a visibility flag for the start, cancel and complete dialogs;
 * and the addMat fields holding the draft of a material being added. Each is forwarded by
 * reference rather than copied, so all rows drawn by one instance read and write the same
 * selected-order and draft states.
 */
class SpkListItemContent(
    private val items: List<ProductionOrderEntity>,
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val startItemState: MutableState<ProductionOrderEntity?>,
    private val showStartDialogState: MutableState<Boolean>,
    private val cancelItemState: MutableState<ProductionOrderEntity?>,
    private val showCancelDialogState: MutableState<Boolean>,
    private val materialItemsState: MutableState<List<ProductionMaterialUseEntity>>,
    private val editMaterialItemState: MutableState<ProductionOrderEntity?>,
    private val addMatKodeState: MutableState<String>,
    private val addMatQtyState: MutableState<String>,
    private val addMatNoBatchState: MutableState<String>,
    private val addMatVarianIdState: MutableState<String?>,
    private val addMatVarianLabelState: MutableState<String>,
    private val addMatSelectedUnitState: MutableState<BarangUnitEntity?>,
    private val addMatHasBatchStockState: MutableState<Boolean>,
    private val showAddBahanState: MutableState<Boolean>,
    private val showAddOverheadState: MutableState<Boolean>,
    private val overheadItemsState: MutableState<List<OverheadItem>>,
    private val editOverheadItemState: MutableState<ProductionOrderEntity?>,
    private val completeItemState: MutableState<ProductionOrderEntity?>,
    private val showCompleteDialogState: MutableState<Boolean>,
    private val addMatVarianListState: MutableState<List<BarangVarianEntity>>,
    private val showMatVarianState: MutableState<Boolean>,
    private val addMatUnitListState: MutableState<List<BarangUnitEntity>>,
    private val showMatUnitSheetState: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val focusQty: FocusRequester,
    private val addMatNamaBarangState: MutableState<String>,
    private val addMatSatuanBarangState: MutableState<String>,
    private val toastLevelState: MutableState<ToastLevel>,
    private val addMatTambahBlockState: MutableState<() -> Unit>,
    private val lastAddedOverheadState: MutableState<String>,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, otherwise this throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Status strings must match exactly, case included. For example, "IN_PROGRESS" gives
        // tertiary, while "in_progress" or any status not listed falls to outline. The colors come
        // from MaterialTheme, so they follow the active theme.
        val statusColor = when (item.status) {
            "OPEN" -> MaterialTheme.colorScheme.primary
            "IN_PROGRESS" -> MaterialTheme.colorScheme.tertiary
            "COMPLETED" -> MaterialTheme.colorScheme.secondary
            "CANCELLED" -> MaterialTheme.colorScheme.error
            else -> MaterialTheme.colorScheme.outline
        }

        // A full-width card with 4dp vertical gaps between rows. The background is surfaceVariant
        // at 50% alpha for every status. Only the 1dp border follows the status, at 30% alpha, so
        // a CANCELLED order gets a faint error-colored edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            border = BorderStroke(1.dp, statusColor.copy(alpha = 0.3f))
        ) {
            // Each ...State property goes to the parameter of the same name without the suffix.
            // Several share the type MutableState<ProductionOrderEntity?> or
            // MutableState<Boolean>, so a swapped pair would still compile and would drive the
            // wrong dialog.
            SpkItemActions(
                item = item,
                scope = scope,
                overheadDao = overheadDao,
                statusColor = statusColor,
                startItem = startItemState,
                showStartDialog = showStartDialogState,
                cancelItem = cancelItemState,
                showCancelDialog = showCancelDialogState,
                materialItems = materialItemsState,
                editMaterialItem = editMaterialItemState,
                addMatKode = addMatKodeState,
                addMatQty = addMatQtyState,
                addMatNoBatch = addMatNoBatchState,
                addMatVarianId = addMatVarianIdState,
                addMatVarianLabel = addMatVarianLabelState,
                addMatSelectedUnit = addMatSelectedUnitState,
                addMatHasBatchStock = addMatHasBatchStockState,
                showAddBahan = showAddBahanState,
                showAddOverhead = showAddOverheadState,
                overheadItems = overheadItemsState,
                editOverheadItem = editOverheadItemState,
                completeItem = completeItemState,
                showCompleteDialog = showCompleteDialogState,
                addMatVarianList = addMatVarianListState,
                showMatVarian = showMatVarianState,
                addMatUnitList = addMatUnitListState,
                showMatUnitSheet = showMatUnitSheetState,
                snackbarHostState = snackbarHostState,
                focusQty = focusQty,
                addMatNamaBarang = addMatNamaBarangState,
                addMatSatuanBarang = addMatSatuanBarangState,
                toastLevel = toastLevelState,
                addMatTambahBlock = addMatTambahBlockState,
                lastAddedOverhead = lastAddedOverheadState,
                spkRepo = spkRepo,
                loadData = loadData
            )
        }
    }
}
