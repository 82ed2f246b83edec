/*
 * Private helpers for the ReturJualViewModel screen pass UI events such as item picks, barcode
 * scans, customer choice, variant and unit selection on to the view model. Scanner and search
 * handlers also hide their sheet by setting the MutableState flag they are given to false.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.v_BarangModel

private fun HandleBarangSelected(
    viewModel: ReturJualViewModel,
    barang: v_BarangModel,
) {
    viewModel.onBarangSelected(barang)
}

/**
 * The whole map, each item paired with an Int, goes to the view model unchanged in one call.
 */
private fun HandleBarangsAdded(
    viewModel: ReturJualViewModel,
    items: Map<v_BarangModel, Int>,
) {
    viewModel.addMultipleBarangs(items)
}

private fun HandleBarcodeScanned(
    viewModel: ReturJualViewModel,
    showScanner: MutableState<Boolean>,
    barcode: String,
) {
    // The scanned code is first written into the code input, and only then is checkBarang called.
    // The scanner flag is cleared last.
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    showScanner.value = false
}

// Content of the customer search sheet
@Composable
private fun ColumnScope.CariCustomerSheet(
    viewModel: ReturJualViewModel,
    showCariCustomer: MutableState<Boolean>,
) {
    CariCustomer(
        onDismiss = { showCariCustomer.value = false },
        onCustomerSelected = { customer ->
            viewModel.onCustomerChange(customer.kode)
            showCariCustomer.value = false
        }
    )
}

private fun HandleCustomerBarcodeScanned(
    viewModel: ReturJualViewModel,
    showCustomerScanner: MutableState<Boolean>,
    barcode: String,
) {
    // The raw barcode is used directly as the customer code, with no lookup here.
    viewModel.onCustomerChange(barcode)
    showCustomerScanner.value = false
}

private fun HandleVarianSelected(
    viewModel: ReturJualViewModel,
    it: BarangVarianEntity,
) {
    viewModel.selectVarian(it)
}

private fun HandleUnitSelected(
    viewModel: ReturJualViewModel,
    it: BarangUnitEntity,
) {
    viewModel.selectUnit(it)
}

private fun HandleCustomerInfoToggle(
    viewModel: ReturJualViewModel,
    it: Boolean,
) {
    // The Boolean argument is not read, because the view model flips its own state.
    viewModel.toggleCustomerInfo()
}

@Composable
private fun CustomerActionButtons(
    onScanCustomer: () -> Unit,
    onSearchCustomer: () -> Unit,
) {
    // The scan and search buttons sit left-aligned in one row, with their actions supplied by the
    // caller.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onScanCustomer,
            text = "Scan barcode",
            contentDescription = "Scan barcode pelanggan"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onSearchCustomer,
            text = "Cari",
            contentDescription = "Cari pelanggan"
        )
    }
}
