/*
 * Builds the history panel from top to bottom: a period dropdown and search box, start and end
 * date fields for a custom period, a loading bar, a lazy list of payments and a total line.
 * Everything is read from viewModel.state and every change goes back to the view model. Only the
 * search box calls loadHistory itself, and each row's delete or restore button passes that row's
 * item to the view model.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator

/**
 * Filter row and list of recent payments with delete / restore (behind the supervisor check).
 * PenerimaanPiutangPage.kt holds a HistorySection of another state design; it stays out of the build.
 */
@Composable
fun HistorySection(viewModel: PenerimaanPiutangViewModel, modifier: Modifier = Modifier) {
    val state = viewModel.state
    Column(modifier, verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CustomExposedDropdown(value = state.historyDateFilter, label = "Periode", options = state.historyDateOptions,
                onValueChange = viewModel::onDateFilterChange, modifier = Modifier.weight(1f))
            // Every keystroke both stores the term and reloads, so the list follows the search as
            // it is typed.
            CustomInput(value = state.searchTerm, onValueChange = { viewModel.onSearchTermChange(it); viewModel.loadHistory() },
                label = "Cari", modifier = Modifier.weight(1f), singleLine = true)
        }
        // The date fields appear only when the filter equals "Custom" exactly, and the comparison
        // is case-sensitive.
        if (state.historyDateFilter == "Custom") {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomInput(value = state.historyStartDate, onValueChange = viewModel::onStartDateChange, label = "Mulai", modifier = Modifier.weight(1f))
                CustomInput(value = state.historyEndDate, onValueChange = viewModel::onEndDateChange, label = "Selesai", modifier = Modifier.weight(1f))
            }
        }
        // The list below stays composed while loading, so the earlier results remain visible under
        // the bar.
        if (state.isLoadingHistory) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives the list the height left over after the filters and the total line.
        LazyColumn(Modifier.weight(1f)) {
            // Keys must be unique, because a repeated id in recentHistory makes LazyColumn throw.
            items(state.recentHistory, key = { it.id }) { item ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Only isDeleted == 1 marks a row as deleted; any other value counts as
                        // active and gets the delete button.
                        Text("${item.trxNo}  ${item.tgl}" + if (item.isDeleted == 1) "  [DIHAPUS]" else "", style = MaterialTheme.typography.labelMedium)
                        // The name falls back to kodeCustomer and then to an empty string.
                        Text("${item.customer ?: item.kodeCustomer ?: ""}  ${item.noFaktur ?: ""}")
                        // A null payment method is shown as "tunai".
                        Text("Rp ${formatThousandSeparator(item.bayar)}  (${item.metodeBayar ?: "tunai"})", style = MaterialTheme.typography.bodySmall)
                    }
                    if (item.isDeleted == 1) CustomIconButton(icon = Icons.Default.Restore, onClick = { viewModel.undeleteHistory(item) }, tooltip = "Pulihkan")
                    else CustomIconButton(icon = Icons.Default.Delete, onClick = { viewModel.deleteHistory(item) }, tooltip = "Hapus")
                }
                HorizontalDivider()
            }
        }
        // The total is taken from state, not summed from the rows shown.
        Text("Total: Rp ${formatThousandSeparator(state.totalHistoryAmount)}", style = MaterialTheme.typography.titleSmall)
    }
}
