/*
 * Shows the purchase cart inside a full-size surface card and passes every cart item, unit-entry
 * value and callback on to PembelianCartListContent, so this wrapper holds no state of its own.
 * The private helpers below read and write the visibility flags of the two calculator dialogs
 * through MutableState. They also hand a calculator's HPP and quantity back as text. Each apply
 * helper sends both values through their callbacks before it hides its dialog.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.BeliDetailModel

/**
 * Optional callbacks default to null, and expandedCartIndex defaults to -1, which marks no cart
 * row as expanded. The unit input strings are held by the caller and come back through their
 * change callbacks, so the typed text only changes when the caller updates it.
 */
@Composable
fun PembelianCartList(
    cartItems:             List<BeliDetailModel>,
    ocrUnmatchedKodes:     Set<String>    = emptySet(),  // OCR barang tdk ditemukan di master
    onRemove:              (Int) -> Unit,
    onEdit:                (Int) -> Unit,
    onAddNew:              ((Int) -> Unit)?     = null,
    onUpdateHarga:         ((Int) -> Unit)?     = null,
    onBatch:               ((Int) -> Unit)?     = null,
    onAturVarian:          (() -> Unit)?        = null,
    onAturUnit:            (() -> Unit)?        = null,
    cartUnits:             Map<Int, List<BarangUnitEntity>>    = emptyMap(),
    expandedCartIndex:     Int                  = -1,
    unitInputBarcode:      String               = "",
    unitInputNama:         String               = "",
    unitInputHargaJual:    String               = "",
    unitInputQty:          String               = "",
    unitFocusBarcodeTrigger: Int                = 0,
    onToggleUnitExpand:    ((Int) -> Unit)?     = null,
    onUnitInputBarcodeChange:  ((String) -> Unit)? = null,
    onUnitInputNamaChange:     ((String) -> Unit)? = null,
    onUnitInputHargaJualChange:((String) -> Unit)? = null,
    onUnitInputQtyChange:      ((String) -> Unit)? = null,
    onAddUnit:             ((Int) -> Unit)?        = null,
    onRemoveUnit:          ((Int, Int) -> Unit)?   = null,
    modifier:              Modifier                = Modifier
) {
    // The modifier is extended with fillMaxSize before it reaches the card, so the card always
    // fills the space it is given.
    CommonSurfaceCard(
        modifier = modifier.fillMaxSize(),
        MaterialTheme.colorScheme.surface,
        MaterialTheme.colorScheme.onSurface,
        content  = {
            PembelianCartListContent(
                cartItems,
                ocrUnmatchedKodes,
                onEdit,
                onRemove,
                onAddNew,
                onUpdateHarga,
                onBatch,
                onToggleUnitExpand,
                cartUnits,
                expandedCartIndex,
                onAddUnit,
                unitFocusBarcodeTrigger,
                onRemoveUnit,
                unitInputBarcode,
                onUnitInputBarcodeChange,
                unitInputNama,
                onUnitInputNamaChange,
                unitInputHargaJual,
                onUnitInputHargaJualChange,
                unitInputQty,
                onUnitInputQtyChange
            )
        }
    )
}

// Visibility state of the calculator dialogs in EditPembelianItemModal
private fun readShowCalcHarga(showCalcHarga: MutableState<Boolean>)   = showCalcHarga.value
private fun writeShowCalcHarga(showCalcHarga: MutableState<Boolean>, value: Boolean) { showCalcHarga.value = value }
private fun readShowCalcPPN(showCalcPPN: MutableState<Boolean>)       = showCalcPPN.value
private fun writeShowCalcPPN(showCalcPPN: MutableState<Boolean>, value: Boolean)   { showCalcPPN.value = value }

/**
 * Applies a price calculator result, first HPP and then quantity, and then closes that calculator
 * dialog.
 */
private fun applyCalcHargaResult(
    onHPPChange: (String)->Unit, onQtyChange: (String)->Unit,
    showCalcHarga: MutableState<Boolean>,
    hpp: Double, qty: Double
) {
    // Whole numbers lose their decimal part, so 12500.0 becomes "12500" and 12.5 stays "12.5".
    // Values beyond the Long range fail this check and keep Double's own text.
    val hppStr = if (hpp == hpp.toLong().toDouble()) hpp.toLong().toString() else "$hpp"
    val qtyStr = if (qty == qty.toLong().toDouble()) qty.toLong().toString() else "$qty"
    onHPPChange(hppStr)
    onQtyChange(qtyStr)
    writeShowCalcHarga(showCalcHarga, false)
}

/**
 * Same steps as applyCalcHargaResult, but it closes the PPN calculator dialog instead.
 */
private fun applyCalcPPNResult(
    onHPPChange: (String) -> Unit, onQtyChange: (String) -> Unit,
    showCalcPPN: MutableState<Boolean>,
    hpp: Double, qty: Double
) {
    val hppStr = if (hpp == hpp.toLong().toDouble()) hpp.toLong().toString() else "$hpp"
    val qtyStr = if (qty == qty.toLong().toDouble()) qty.toLong().toString() else "$qty"
    onHPPChange(hppStr)
    onQtyChange(qtyStr)
    writeShowCalcPPN(showCalcPPN, false)
}
