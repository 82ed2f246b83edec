/*
 * Renders the receivable-payment history as a padded sheet, and hosts a barcode scanner dialog
 * whose scanned code is passed to the view model as a customer code. The history search action
 * reloads the history through the view model. PenerimaanPiutangState supplies the data:
 * historyList is turned into one card per entry, and totalSum fills the total row. Whether the
 * dialogs show is held in MutableState flags owned by the caller; showScanner is only ever reset
 * here, through setShowScanner.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

// This file is an excerpt of the top-level functions of PenerimaanPiutangScreen.kt.
// It holds the history sheet layout, the customer barcode callback, the history search
// action, the history list items, and the total row. Members declared in other parts that this part uses:
//   private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean)
//   @Composable private fun HistoryBottomSheetContent(viewModel: PenerimaanPiutangViewModel, showHistoryDialog: MutableState<Boolean>)
@Composable
private fun ColumnScope.HistoryBottomSheet(
    viewModel: PenerimaanPiutangViewModel,
    showHistoryDialog: MutableState<Boolean>
) {
    // The sheet fills all the space the enclosing column gives it, inset by 16dp.
    // showHistoryDialog is passed unchanged to HistoryBottomSheetContent, so it controls that flag
    // and this wrapper adds no logic of its own.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        shape = RoundedCornerShape(16.dp)
    ) {
        HistoryBottomSheetContent(viewModel, showHistoryDialog)
    }
}

@Composable
private fun ScannerDialogLayer(
    showScanner: MutableState<Boolean>,
    viewModel: PenerimaanPiutangViewModel
) {
    // The dialog is composed only while the flag is true. All three exits (dismiss, successful
    // scan, permission denied) set it back to false, so the dialog leaves composition after any of
    // them.
    if (showScanner.value) {
        BarcodeScannerDialog(
            onDismissRequest = { setShowScanner(showScanner, false) },
            onBarcodeScanned = { code ->
                viewModel.onCustomerKodeScan(code)
                setShowScanner(showScanner, false)
            },
            onPermissionDenied = { setShowScanner(showScanner, false) }
        )
    }
}

// Reloads the history when the search field's keyboard action fires.
private fun historySearchAction(viewModel: PenerimaanPiutangViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.loadHistory()
}

private fun LazyListScope.historyItems(state: PenerimaanPiutangState) {
    // Each history entry adds exactly one card, and an empty historyList adds no rows. No key is
    // supplied, so the lazy list tracks items by their position.
    items(state.historyList) { item ->
        PaymentHistoryItemCard(item)
    }
}

@Composable
private fun PaymentHistoryItemCard(item: snr.keikopos.data.model.PaymentHistoryItem) {
    // Layout is a header row, with transaction code and date on the left and amount and payment
    // method on the right, followed by an optional per-payment breakdown.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CommonUiDimens.cornerRadiusLg),
        colors = CardDefaults.cardColors(containerColor = CommonUiColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        border = BorderStroke(1.dp, CommonUiColors.divider)
    ) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the left column all the width the right column does not use, so
                // amount and method stay pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.kodeTransaksi.orEmpty(),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = item.createdAt.orEmpty(),
                        color = HintTextColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = formatCurrency(item.totalPembayaran),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = item.metodePembayaran.orEmpty(),
                        color = HintTextColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // The spacer and breakdown rows appear only when the entry has payments. Each payment
            // adds one row with its kodePpp after a "#" and its jumlahDibayar formatted as
            // currency. A null kodePpp shows as a lone "#".
            if (item.payments.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                item.payments.forEach { pay ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = "#${pay.kodePpp.orEmpty()}",
                            color = PrimaryBlue,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            text = formatCurrency(pay.jumlahDibayar),
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HistoryTotalRow(state: PenerimaanPiutangState) {
    // Label and amount are pushed to the right end of the row. The displayed value is
    // state.totalSum as given, not a sum worked out here from historyList.
    Row(
        modifier = Modifier
            .padding(CommonUiDimens.spacingMd)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Total Penerimaan : ",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The total uses a larger style and the theme's primary color so it stands out from the
        // label before it.
        Text(
            text = formatCurrency(state.totalSum),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
