/*
 * Builds the screen for recording customer receivable payments, with a form card and, on wide
 * screens only, a history panel beside it, plus a snackbar, customer-search and history sheets, an
 * authorization dialog and a scanner dialog. The view model is the single source of state. The
 * screen watches its focusTarget and toastMessage fields, acts on them, then hands each back
 * through updateFocusTarget(null) or consumeToast(). Escape, F5 and Insert are caught at the root
 * box before any child sees them. The dialog flags are local states, passed into the form so its
 * own controls can open the same dialogs.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens

@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit) {
    // Menggunakan CompositionLocal untuk Dependency Injection
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    // The view model is rebuilt only when repositorySwitcher changes, so a change to
    // sessionManager alone keeps the existing instance.
    val viewModel = remember(repositorySwitcher) { 
        PenerimaanPiutangViewModel(repositorySwitcher, sessionManager) 
    }
    val state = viewModel.state
    
    // This is a State object, so later reads go through .value and recompose when the screen width
    // class changes.
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val mainFocus = remember { FocusRequester() }
    
    // States Dialog

    val showCariCustomer = remember { mutableStateOf(false) }
    val showHistoryDialog = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    // Both sheets share this one sheet state, and skipping the partial state makes a sheet open
    // straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus Requesters
    val focusRequesterCustomer = remember { FocusRequester() }
    val focusRequesterFaktur = remember { FocusRequester() }
    val focusRequesterJumlah = remember { FocusRequester() }
    val focusRequesterNonTunai = remember { FocusRequester() }
    val focusRequesterKet = remember { FocusRequester() }

    // Handle Key Events
    val onKeyEvent: (KeyEvent) -> Boolean = remember(onBack) {
        { event ->
            if (event.type != KeyEventType.KeyDown) {
                // Only KeyDown is handled, so each shortcut fires once per press; key-up and other
                // events return false and pass on to children.
                false
            } else {
                // Returning true consumes the key before focused text fields receive it, while
                // other keys return false and still reach those fields.
                when (event.key) {
                    Key.Escape -> { onBack(); true }
                    Key.F5 -> { showCariCustomer.value = true; true }
                    Key.Insert -> { showHistoryDialog.value = true; true }
                    else -> false
                }
            }
        }
    }

    // Effects for Focus management
    LaunchedEffect(Unit) { 
        // The root box takes focus at start so its preview key handler receives shortcuts before
        // any field is focused, and history is loaded once on first composition.
        mainFocus.requestFocus()
        viewModel.loadHistory()
    }

    // The effect restarts whenever focusTarget changes; for example JUMLAH focuses the amount
    // field, then the reset to null restarts it with null, which falls to the empty branch.
    LaunchedEffect(state.focusTarget) {
        when (state.focusTarget) {
            PenerimaanPiutangState.FocusTarget.KODE_CUSTOMER -> focusRequesterCustomer.requestFocus()
            PenerimaanPiutangState.FocusTarget.FAKTUR -> focusRequesterFaktur.requestFocus()
            PenerimaanPiutangState.FocusTarget.JUMLAH -> focusRequesterJumlah.requestFocus()
            PenerimaanPiutangState.FocusTarget.NON_TUNAI -> focusRequesterNonTunai.requestFocus()
            PenerimaanPiutangState.FocusTarget.KETERANGAN -> focusRequesterKet.requestFocus()
            else -> {}
        }
        // Clearing the target lets the view model request the same field again later, because only
        // a change of key restarts the effect.
        viewModel.updateFocusTarget(null)
    }

    // showSnackbar suspends until the snackbar is dismissed, so the message is consumed only after
    // it has been shown.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.consumeToast()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Penerimaan Piutang",
                subtitle = "Pencatatan pelunasan piutang customer",
                onBack = onBack,
                actions = {}
            )

            // Weight 1f gives this row all the height left under the top bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                // Left column: Form
                CommonSurfaceCard(
                    modifier = Modifier
                        .weight(if (isWideScreen.value) 0.4f else 1f)
                        .wrapContentHeight()
                ) {
                    // The form receives every field focus requester and all three dialog flags, so
                    // it can open the same customer search, scanner and history dialogs as the
                    // shortcuts.
                    PenerimaanPiutangScreenContent(state, viewModel, isWideScreen.value, focusRequesterCustomer, focusRequesterFaktur, focusRequesterJumlah, focusRequesterNonTunai, focusRequesterKet, showCariCustomer, showScanner, showHistoryDialog)
                }

                // Right column: History
                if (isWideScreen.value) {
                    // The form takes 0.4 of the width and the history 0.6; narrow screens reach
                    // history only through the Insert dialog.
                    HistorySection(
                        viewModel = viewModel,
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxHeight()
                    )
                }
            }
        }

        // The custom snackbar also receives the screen state so it can style itself from it.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data -> PenerimaanPiutangSnackbar(state, data) }

        // Dialogs
        if (showCariCustomer.value) {
            // The customer sheet is 0.6 of the width on wide screens and 0.9 on narrow ones.
            val maxWidthFraction = if (isWideScreen.value) 0.6f else 0.9f
            val maxHeightFraction = if (isWideScreen.value) 0.8f else 0.8f
            
            CommonResponsiveSheet(
                show = showCariCustomer.value,
                onDismiss = { showCariCustomer.value = false },
                sheetState = sheetState,
                isWideScreen = isWideScreen.value,
                dialogWidthFraction = maxWidthFraction,
                content = { CariCustomerSheet(viewModel, showCariCustomer) }
            )
        }


        if (showHistoryDialog.value) {
            CommonResponsiveSheet(
                show = showHistoryDialog.value,
                onDismiss = { showHistoryDialog.value = false },
                sheetState = sheetState,
                isWideScreen = isWideScreen.value,
                dialogWidthFraction = 0.9f,
                content = { HistoryDialogContent(viewModel, showHistoryDialog) }
            )
        }
        // This dialog is composed on every pass, with its content driven by state.authState and
        // its input routed back to the view model.
        AuthorizationDialog(
            state = state.authState,
            onUserIdChange = viewModel::onAuthUserSelected,
            onPasswordChange = viewModel::onAuthPasswordChange,
            onConfirm = viewModel::confirmAuth,
            onDismiss = viewModel::closeAuth
        )

        if (showScanner.value) {
            // Remembering the lambdas keeps their identity stable across recompositions.
            val onDismiss = remember { { showScanner.value = false } }
            // A scanned value goes to the view model as a customer code, then the scanner closes.
            val onResult = remember(viewModel) { { result: String -> viewModel.onCustomerKodeScan(result); showScanner.value = false } }
            
            ScannerDialog(
                onDismiss = onDismiss,
                onCodeScanned = onResult
            )
        }
    }
}
