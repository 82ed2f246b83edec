/*
 * Shows a long snackbar after a transaction is saved and suspends until it ends. Only a tap on its
 * action opens the barcode dialog. If the snackbar times out or is dismissed, the dialog stays
 * closed.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun promptBarcodeAfterSave(
    snackbarHostState: SnackbarHostState,
    showBarcodeDialog: MutableState<Boolean> // Kirim kuasa buka dialognya ke sini
) {
    val result = snackbarHostState.showSnackbar(
        message = "Transaksi berhasil! Cetak barcode label?",
        actionLabel = "CETAK",
        duration = SnackbarDuration.Long
    )
    if (result == SnackbarResult.ActionPerformed) {
        pembelianScreenSetShowBarcodeDialog(showBarcodeDialog, true)
    }
}
