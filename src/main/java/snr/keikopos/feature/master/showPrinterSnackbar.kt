/*
 * Shows a fixed snackbar saying the barcode label went to the printer, suspending until it is
 * dismissed.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

suspend fun showPrinterSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Label barcode dikirim ke printer")
}
