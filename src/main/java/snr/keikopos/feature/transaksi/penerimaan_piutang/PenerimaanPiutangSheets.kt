/*
 * Builds the snackbar, the customer search sheet and the history dialog content of the receivable
 * payment screen. Each piece works with the view model and with a MutableState<Boolean> flag the
 * caller owns. The customer sheet and the history dialog close by setting their flag to false. A
 * chosen customer is handed to the view model before the sheet's flag is cleared. The snackbar
 * takes its style from the screen state rather than from the snackbar data.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.CustomerModel

@Composable
internal fun PenerimaanPiutangSnackbar(
    state: PenerimaanPiutangState,
    data: SnackbarData,
) {
    // The toast style follows the current state's toastLevel, not the snackbar data.
    CustomToastSnackbar(data, state.toastLevel)
}

/**
 * Declared on ColumnScope, so it can only be called inside a column. It draws nothing of its own
 * and forwards to CariCustomer.
 */
@Composable
internal fun ColumnScope.CariCustomerSheet(
    viewModel: PenerimaanPiutangViewModel,
    showCariCustomer: MutableState<Boolean>,
) {
    // Remembered without keys, so this lambda stays bound to the showCariCustomer instance seen on
    // the first composition.
    val onDismiss: () -> Unit = remember { { showCariCustomer.value = false } }
    // Keyed on viewModel so the callback is rebuilt only if the view model changes; otherwise
    // CariCustomer gets the same lambda instance on every recomposition.
    val onSelect: (CustomerModel) -> Unit = remember(viewModel) {
        { customer ->
            viewModel.onCustomerSelected(customer)
            // The view model gets the customer first, then the sheet closes, so a pick is never
            // dropped by the dismissal.
            showCariCustomer.value = false
        }
    }
    // CariCustomer takes the callbacks positionally: dismissal first, then selection.
    CariCustomer(onDismiss, onSelect)
}

/**
 * Needs no scope from its caller; the Column it opens supplies the ColumnScope that
 * Modifier.weight below requires.
 */
@Composable
internal fun HistoryDialogContent(
    viewModel: PenerimaanPiutangViewModel,
    showHistoryDialog: MutableState<Boolean>,
) {
    // The 16dp padding surrounds both the optional title row and the history list.
    Column(modifier = Modifier.padding(16.dp)) {
        // The title row with its close button is only shown on wide screens
        if (CommonUiDimens.isWideScreen()) {
            // SpaceBetween puts the title at the start and the close button at the end of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Histori Penerimaan Piutang",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Remembered so the close button keeps a stable onClick across recompositions.
                val onClose: () -> Unit = remember { { showHistoryDialog.value = false } }
                // Closing only clears showHistoryDialog; hiding the dialog is left to whatever
                // reads that flag.
                CustomIconButton(
                    imageVector = Icons.Default.Cancel,
                    onClick = onClose,
                    contentDescription = "Tutup",
                    tooltipText = "Tutup dialog histori",
                )
            }
            // The spacer belongs to the wide-screen branch, so on narrow screens the list starts
            // right under the padding.
            Spacer(Modifier.height(16.dp))
        }

        // weight(1f) gives the history list all height left in the column, so it fills the dialog
        // below the title row, or the whole dialog when that row is hidden.
        HistorySection(
            viewModel = viewModel,
            modifier = Modifier.weight(1f),
        )
    }
}
