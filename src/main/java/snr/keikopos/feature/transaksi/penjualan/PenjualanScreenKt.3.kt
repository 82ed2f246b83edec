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

object PenjualanScreenKt {
    // Content of the sales history bottom sheet.
    @Composable
    private fun PenjualanHistoryMobileSheetContent(columnScope: ColumnScope, state: PenjualanState, viewModel: PenjualanViewModel, historyFocusRequester: FocusRequester, onDismiss: () -> Unit) {
        // The list is made focusable so historyFocusRequester has a target to move focus into.
        PenjualanHistoryList(state.historyList,{ it: Int ->
            historyMobileSheetAction9( viewModel, onDismiss,it)
        }, {
            // The transaction is reset before the sheet closes.
            resetTransaction(viewModel)
            onDismiss()
        }, Modifier.fillMaxSize().focusRequester(historyFocusRequester).focusable(),{ it: Int ->
            historyMobileSheetAction11( viewModel, onDismiss,it)
        }, { it: HashSet<String> ->
            historyRef1( viewModel, it, )
        }, { it: String ->
            historyRef2( viewModel, it, )
        }, { it: String ->
            historyRef3( viewModel, it, )
        }, state.historySourceIsServer, null, state.historyDateFilter, state.historyDateOptions, { it: String ->
            historyRef4( viewModel, it, )
        }, state.historyStartDate, state.historyEndDate, { it: Int ->
            historyRef5( viewModel, it, )
        }, { it: Int ->
            historyRef6( viewModel, it, )
        }, state.historySearchQuery, { it: String ->
            historyRef7( viewModel, it, )
        }, state.historySearchCategory, { it: List<String> ->
            historyRef8( viewModel, it, )
        }, state.historySearchCategories, state.historyDetails, { it: Int ->
            historyRef9( viewModel, it, )
        },)
    }

    // Applies the chosen variant to the item being edited and saves it.
    private fun historyVarianEdit(
        viewModel: PenjualanViewModel,
        v: BarangVarianEntity
    ) {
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
}
