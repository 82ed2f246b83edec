/*
 * Builds an AddMaterialAction from the add-material form states and passes it to
 * writeAddMatTambahBlock with addMatTambahBlockState as the target, so the Add handler is kept in
 * a state holder.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Every parameter except addMatTambahBlockState goes through unchanged, in the same order as
 * AddMaterialAction's constructor. The action holds the same state objects, so it sees later edits
 * the UI makes to them.
 */
internal fun setupAddMaterialBlock(
    scope: kotlinx.coroutines.CoroutineScope,
    addMatQtyState: MutableState<String>,
    addMatKodeState: MutableState<String>,
    addMatUnitListState: MutableState<List<snr.keikopos.db.entities.BarangUnitEntity>>,
    addMatSelectedUnitState: MutableState<snr.keikopos.db.entities.BarangUnitEntity?>,
    showMatUnitSheetState: MutableState<Boolean>,
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    focusQty: FocusRequester,
    addMatNoBatchState: MutableState<String>,
    editMaterialItemState: MutableState<ProductionOrderEntity?>,
    addMatVarianIdState: MutableState<String?>,
    materialItemsState: MutableState<List<ProductionMaterialUseEntity>>,
    addMatVarianLabelState: MutableState<String>,
    addMatNamaBarangState: MutableState<String>,
    addMatSatuanBarangState: MutableState<String>,
    toastLevelState: MutableState<snr.keikopos.global.ToastLevel>,
    addMatTambahBlockState: MutableState<() -> Unit>
) {
    // Each call builds a new action instance. Nothing is validated here; all checks happen when
    // the action is invoked.
    writeAddMatTambahBlock(addMatTambahBlockState, AddMaterialAction(
        scope,
        addMatQtyState,
        addMatKodeState,
        addMatUnitListState,
        addMatSelectedUnitState,
        showMatUnitSheetState,
        snackbarHostState,
        focusQty,
        addMatNoBatchState,
        editMaterialItemState,
        addMatVarianIdState,
        materialItemsState,
        addMatVarianLabelState,
        addMatNamaBarangState,
        addMatSatuanBarangState,
        toastLevelState
    ))
}
