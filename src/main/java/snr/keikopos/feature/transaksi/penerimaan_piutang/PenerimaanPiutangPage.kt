/*
 * Renders a history screen for receivable receipts, driven by PenerimaanPiutangViewModel: each
 * composable reads viewModel.state and sends every user action back to the view model.
 * PenerimaanPiutangPage wraps the screen in an Escape handler and lays out HistorySection. It then
 * stacks the error snackbar, the success snackbar and PenerimaanPiutangDialogs above it.
 * HistorySection picks a wide or narrow filter toolbar from AppState, then shows a spinner, an
 * empty message or a lazy list of HistoryItemCard rows, followed by a count footer. One
 * FocusRequester is shared between the page and the dialogs so the payment popup takes focus when
 * it opens.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/**
 * Top-level screen; it holds no state of its own beyond the remembered focus requester, so
 * everything shown follows viewModel.state.
 */
@Composable
fun PenerimaanPiutangPage(
    viewModel: PenerimaanPiutangViewModel
) {
    val state = viewModel.state
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester survives recomposition; it is handed to
    // PenerimaanPiutangDialogs, which must attach it to a focusable node before requestFocus runs.
    val paymentPopupFocusRequester = remember { FocusRequester() }

    // Keyed on the popup flag, so the effect restarts each time it flips; focus is requested only
    // on the false-to-true transition, not on every recomposition while the popup stays open.
    LaunchedEffect(state.showPaymentPopup) {
        if (state.showPaymentPopup) {
            paymentPopupFocusRequester.requestFocus()
        }
    }

    // Handle ESC Globally
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onEscPressed { viewModel.onEscPressed() }
    ) {
        // Page content goes first in the Box so the snackbars and dialogs declared after it draw
        // on top of it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = CommonUiDimens.pagePadding,
                    vertical = CommonUiDimens.pagePadding
                )
        ) {
            // Header Status
            val mode = viewModel.mode

            // weight(1f) lets the history take all vertical space left in the Column, which the
            // inner weighted list and placeholders rely on to fill and scroll.
            HistorySection(
                viewModel = viewModel,
                modifier = Modifier.weight(1f).padding(top = CommonUiDimens.spacingLg)
            )
        }

        // Error Overlay
        if (state.error != null) {
            // Stays visible for as long as state.error is non-null; it is removed only when the
            // close action calls dismissError and the view model clears the field.
            Snackbar(
                modifier = Modifier.align(Alignment.TopCenter).padding(CommonUiDimens.spacingXl),
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                action = {
                    TextButton(onClick = { viewModel.dismissError() }) { Text("Tutup") }
                }
            ) {
                // The fallback is only for the type checker, since the branch already checked
                // error for null.
                Text(state.error ?: "")
            }
        }

        // Success Overlay
        if (state.successMessage != null) {
            // Unlike the error snackbar there is no close action here, so it disappears only when
            // the view model clears successMessage.
            Snackbar(
                modifier = Modifier.align(Alignment.TopCenter).padding(CommonUiDimens.spacingXl),
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ) {
                Text(state.successMessage ?: "")
            }
        }

        // Declared last in the Box so dialog content is composed above the overlays; it receives
        // the requester that the effect above focuses.
        PenerimaanPiutangDialogs(viewModel, paymentPopupFocusRequester)
    }
}

/**
 * Filter toolbar, loading/empty/list body and footer, all read from the same state snapshot, so
 * loading and an empty list never show at the same time.
 */
