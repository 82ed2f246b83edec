/*
 * Helpers used by the sales screen host. A batch pick from the batch dialog is forwarded to
 * `onBatchDialogSelect`, and the payment section is wrapped for display inside a bottom sheet. The
 * resep form is also wrapped: its chosen details go to the view model, then the sheet is closed
 * through the `MutableState` flag the host passed in. A two-line header shows the screen title and
 * the current transaction number.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.resep.ResepDetailSelected
import snr.keikopos.feature.transaksi.resep.ResepForm

// ─── SECTION: BATCH & EXPIRED MODAL ─────────────────────────────────────────


fun batchDialogSelected(viewModel: PenjualanViewModel, noBatch: String, tglExpired: String) {
    // This gives the batch dialog's selection a named function. The view model work happens in
    // `onBatchDialogSelect`.
    onBatchDialogSelect(viewModel, noBatch, tglExpired)
}

// ─── SECTION: PEMBAYARAN MOBILE ─────────────────────────────────────────────


@Composable
fun ColumnScope.PenjualanMobileBox(
    state: PenjualanState, 
    viewModel: PenjualanViewModel, 
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    // Bagian pembayaran di dalam bottom sheet, dengan ruang kosong di bawahnya
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The `Box` fills the sheet and adds 32 dp of bottom padding, so the last payment controls
        // sit clear of the sheet's lower edge. Every focus requester is passed through unchanged,
        // so the host's focus effect can reach fields inside the sheet.
        MobilePaymentSection(
            state = state, 
            viewModel = viewModel, 
            isDesktop = isDesktop,
            discAkhirFocusRequester = discAkhirFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            cardFocusRequester = cardFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester
        )
    }
}


// ─── SECTION: RESEP ─────────────────────────────────────────────────────────


fun resepDetailsSelected(
    viewModel: PenjualanViewModel, 
    sessionManager: SessionManager, 
    showResepSheet: MutableState<Boolean>,
    details: List<ResepDetailSelected>
) {
    // The prescribed lines go into the cart; an empty details list closes the sheet at once.
    viewModel.addResepDetails(details)
    // The sheet is closed only after the details have been handed to the view model.
    showResepSheet.value = false
}

/**
 * The title is fixed. The second line shows `state.noTrx` in the primary color.
 */
@Composable
fun PenjualanHeader(state: PenjualanState) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Penjualan",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The transaction number stays on one line and is cut with an ellipsis when too long.
        Text(
            text = state.noTrx,
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * This needs a `ColumnScope` receiver, so it can only be called from inside the sheet's content
 * lambda. Toasts raised by the form go to the screen's shared snackbar host.
 */
@Composable
fun ColumnScope.PenjualanResepSheet(
    viewModel: PenjualanViewModel, 
    sessionManager: SessionManager, 
    snackbarHostState: SnackbarHostState,
    showResepSheet: MutableState<Boolean>
) {
    // Dismiss and save both end by setting showResepSheet to false, so the sheet closes either
    // way.
    ResepForm(
        onDismiss = { showResepSheet.value = false },
        onSave = { details -> 
            resepDetailsSelected(viewModel, sessionManager, showResepSheet, details)
        },
        snackbarHostState = snackbarHostState
    )
}
