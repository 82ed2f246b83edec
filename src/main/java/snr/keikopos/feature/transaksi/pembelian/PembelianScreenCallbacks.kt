/*
 * Private helpers that pass purchase-screen events to PembelianViewModel, plus one composable that
 * shows BarangScreen inside a sheet. Most helpers hand their single argument to one view-model
 * method. The scanner helper sets the input code, runs the item check and then passes false for
 * showScanner. Label printing runs in a coroutine on the caller's scope.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher

private fun pembelianScreenLambda107_0(
    scope: CoroutineScope,
    barcodeItems: List<LabelItem>,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher,
    showPrice: Boolean,
    labelSize: LabelSize
) {
    // Printing is launched on the given scope so the caller returns at once, and snackbarHostState
    // is handed on so printBarcodeLabels can show messages.
    scope.launch {
        printBarcodeLabels(barcodeItems, showPrice, labelSize, snackbarHostState, rs)
    }
}

private fun pembelianScreenLambda109_0(
    viewModel: PembelianViewModel,
    showScanner: MutableState<Boolean>,
    barcode: String
) {
    viewModel.onKodeInputChange(barcode)
    // onKodeInputChange runs first, so the scanned code is already set as the input when
    // checkBarang is called.
    viewModel.checkBarang()
    pembelianScreenLambda26(showScanner = showScanner, value = false)
}

private fun pembelianScreenLambda111_0(viewModel: PembelianViewModel, varian: BarangVarianEntity) {
    viewModel.selectVarian(varian)
}

private fun pembelianScreenLambda112_0(viewModel: PembelianViewModel, data: VarianBaruData) {
    viewModel.addVarianBaru(data)
}

@Composable
private fun pembelianScreenLambda116(
    viewModel: PembelianViewModel,
    state: PembelianState,
    cartItem: BeliDetailModel?,
    sheetScope: ColumnScope
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
    ) {
        // The arguments are positional: cancel and save callbacks, the OCR name, a price, a unit,
        // an optional barcode and false. The price is hpp times konversi, with a null konversi
        // counted as 1.0. For example, hpp 2000 and konversi 12 give 24000. With no cartItem, the
        // price, unit and barcode are all null.
        BarangScreen(
            { viewModel.onOcrAddBarangCancel() },
            { barang: v_BarangModel -> viewModel.onOcrAddBarangFromScreen(barang) },
            null,
            state.ocrAddBarangNama,
            cartItem?.hpp?.let { it * (cartItem.konversi ?: 1.0) },
            cartItem?.satuan2,
            // Codes with the "OCR-" prefix are not passed on as a barcode
            cartItem?.kodeBarang?.takeIf { !it.startsWith("OCR-") },
            false,
        )
    }
}

private fun pembelianScreenLambda117_0(viewModel: PembelianViewModel, bytes: ByteArray) {
    viewModel.onOcrImageCaptured(bytes)
}

private fun pembelianScreenLambda119_0(
    viewModel: PembelianViewModel,
    noBatch: String,
    tglExpired: String
) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}

private fun pembelianScreenLambda121_0(viewModel: PembelianViewModel, filePath: String) {
    viewModel.onExcelFilePicked(filePath)
}

private fun pembelianScreenLambda123_0(viewModel: PembelianViewModel, filePath: String) {
    viewModel.onUnitFilePicked(filePath)
}
