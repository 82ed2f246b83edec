/*
 * Checks the quantity, item code and unit choice in the add-material form, then passes the parsed
 * quantity and all the form states to addSpkMaterial in a coroutine on the given scope. The class
 * is a () -> Unit, so it can be used directly as a button callback. It keeps no state of its own
 * and reads each input from the shared MutableState holders at the moment it is invoked.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

/** Handler tombol "Tambah" untuk menambah bahan; meminta pilihan satuan dulu bila barang punya satuan tapi belum dipilih. */
internal class AddMaterialAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val addMatQtyState: MutableState<String>,
    private val addMatKodeState: MutableState<String>,
    private val addMatUnitListState: MutableState<List<snr.keikopos.db.entities.BarangUnitEntity>>,
    private val addMatSelectedUnitState: MutableState<snr.keikopos.db.entities.BarangUnitEntity?>,
    private val showMatUnitSheetState: MutableState<Boolean>,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val focusQty: FocusRequester,
    private val addMatNoBatchState: MutableState<String>,
    private val editMaterialItemState: MutableState<ProductionOrderEntity?>,
    private val addMatVarianIdState: MutableState<String?>,
    private val materialItemsState: MutableState<List<ProductionMaterialUseEntity>>,
    private val addMatVarianLabelState: MutableState<String>,
    private val addMatNamaBarangState: MutableState<String>,
    private val addMatSatuanBarangState: MutableState<String>,
    private val toastLevelState: MutableState<snr.keikopos.global.ToastLevel>,
) : () -> Unit {
    override fun invoke() {
        // A quantity that does not parse as a Double, such as "1,5" or an empty field, makes the
        // tap do nothing; "2.5" goes through as 2.5.
        val qty = readAddMatQty(addMatQtyState).toDoubleOrNull() ?: return
        // A blank item code also ends the tap silently, with no message shown.
        if (readAddMatKode(addMatKodeState).isBlank()) return
        // When the item has units but none is chosen, the unit sheet is opened and nothing is
        // added yet. With an empty unit list, a null selection is allowed.
        if (readAddMatUnitList(addMatUnitListState).isNotEmpty() && readAddMatSelectedUnit(addMatSelectedUnitState) == null) {
            writeShowMatUnitSheet(showMatUnitSheetState, true)
            return
        }
        // The quantity is parsed before the launch, so the coroutine gets the value read at tap
        // time even if the field changes afterwards.
        scope.launch {
            addSpkMaterial(
                qty,
                snackbarHostState,
                focusQty,
                addMatNoBatchState,
                editMaterialItemState,
                addMatKodeState,
                addMatVarianIdState,
                addMatSelectedUnitState,
                materialItemsState,
                addMatQtyState,
                addMatVarianLabelState,
                addMatNamaBarangState,
                addMatSatuanBarangState,
                toastLevelState
            )
        }
    }
}
