/*
 * Private helpers for the receivable-payment form. Getters and setters wrap the hoisted dialog
 * flags, handlers pass one form value each to PenerimaanPiutangViewModel, and a small row of scan
 * and search icon buttons completes the set. The setters only write the MutableState, so any
 * composable reading that flag recomposes, and opening a dialog means setting its flag to true.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import snr.keikopos.global.CustomIconButton

/**
 * Reads the State's value at the call site, so a caller inside a composable recomposes when it
 * changes.
 */
private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean {
    return isWideScreen.value
}

private fun readCariCustomerShown(showCariCustomer: MutableState<Boolean>): Boolean {
    return showCariCustomer.value
}

/**
 * Writing value makes every reader of the flag recompose with the new value.
 */
private fun setCariCustomerShown(showCariCustomer: MutableState<Boolean>, value: Boolean) {
    showCariCustomer.value = value
}

private fun readHistoryDialogShown(showHistoryDialog: MutableState<Boolean>): Boolean {
    return showHistoryDialog.value
}

private fun setHistoryDialogShown(showHistoryDialog: MutableState<Boolean>, value: Boolean) {
    showHistoryDialog.value = value
}

private fun readScannerShown(showScanner: MutableState<Boolean>): Boolean {
    return showScanner.value
}

private fun setScannerShown(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

/**
 * Both buttons only raise their flag and never set it back to false, so closing is left to whoever
 * owns the state.
 */
@Composable
private fun ScanAndSearchButtons(
    showScanner: MutableState<Boolean>,
    showCariCustomer: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = { setScannerShown(showScanner, true) },
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode pelanggan",
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = { setCariCustomerShown(showCariCustomer, true) },
            contentDescription = "Cari",
            tooltip = "Cari pelanggan",
        )
    }
}

private fun selectFaktur(
    state: PenerimaanPiutangState,
    viewModel: PenerimaanPiutangViewModel,
    selected: String,
) {
    // If no faktur has this noTrx, null is passed on to the view model. If several share it, the
    // first in listFaktur wins.
    val faktur = state.listFaktur.firstOrNull { it.noTrx == selected }
    viewModel.onFakturSelected(faktur)
}

// Removes the thousands separators before parsing; unparseable input counts as 0.
private fun changeJumlah(viewModel: PenerimaanPiutangViewModel, text: String) {
    // Every dot is dropped, so "1.250.000" becomes "1250000" and parses as 1250000.0. A comma
    // decimal such as "1.250,5" does not parse.
    val clean = text.replace(".", "")
    val parsed = clean.toDoubleOrNull()
    // An empty field, or any text left unparseable after stripping, sends 0.0 rather than keeping
    // the previous amount.
    viewModel.onJumlahChange(parsed ?: 0.0)
}

/**
 * The key is forwarded as is. Unlike the tab handler in PenerimaanPiutangScreenContent, this does
 * not clear the bank or BG fields when the method changes.
 */
private fun selectMetodeBayar(viewModel: PenerimaanPiutangViewModel, key: String) {
    viewModel.onMetodeBayarChange(key)
}

/**
 * This and the following text handlers forward the raw text with no trimming or checks.
 */
private fun changeNoBg(viewModel: PenerimaanPiutangViewModel, text: String) {
    viewModel.onNoBGChange(text)
}

private fun changeBankBg(viewModel: PenerimaanPiutangViewModel, text: String) {
    viewModel.onBankBGChange(text)
}

private fun changeTglBg(viewModel: PenerimaanPiutangViewModel, text: String) {
    viewModel.onTglBGChange(text)
}

private fun changeJatuhTempoBg(viewModel: PenerimaanPiutangViewModel, text: String) {
    viewModel.onJatuhTempoBGChange(text)
}

private fun changeBank(viewModel: PenerimaanPiutangViewModel, text: String) {
    viewModel.onBankChange(text)
}

private fun changeKeterangan(viewModel: PenerimaanPiutangViewModel, text: String) {
    viewModel.onKeteranganChange(text)
}
