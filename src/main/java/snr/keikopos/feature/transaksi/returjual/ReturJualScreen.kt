/*
 * Builds the Compose screen for entering a return transaction (ReturJual) and for switching to its
 * list of past transactions. The screen keeps no business data of its own: it reads the current
 * ReturJualState from a remembered ReturJualViewModel and sends every user action back to that
 * view model. Three local flags control the product scanner, the customer search sheet and the
 * customer scanner; all other dialogs and sheets open and close from view model state. Keyboard
 * shortcuts are caught at a parent box before any child field sees them. Focus moves through
 * state.focusRequesterTarget, which the screen clears with resetFocus after each request.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager
import snr.keikopos.util.BackHandler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturJualScreen(
        onBack: () -> Unit,
) {
    // Both dependencies come from composition locals, so the screen works with whatever repository
    // switcher and session the surrounding tree provides.
    val repositorySwitcher = localRepositorySwitcher.current
    val sessionManager = localSessionManager.current
    // The view model is keyed only on repositorySwitcher: a new switcher instance rebuilds it and
    // drops its state. A different sessionManager does not, so the view model keeps the one it was
    // created with. It lives only as long as this composition.
    val viewModel =
            remember(repositorySwitcher) {
                ReturJualViewModel(repositorySwitcher, sessionManager)
            }
    // This is read on each recomposition, and every lambda below captures the value current when
    // it was built. That is why the key handler is re-remembered whenever state changes.
    val state = viewModel.state
    // When true, the create pane and the history list share one Row on screen. When false, history
    // opens as a separate mobile sheet.
    val isWideScreen by AppState.isWideScreenState()

    // Back handler: if on history view, toggle back to create mode; otherwise go back
    val handleBack: () -> Unit = {
        if (state.showList) {
            viewModel.toggleView()
        } else {
            onBack()
        }
    }

    // The handler is always enabled, so every system back press goes through handleBack and never
    // skips the history-to-create step.
    BackHandler(true, handleBack)

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // barcodeFocus is passed to both the search bar and the toolbar. It is also the field focused
    // when returning to create mode.
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    // mainFocus is attached to the focusable container box below and receives focus when the list
    // view opens.
    val mainFocus = remember { FocusRequester() }

    // These flags are plain remembered UI state, not view model state. Open scanners or customer
    // sheets are therefore closed if the screen leaves composition.
    val showScanner = remember { mutableStateOf(false) }
    val showCariCustomer = remember { mutableStateOf(false) }
    val showCustomerScanner = remember { mutableStateOf(false) }

    // The effect restarts each time the target changes. Focus is requested only when AppState
    // reports a hardware keyboard, so on touch-only devices this effect focuses no field.
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            ReturJualState.FocusTarget.Barcode ->
                    if (AppState.isHardwareKeyboardAvailable) barcodeFocus.requestFocus()
            ReturJualState.FocusTarget.Qty ->
                    if (AppState.isHardwareKeyboardAvailable) qtyFocus.requestFocus()
            ReturJualState.FocusTarget.Harga ->
                    if (AppState.isHardwareKeyboardAvailable) hargaFocus.requestFocus()
            ReturJualState.FocusTarget.Satuan ->
                    if (AppState.isHardwareKeyboardAvailable) satuanFocus.requestFocus()
            else -> {}
        }
        // resetFocus runs only after a real target was handled, not for None or null. This lets a
        // later request for the same field change the effect key again and run once more.
        if (state.focusRequesterTarget != ReturJualState.FocusTarget.None &&
                        state.focusRequesterTarget != null
        ) {
            viewModel.resetFocus()
        }
    }

    // Keyboard shortcuts
    val onKeyEvent: (KeyEvent) -> Boolean = remember(state, viewModel, onBack, sessionManager) {
        { event: KeyEvent ->
            when {
                // Only KeyDown is handled. KeyUp and other event types return false and pass
                // through to the focused child.
                event.type == KeyEventType.KeyDown -> {
                    when (event.key) {
                        // Mirrors handleBack, so Escape and the system back press behave the same
                        // way.
                        Key.Escape -> {
                            if (state.showList) viewModel.toggleView()
                            else onBack()
                            true
                        }
                        // F5 is consumed even in list view, where it does nothing.
                        Key.F5 -> {
                            if (!state.showList) viewModel.openFindBarang()
                            true
                        }
                        // Insert is always consumed. In list view it only switches back to the
                        // create view and does not call newTransaction.
                        Key.Insert -> {
                            if (state.showList) viewModel.toggleView()
                            else viewModel.newTransaction()
                            true
                        }
                        // Plain B, or Ctrl+B when the check fails, returns false so the letter
                        // still reaches a text field. If tipeUsaha is null, contains(null) is
                        // false and nothing opens.
                        Key.B -> {
                            if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                                val ss = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                                if (ss.contains(sessionManager.currentPerusahaan?.tipeUsaha)) {
                                    // Targets the last cart row. For example, with 3 items the
                                    // index is 2.
                                    viewModel.openBatchDialog(state.cartItems.size - 1)
                                    true
                                } else false
                            } else false
                        }
                        // Because this runs in onPreviewKeyEvent, Delete removes the last cart
                        // item even while a text field has focus, and the field never receives the
                        // key.
                        Key.Delete -> {
                            if (state.cartItems.isNotEmpty()) {
                                viewModel.removeItem(state.cartItems.size - 1)
                                true
                            } else false
                        }
                        // Unlike Ctrl+B, F3 opens the batch dialog for the last item without
                        // checking tipeUsaha.
                        Key.F3 -> {
                            if (state.cartItems.isNotEmpty()) {
                                viewModel.openBatchDialog(state.cartItems.size - 1)
                                true
                            } else false
                        }
                        else -> false
                    }
                }
                else -> false
            }
        }
    }

    // Show toast messages
    LaunchedEffect(state.toastMessage) {
        // showSnackbar suspends until the snackbar is dismissed, and only then is the message
        // consumed. If toastMessage changes first, the effect is cancelled and restarts with the
        // new message, so consumeToast is not called for the earlier one.
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Auto-focus
    LaunchedEffect(state.showList) {
        // Also runs on first composition, because the effect is keyed on showList.
        if (!state.showList) {
            // The 300 ms delay comes before focusing, presumably so the pane switch finishes
            // laying out and the requester has a node to attach to. The same hardware-keyboard
            // check as the focus effect applies.
            delay(300)
            if (AppState.isHardwareKeyboardAvailable) barcodeFocus.requestFocus()
        } else {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable) mainFocus.requestFocus()
        }
    }

    // ===== MOBILE History Sheet =====
    if (!isWideScreen && state.showList) {
        // Only on narrow screens. On wide screens, history is drawn as the right panel of the main
        // Row instead.
        ReturJualHistoryMobileSheet(
                state = state,
                viewModel = viewModel,
                onDismiss = { viewModel.toggleView() },
        )
    }

    // ===== Main Layout =====
    Scaffold(
            topBar = {
                ReturJualTopBar(state, viewModel, handleBack)
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState) { data ->
                    Snackbar(data, shape = MaterialTheme.shapes.large)
                }
            },
            containerColor = Color.Transparent
    ) { paddingValues ->
        // Content area with padding
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // onPreviewKeyEvent sees key events on their way down to the focused child, so
            // shortcuts work while typing in the search field.
            Box(Modifier.onPreviewKeyEvent(onKeyEvent)) {
                // This Box holds mainFocus and is focusable, so in list view focus has somewhere
                // to land inside the onKeyEvent box when no text field is shown.
                Box(
                        modifier = Modifier.fillMaxSize().focusRequester(mainFocus).focusable(),
                        contentAlignment = Alignment.Center,
                ) {
                    // In this branch isWide is fixed to true. The left panel shows only when
                    // showList is false and the right panel only when it is true, so exactly one
                    // of them is drawn.
                    if (isWideScreen) {
                        // DESKTOP: Dual pane or Single focused pane
                        val isWide = true

                        // Responsive Layout
                        Row(
                                modifier =
                                        Modifier.fillMaxSize()
                                                .padding(
                                                        horizontal = Spacing.l,
                                                        vertical = Spacing.m
                                                ),
                                horizontalArrangement = Arrangement.spacedBy(Spacing.l),
                        ) {
                            // LEFT PANEL
                            // Hide if toggleView is active (state.showList)
                            if (isWide && !state.showList) {
                                // Create pane: search, customer, item list and toolbar, stacked
                                // top to bottom.
                                Column(
                                        modifier =
                                                Modifier.weight(1f)
                                                        .fillMaxHeight()
                                                        .padding(
                                                                bottom = Spacing.xxxl
                                                        ), // Padding for scroll
                                        verticalArrangement = Arrangement.spacedBy(Spacing.m),
                                ) {
                                    // Row: Search
                                    ReturJualSearchBar(
                                            searchQuery = state.searchQuery,
                                            onSearchQueryChange = viewModel::onSearchQueryChanged,
                                            context = state.searchContext,
                                            onContextChange = viewModel::onSearchContextChanged,
                                            onAddItem = { viewModel.addItemFromSearch(1.0) },
                                            onScanClick = { showScanner.value = true },
                                            focusRequester = barcodeFocus,
                                    )

                                    // Row: Customer
                                    ReturJualInfoPlaceholders(
                                            viewModel = viewModel,
                                            onCariCustomerClick = { showCariCustomer.value = true },
                                            onScanCustomerClick = {
                                                showCustomerScanner.value = true
                                            },
                                    )

                                    // Row: Items List
                                    Box(modifier = Modifier.weight(1f)) {
                                        // The weighted Box gives the item list all height left
                                        // over after the search bar, customer row and toolbar.
                                        ReturJualItemList(
                                                viewModel = viewModel,
                                                modifier = Modifier.fillMaxSize(),
                                        )
                                    }

                                    // Row: Toolbar
                                    ReturJualToolbar(
                                            viewModel = viewModel,
                                            onBatchClick = {
                                                if (state.cartItems.isNotEmpty()) {
                                                    // Same business-type gate as Ctrl+B. For any other
                                                    // tipeUsaha, or a null company, the toolbar batch
                                                    // action does nothing.
                                                    val ss = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                                                    if (ss.contains(
                                                                    sessionManager.currentPerusahaan
                                                                            ?.tipeUsaha
                                                            )
                                                    ) {
                                                        viewModel.openBatchDialog(
                                                                state.cartItems.size - 1
                                                        )
                                                    }
                                                }
                                            },
                                            focusRequester = barcodeFocus,
                                    )
                                }
                            }

                            // RIGHT PANEL
                            // Show if !isWide OR toggleView is active
                            if (!isWide || state.showList) {
                                // With isWide true here, the modifier is always weight(1f).
                                Column(
                                        modifier =
                                                Modifier.then(
                                                        if (isWide) Modifier.weight(1f)
                                                        else Modifier.width(450.dp)
                                                ),
                                        verticalArrangement = Arrangement.spacedBy(Spacing.m),
                                ) {
                                    // maxHeightLines is 0 in this branch.
                                    ReturJualListPanel(
                                            state = state,
                                            viewModel = viewModel,
                                            maxHeightLines = if (isWide) 0 else 20,
                                            modifier = Modifier.fillMaxHeight(),
                                    )
                                }
                            }
                        }
                    } else {

                        // Narrow layout: only the create pane is drawn inside the Row. History
                        // comes from the mobile sheet above.
                        Row(
                                modifier = Modifier.fillMaxSize().padding(Spacing.l),
                                horizontalArrangement = Arrangement.spacedBy(Spacing.l),
                        ) {
                            if (!state.showList) {
                                // Fixed at 450.dp wide rather than weighted, so the pane does not
                                // stretch across the screen.
                                Column(
                                        modifier =
                                                Modifier.width(450.dp)
                                                        .fillMaxHeight()
                                                        .padding(bottom = Spacing.xxxl),
                                        verticalArrangement = Arrangement.spacedBy(Spacing.m),
                                ) {
                                    // Row: Search
                                    ReturJualSearchBar(
                                            searchQuery = state.searchQuery,
                                            onSearchQueryChange = viewModel::onSearchQueryChanged,
                                            context = state.searchContext,
                                            onContextChange = viewModel::onSearchContextChanged,
                                            onAddItem = { viewModel.addItemFromSearch(1.0) },
                                            onScanClick = { showScanner.value = true },
                                            focusRequester = barcodeFocus,
                                    )

                                    // Row: Customer
                                    ReturJualInfoPlaceholders(
                                            viewModel = viewModel,
                                            onCariCustomerClick = { showCariCustomer.value = true },
                                            onScanCustomerClick = {
                                                showCustomerScanner.value = true
                                            },
                                    )
                                    // Row: Items List
                                    Box(modifier = Modifier.weight(1f)) {
                                        ReturJualItemList(
                                                viewModel = viewModel,
                                                modifier = Modifier.fillMaxSize(),
                                        )
                                    }

                                    // Row: Toolbar
                                    ReturJualToolbar(
                                            viewModel = viewModel,
                                            onBatchClick = {
                                                if (state.cartItems.isNotEmpty()) {
                                                    // Same business-type check as the wide layout and
                                                    // the Ctrl+B shortcut.
                                                    val ss = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                                                    if (ss.contains(
                                                                    sessionManager.currentPerusahaan
                                                                            ?.tipeUsaha
                                                            )
                                                    ) {
                                                        viewModel.openBatchDialog(
                                                                state.cartItems.size - 1
                                                        )
                                                    }
                                                }
                                            },
                                            focusRequester = barcodeFocus,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ============ MODAL DIALOGS ============

    FindBarangModal(
            visible =
                    state.showFindBarangModal,
            currentLokasi = state.selectedLokasi,
            onClose = { viewModel.closeFindBarang() },
            onSelect = { barang ->
                viewModel.selectFindBarangItem(barang)
            },
    )

    // Always composed; visibility comes from state.showBatchDialog. The chosen noBatch and
    // tglExpired go back to the view model, and dismissal calls closeBatchDialog.
    BatchDialog(
            state.showBatchDialog, true, state.batchDialogNoBatch, state.batchDialogTglExpired, state.batchDialogAvailable,
            { noBatch, tglExpired -> viewModel.onBatchDialogSelect(noBatch, tglExpired) }, { viewModel.closeBatchDialog() }
    )

    // Authorization Dialog
    AuthorizationDialog(
            state = state.authState,
            onUserSelected = viewModel::onAuthUserSelected,
            onPasswordChange = viewModel::onAuthPasswordChange,
            onConfirm = viewModel::confirmAuth,
            onDismiss = viewModel::closeAuth,
    )

    // Scanner
    if (showScanner.value) {
        // Each scan passes the code to onBarcodeScanned, then calls addItemFromSearch(1.0) in the
        // same way as the search bar's add action. It then closes the scanner, so one scan adds at
        // most one item.
        ScannerDialog(
                onDismiss = { showScanner.value = false },
                onCodeScanned = { code ->
                    viewModel.onBarcodeScanned(code)
                    viewModel.addItemFromSearch(1.0)
                    showScanner.value = false
                },
        )
    }

    // Customer Cari Modal
    if (showCariCustomer.value) {
        // Remembered inside the if block, so each opening starts with a fresh sheet state.
        // skipPartiallyExpanded makes it open fully.
        val modalSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // widthRatio 0.6f sizes the sheet to 60% of the width when isWideScreen is true.
        CommonResponsiveSheet(
                expand = showCariCustomer.value,
                onDismiss = { showCariCustomer.value = false },
                sheetState = modalSheetState,
                isWideScreenState = isWideScreen,
                widthRatio = 0.6f,
        ) {
            // The customer search dialog works directly on the view model and closes the sheet
            // through the same flag.
            ReturJualCariCustomerDialog(
                    viewModel = viewModel,
                    onDismiss = { showCariCustomer.value = false },
            )
        }
    }

    // Customer Barcode Scanner
    if (showCustomerScanner.value) {
        // Unlike the product scanner, this only forwards the code and closes. No item is added.
        ScannerDialog(
                onDismiss = { showCustomerScanner.value = false },
                onCodeScanned = { code ->
                    viewModel.onCustomerBarcodeScanned(code)
                    showCustomerScanner.value = false
                },
        )
    }

    // Variant Selector
    if (state.showVarianSelector) {
        // Shown while showVarianSelector is true. It closes only when the view model clears that
        // flag through dismissVarian or onVarianSelected. subtitle falls back to "" when no
        // product is selected.
        VarianListSheet(
                expand = true,
                onDismiss = { viewModel.dismissVarian() },
                varianList = state.varianOptions,
                onVarianSelected = { varian -> viewModel.onVarianSelected(varian) },
                subtitle = state.selectedBarang?.nama ?: "",
        )
    }

    // Unit Selector
    if (state.showUnitSelector) {
        // Filter out units already in cart
        val unitIdsInCart = state.cartItems.mapNotNull { it.unitId }.toSet()
        // Items with a null unitId are skipped by mapNotNull and hide no option. For example, if
        // the cart holds unit ids {2, 5} and the options are 1, 2 and 5, only unit 1 is offered.
        val filteredUnitOptions = state.unitOptions.filter { it.id !in unitIdsInCart }
        // hargaBeli takes the selected product's harga, or 0.0 when no product is selected.
        UnitListSheet(
                expand = true,
                onDismiss = { viewModel.dismissUnit() },
                unitList = filteredUnitOptions,
                onUnitSelected = { unit -> viewModel.onUnitSelected(unit) },
                subtitle = state.selectedBarang?.nama ?: "",
                hargaBeli = state.selectedBarang?.harga ?: 0.0,
        )
    }
}
