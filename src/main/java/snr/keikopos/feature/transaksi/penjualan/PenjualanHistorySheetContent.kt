/*
 * Forwards every action of the mobile history sheet to the view model. Applying, editing, or
 * starting a new transaction also close the sheet through onDismiss. Cancel, restore, reprint, and
 * the source, date, search and detail callbacks go straight to the view model and leave the sheet
 * open. historyVarianEdit separately sets a variant on the item under edit and then saves it, in
 * that order.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

// Content of the sales history bottom sheet.
@Composable
internal fun PenjualanHistoryMobileSheetContent(columnScope: ColumnScope, state: PenjualanState, viewModel: PenjualanViewModel, historyFocusRequester: FocusRequester, onDismiss: () -> Unit) {
    // The list is made focusable so historyFocusRequester has a target to move focus into.
    PenjualanHistoryList(state.historyList, { it: Int ->
        viewModel.applyHistory(it); onDismiss()
    }, {
        // The transaction is reset before the sheet closes.
        resetTransaction(viewModel)
        onDismiss()
    }, Modifier.fillMaxSize().focusRequester(historyFocusRequester).focusable(), { it: Int ->
        viewModel.editHistory(it); onDismiss()
    }, viewModel::cancelTransaction, viewModel::restoreTransaction, viewModel::reprintTransaction,
        state.historySourceIsServer, viewModel::setHistorySource, state.historyDateFilter, state.historyDateOptions,
        viewModel::onHistoryDateFilterChange, state.historyStartDate, state.historyEndDate,
        viewModel::onHistoryStartDateChange, viewModel::onHistoryEndDateChange, state.historySearchQuery,
        viewModel::onHistorySearchQueryChange, state.historySearchCategory, viewModel::onHistorySearchCategoryChange,
        state.historySearchCategories, state.historyDetails, viewModel::loadHistoryDetails)
}

// Applies the chosen variant to the item being edited and saves it.
internal fun historyVarianEdit(
    viewModel: PenjualanViewModel,
    v: BarangVarianEntity
) {
    // The variant's id and a label built from its two values are handed over together in one call,
    // so both describe the same variant.
    onEditVarianChange(
        viewModel,
        v.id,
        buildString {
            // A missing nilai1 becomes an empty string, so "Merah" and "XL" give "Merah / XL",
            // only "Merah" gives "Merah", and only "XL" gives " / XL".
            append(v.nilai1 ?: "")
            if (v.nilai2 != null) append(" / ${v.nilai2}")
        }
    )
    // The variant must be applied before saving, or the saved item keeps its old variant.
    saveEditItem(viewModel)
}
