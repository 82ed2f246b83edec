/*
 * Wraps each part of the return-sale form in a shared card. Customer info sits in a collapsible
 * card whose open flag lives in ReturJualState. The item input, cart and payment summary each sit
 * in a full-width surface card. Each section hands state and viewModel on unchanged to its content
 * composable.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard

@Composable
fun ReturJualInfoSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onSearchCustomer: () -> Unit = {},
    onScanCustomer: () -> Unit = {}
) {
    // The expand callback is remembered per viewModel, so the card keeps the same lambda across
    // recompositions. The open flag changes only through onCustomerInfoExpandedChange.
    CommonExpandableCard(
        title = "Informasi Umum",
        isExpanded = state.isCustomerInfoExpanded,
        onExpandedChange = remember(viewModel) { { expanded: Boolean -> viewModel.onCustomerInfoExpandedChange(expanded) } }
    ) {
        // The content gets only state and the customer callbacks, not viewModel; searching and
        // scanning are left to the caller.
        ReturJualInfoContent(
            state = state, viewModel = viewModel,
            onSearchCustomer = onSearchCustomer,
            onScanCustomer = onScanCustomer
        )
    }
}

@Composable
fun ReturJualInputSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    isWideScreen: Boolean,
    onShowScanner: () -> Unit
) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        // The four focus requesters and the wide-screen flag are handed on unchanged for the input
        // content to use.
        ReturJualInputContent(
            isWideScreen = isWideScreen,
            state = state,
            viewModel = viewModel,
            barcodeFocus = barcodeFocus,
            onShowScanner = onShowScanner,
            satuanFocus = satuanFocus,
            qtyFocus = qtyFocus,
            hargaFocus = hargaFocus
        )
    }
}

@Composable
fun ReturJualCartSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    CommonSurfaceCard(
        modifier = modifier.fillMaxWidth()
    ) {
        // A null onBatch becomes a no-op lambda, so the cart content always gets a callback. The
        // caller's modifier keeps its own settings and gets fillMaxWidth added.
        ReturJualCartContent(state, viewModel, onBatch ?: {})
    }
}

@Composable
fun ReturJualSummarySection(state: ReturJualState, viewModel: ReturJualViewModel) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        ReturJualSummaryContent(state, viewModel)
    }
}
