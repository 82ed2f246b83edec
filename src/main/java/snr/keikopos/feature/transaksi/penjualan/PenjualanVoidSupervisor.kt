/*
 * Shows the supervisor prompt for a void, using only fields read from PenjualanState, and sends
 * each user event to PenjualanViewModel. The private handlers hold no state of their own. Each one
 * forwards its argument to the view model, then hides the scanner or dismisses the dialog it came
 * from.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CustomInput

// Supervisor-authorisation section for voiding a sale and the small handlers for
// barcode scans, item and unit selection, and history actions.

@Composable
internal fun VoidSupervisorContent(state: PenjualanState, viewModel: PenjualanViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor.")
        // The error line appears only while supervisorPinError is non-null, so clearing it in the
        // view model removes the line.
        state.supervisorPinError?.let { err ->
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The field shows whatever supervisorPinInput holds, so typed text appears only once the
        // view model stores it. remember(viewModel) keeps one callback instance across
        // recompositions.
        CustomInput(
            value = state.supervisorPinInput, onValueChange = remember(viewModel) { viewModel::onSupervisorPinChange },
            label = "Username Supervisor", modifier = Modifier.fillMaxWidth(),
            placeholder = "Username supervisor untuk otorisasi void"
        )
    }
}

/**
 * The barcode is stored as the code input first because addFromKodeInput works from that input.
 * The scanner is hidden only after the add call returns.
 */
private fun onCodeBarcodeScanned(viewModel: PenjualanViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onKodeInputChange(barcode)
    viewModel.addFromKodeInput()
    showScanner.value = false
}

/**
 * Same order for customers: set the customer code, add from it, then hide the customer scanner.
 */
private fun onCustomerBarcodeScanned(viewModel: PenjualanViewModel, showCustomerScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onCustomerKodeChange(barcode)
    viewModel.addCustomerFromKodeInput()
    showCustomerScanner.value = false
}

private fun onVarianSelected(viewModel: PenjualanViewModel, varian: BarangVarianEntity) {
    viewModel.selectVarian(varian)
}

private fun onUnitSelected(viewModel: PenjualanViewModel, unit: BarangUnitEntity) {
    viewModel.selectUnit(unit)
}

private fun onMultipleUnitsSelected(viewModel: PenjualanViewModel, units: List<BarangUnitEntity>) {
    viewModel.selectMultipleUnits(units)
}

/**
 * The history entry is applied before the dialog is dismissed. Edit below follows the same order.
 */
private fun onHistoryApplied(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    viewModel.applyHistory(index)
    onDismiss()
}

private fun onHistoryEdited(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    viewModel.editHistory(index)
    onDismiss()
}