@Composable
fun HistorySection(viewModel: PenerimaanPiutangViewModel, modifier: Modifier = Modifier) {
    val state = viewModel.state
    // Observed as state, so rotating or resizing between wide and narrow recomposes and swaps
    // toolbars while the filter values in the view model are kept.
    val isWideScreen by AppState.isWideScreenState()

    Column(modifier = modifier) {
        // Filter Toolbar
        if (isWideScreen) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CustomExposedDropdown(
                    value = state.historyDateFilter,
                    label = "Periode",
                    options = state.historyDateOptions,
                    onValueChange = viewModel::onDateFilterChange,
                    modifier = Modifier.width(180.dp),
                    contentDescription = "Filter periode histori"
                )
                // The date range inputs appear only when the period filter equals the exact string
                // "Custom"; any other option hides them but does not clear historyStartDate or
                // historyEndDate.
                if (state.historyDateFilter == "Custom") {
                    CustomDateInput(
                        value = state.historyStartDate,
                        onValueChange = viewModel::onStartDateChange,
                        label = "Mulai",
                        modifier = Modifier.width(150.dp),
                        contentDescription = "Tanggal mulai filter"
                    )
                    CustomDateInput(
                        value = state.historyEndDate,
                        onValueChange = viewModel::onEndDateChange,
                        label = "Selesai",
                        modifier = Modifier.width(150.dp),
                        contentDescription = "Tanggal akhir filter"
                    )
                }
                // In the wide layout the keyboard search action reloads history, so pressing
                // search applies the term and the date filter together.
                CustomInput(
                    value = state.searchTerm,
                    onValueChange = viewModel::onSearchTermChange,
                    label = "Cari No. Trx / Customer...",
                    contentDescription = "Cari berdasarkan nomor transaksi atau customer",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.loadHistory() }),
                    leadingIcon = { Icon(Icons.Default.Search, null) }
                )
                // Changing a filter value alone does not reload; loadHistory runs only from this
                // button or the keyboard search action.
                CustomIconButton(
                    imageVector = Icons.Default.FilterList,
                    onClick = { viewModel.loadHistory() },
                    contentDescription = "FILTER",
                    tooltip = "Terapkan filter"
                )
            }
        } else {
            // Narrow layout puts the same filters in stacked rows so each one can use the full
            // width.
            Column(
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                ) {
                    CustomExposedDropdown(
                        value = state.historyDateFilter,
                        label = "Periode",
                        options = state.historyDateOptions,
                        onValueChange = viewModel::onDateFilterChange,
                        modifier = Modifier.weight(1f),
                        contentDescription = "Filter periode histori"
                    )
                    // In this layout the button is the only way to reload, because the narrow
                    // search field below sets no keyboard search action.
                    CustomButton(
                        text = "FLT",
                        onClick = { viewModel.loadHistory() },
                        icon = Icons.Default.FilterList,
                        label = "Terapkan filter"
                    )
                }
                // Same "Custom" rule as in the wide toolbar, with the two dates sharing one row at
                // equal weight.
                if (state.historyDateFilter == "Custom") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                    ) {
                        CustomDateInput(
                            value = state.historyStartDate,
                            onValueChange = viewModel::onStartDateChange,
                            label = "Mulai",
                            modifier = Modifier.weight(1f),
                            contentDescription = "Tanggal mulai filter"
                        )
                        CustomDateInput(
                            value = state.historyEndDate,
                            onValueChange = viewModel::onEndDateChange,
                            label = "Selesai",
                            modifier = Modifier.weight(1f),
                            contentDescription = "Tanggal akhir filter"
                        )
                    }
                }
                CustomInput(
                    value = state.searchTerm,
                    onValueChange = viewModel::onSearchTermChange,
                    label = "Cari No. Trx / Customer...",
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    contentDescription = "Cari transaksi penerimaan piutang"
                )
            }
        }

        // Fixed gap between the toolbar and the body, whichever branch is shown.
        Spacer(Modifier.height(16.dp))

        // Loading is checked first, so a list that is still being fetched shows the spinner rather
        // than the empty message.
        if (state.isLoading) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.historyList.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("Tidak ada data histori", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // nomorTransaksiKasbank is the item key; LazyColumn throws when two items share a
                // key, so transaction numbers must be unique within historyList.
                items(state.historyList, key = { it.nomorTransaksiKasbank }) { item ->
                    HistoryItemCard(item) { viewModel.selectHistoryItem(item) }
                }
            }
        }

        // Footer Actions
        if (!state.isLoading && state.historyList.isNotEmpty()) {
            // The footer shares the list's condition, so it is absent while loading and when the
            // list is empty.
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            ) {
                Row(
                    modifier = Modifier.padding(CommonUiDimens.spacingLg),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Total Daftar Transaksi:", style = MaterialTheme.typography.bodySmall)
                    // Counts only the rows currently loaded into historyList, for example 12 rows
                    // shows "12 Item".
                    Text(
                        "${state.historyList.size} Item",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Stateless row; a click is passed up unchanged so the caller decides what selection does.
 */
@Composable
private fun HistoryItemCard(item: RiwayatPenerimaanPiutangItemDto, onClick: () -> Unit) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(CommonUiDimens.radiusMedium),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier.padding(CommonUiDimens.spacingLg),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighted column takes the leftover width, pushing the amount column and arrow to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.nomorTransaksiKasbank, fontWeight = FontWeight.Bold)
                Text(item.tanggalTransaksiKasbank, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The nominal goes through MoneyFormatUtil.formatThousands and gets a "Rp "
                // prefix; the status text is shown below it as it is stored.
                Text(
                    "Rp ${MoneyFormatUtil.formatThousands(item.nominal)}",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(item.statusKasbank, style = MaterialTheme.typography.labelSmall)
            }
            // Decorative only; a null content description keeps screen readers from announcing the
            // arrow.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color.LightGray)
        }
    }
}
