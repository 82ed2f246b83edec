/*
 * Builds the sales (penjualan) screen. It reads `viewModel.state`, turns its flags into the
 * scaffold, sheets, dialogs and modals, and routes every user action back to a view model call.
 * Sheet and scanner flags live here as `MutableState` objects and are handed to
 * `PenjualanScaffold`, so its buttons can open them while this host composes them. Focus moves in
 * two steps: the view model sets `focusRequesterTarget`, an effect here requests that field's
 * focus and then calls `consumeFocus`. Closing with items in the cart runs through the caller's
 * `requestClose` flag, the cancel confirmation, the void reason dialog, and finally
 * `onCloseCompleted`.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.delay
import snr.keikopos.LocalSessionManager
import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.ui.ChangeModal
import snr.keikopos.feature.transaksi.penjualan.ui.EditItemModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindMopulPriceModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidDetailModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPrepaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingSaveConfirmModal
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.util.BackHandler

/**
 * Hosts the whole sales screen. `onCartChanged` reports whether the cart holds items.
 * `requestClose` is a flag owned by the caller: setting it to true starts the cancel-and-void flow
 * below, and it is reset once the flow ends. `onCloseCompleted` runs only after a pending close
 * sees an empty cart with no void dialog open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCartChanged: (hasItems: Boolean) -> Unit = {},
    requestClose: MutableState<Boolean>? = null,
    onCloseCompleted: (() -> Unit)? = null
) {
    // Every effect and dialog below keys on or reads fields of this snapshot, so they react when
    // the view model publishes a new state.
    val state = viewModel.state
    // Keyed on item count, so it fires on first composition and when items are added or removed,
    // but not when a line's qty or price changes.
    LaunchedEffect(state.cartItems.size) {
        onCartChanged(state.cartItems.isNotEmpty())
    }
    // This reads the current value for local branching. The scaffold receives
    // `AppState.isWideScreenState` itself rather than this value.
    val isWideScreen by AppState.isWideScreenState
    // Evaluated once per composition lifetime; a platform name containing "desktop" or "java"
    // counts as desktop.
    val isDesktop = remember { getPlatform().name.lowercase().let { it.contains("desktop") || it.contains("java") } }
    // One host for all transient messages. The toast effect below, the scaffold and the resep
    // sheet all post to it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Priority order: a non-empty cart asks to cancel first, then an open history panel closes,
    // and only then does the screen leave.
    BackHandler(enabled = true) {
        if (state.cartItems.isNotEmpty()) {
            // Passes true. The request-close effect further down calls `confirmCancel(false)` for
            // the same dialog.
            viewModel.confirmCancel(true)
        } else if (state.showHistory) {
            viewModel.toggleHistory()
        } else {
            onBack()
        }
    }
    // There is one requester for each `FocusTarget` case handled in the focus effect. Each is
    // remembered so its identity survives recomposition. The fields that receive them in the
    // scaffold and sheets attach them, and `requestFocus` fails on a requester no field has
    // attached.
    val kodeFocusRequester = remember { FocusRequester() }
    val qtyFocusRequester = remember { FocusRequester() }
    val hargaFocusRequester = remember { FocusRequester() }
    val discFocusRequester = remember { FocusRequester() }
    val satuanFocusRequester = remember { FocusRequester() }
    val cashFocusRequester = remember { FocusRequester() }
    val cardFocusRequester = remember { FocusRequester() }
    val bankFocusRequester = remember { FocusRequester() }
    val noKartuFocusRequester = remember { FocusRequester() }
    val customerFocusRequester = remember { FocusRequester() }
    val discAkhirFocusRequester = remember { FocusRequester() }
    val noHpFocusRequester = remember { FocusRequester() }
    val simpanFocusRequester = remember { FocusRequester() }
    val cetakFocusRequester = remember { FocusRequester() }
    val pendingFocusRequester = remember { FocusRequester() }
    val dialogFocusRequester = remember { FocusRequester() }
    val historyFocusRequester = remember { FocusRequester() }
    // Created here rather than inside the `if` blocks, so these sheet states outlive each open and
    // close of their sheet. `skipPartiallyExpanded` makes the sheets open fully.
    val ppobSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val paymentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val dialogSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each flag is kept both as a `MutableState`, which is passed down so children can flip it,
    // and as a delegated `var` for the reads and writes in this function. Both refer to the same
    // state.
    val showPpobSheetState = remember { mutableStateOf(false) }
    var showPpobSheet by showPpobSheetState
    val showPaymentSheetState = remember { mutableStateOf(false) }
    var showPaymentSheet by showPaymentSheetState
    val showResepSheetState = remember { mutableStateOf(false) }
    var showResepSheet by showResepSheetState
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    val showCustomerScannerState = remember { mutableStateOf(false) }
    var showCustomerScanner by showCustomerScannerState


    // PPOB service input: sync with state, cursor placed at the end
    val serviceTFVState = remember { mutableStateOf(TextFieldValue(state.selectedService)) }
    // The same `MutableState` is given to the PPOB sheet and the scaffold, and their text fields
    // write it directly.
    var serviceTFV by serviceTFVState
    // Pushes only when the text differs from the state. Echoing the user's own edits back would
    // rebuild the value and reset the cursor while typing. When the state does change, the cursor
    // is placed after the last character.
    LaunchedEffect(state.selectedService) {
        if (serviceTFV.text != state.selectedService) {
            serviceTFV = TextFieldValue(state.selectedService, selection = TextRange(state.selectedService.length))
        }
    }

    // Initial focus goes to the code field only with a hardware keyboard, so touch devices do not
    // get the soft keyboard on entry.
    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) {
            viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
        }
    }

    // AutoFocus for ChangeModal
    LaunchedEffect(state.showChangeModal) {
        // Only the switch to true does anything. When the modal closes, the effect re-runs but
        // skips the branch.
        if (state.showChangeModal) {
            // Closing the payment sheet here means a finished payment never leaves the sheet over
            // the change modal.
            showPaymentSheet = false
            // Gives the payment sheet time to leave and ChangeModal time to attach
            // dialogFocusRequester. ChangeModal is only composed while showChangeModal is true,
            // and requestFocus on an unattached requester fails.
            delay(100)
            // The requester belongs to `ChangeModal`. The 100 ms delay above is what makes this
            // call land after the modal has composed.
            dialogFocusRequester.requestFocus()
        }
    }
    // Every focus jump is skipped without a hardware keyboard.
    LaunchedEffect(state.focusRequesterTarget) {
        if (AppState.isHardwareKeyboardAvailable()) {
            when (state.focusRequesterTarget) {
                // Each case maps one `FocusTarget` to the requester of the same name declared
                // above.
                PenjualanState.FocusTarget.Kode -> kodeFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Qty -> qtyFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Harga -> hargaFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Disc -> discFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Satuan -> satuanFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Cash -> cashFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Card -> cardFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Bank -> bankFocusRequester.requestFocus()
                PenjualanState.FocusTarget.NoKartu -> noKartuFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Customer -> customerFocusRequester.requestFocus()
                PenjualanState.FocusTarget.DiscAkhir -> discAkhirFocusRequester.requestFocus()
                PenjualanState.FocusTarget.NoHp -> noHpFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Simpan -> simpanFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Cetak -> cetakFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Pending -> pendingFocusRequester.requestFocus()
                PenjualanState.FocusTarget.History -> {
                    // The history panel or sheet is composed in the same pass that sets this
                    // target, so the short wait lets historyFocusRequester attach first.
                    delay(100)
                    historyFocusRequester.requestFocus()
                }
                else -> {}
            }
        }
        // Resets the target so a later request for the same field changes the key and re-runs this
        // effect. The reset happens even without a hardware keyboard, so no stale target survives.
        if (state.focusRequesterTarget != PenjualanState.FocusTarget.None) {
            // Without this reset, a second request for the same field would leave the key
            // unchanged and the effect would not run.
            viewModel.consumeFocus()
        }
    }

    // Show toast messages
    LaunchedEffect(state.toastMessage) {
        // `showSnackbar` suspends until the snackbar is dismissed or times out, so `consumeToast`
        // runs only after the message has been on screen. If a different message arrives first,
        // the key changes, this run is cancelled and its snackbar is dropped.
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeToast()
        }
    }


    // Auto-sync totalBayar to cashInput in non-card mode
    LaunchedEffect(state.totalBayar) {
        // In cash mode the cash field is overwritten with the formatted total every time the total
        // changes. For example, adding an item that raises the total replaces whatever amount was
        // typed. Card mode leaves the cash input alone.
        if (!state.isCardPayment) {
            // `formatInputNumber` turns the numeric total into the text form the cash field
            // expects.
            viewModel.onCashInputChange(formatInputNumber(state.totalBayar))
        }
    }

    // This is nullable here. The scaffold call asserts that it is present, and the kas and setting
    // pushes use safe calls.
    val navigator = LocalNavigator.current
    val sessionManager = LocalSessionManager.current
    // `currentPerusahaan` is null when the session has no company. `currentTipeUsaha` then stays
    // null: the scaffold receives "" and the resep sheet stays closed.
    val currentPerusahaan = sessionManager.currentPerusahaan
    val currentTipeUsaha = currentPerusahaan?.tipeUsaha
    // This singleton is read only for `iakApiKey`. Everything else uses the `sessionManager` from
    // the composition local.
    val sessionDataForResep = SessionManager.getInstance()

    // The PPOB panel appears only when an iakApiKey is set in the session; a null or blank key
    // hides it.
    val showPpobPanel = !sessionDataForResep.iakApiKey.isNullOrBlank()

    // The sheet is composed only while the flag is true. Dismissing it clears the flag, and the
    // remembered `ppobSheetState` keeps its state across openings.
    if (showPpobSheet) {
        CommonManagedModalBottomSheet(
            showSheet = true,
            onDismissRequest = { showPpobSheet = false },
            sheetState = ppobSheetState,
        ) {
            // The phone-number field in this sheet attaches `noHpFocusRequester`, so a `NoHp`
            // focus target only lands while the sheet is open or the scaffold shows its own field.
            penjualanScreenNoHpSheetContent(state, viewModel, noHpFocusRequester, serviceTFVState)
        }
    }

    // Opened by the scaffold through `showPaymentSheetState`. It closes on dismiss, or from the
    // change-modal effect once a payment produces change.
    if (showPaymentSheet) {
        CommonManagedModalBottomSheet(
            showSheet = true,
            onDismissRequest = { showPaymentSheet = false },
            sheetState = paymentSheetState,
        ) {
            // The payment fields inside attach the cash, card, bank, card-number, discount and
            // button requesters. Focus targets for those fields work through whichever copy is
            // composed.
            PenjualanMobileBox(
                state, viewModel, isDesktop,
                discAkhirFocusRequester, bankFocusRequester,
                noKartuFocusRequester, cardFocusRequester,
                cashFocusRequester, simpanFocusRequester,
                cetakFocusRequester, pendingFocusRequester,
            )
        }
    }

    // Narrow screens show history as a sheet. Wide screens leave it to the main content.
    if (!isWideScreen && state.showHistory) {
        // On a narrow screen this sheet owns `historyFocusRequester`. On a wide screen the
        // scaffold's history panel is expected to attach it.
        PenjualanHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleHistory() },
            historyFocusRequester = historyFocusRequester
        )
    } else if (state.showEditVarian) {
        // Without the history sheet, the edit item's "Ubah" opens the variant list here.
        VarianListSheet(true, { viewModel.onEditVarianChange("", "") }, state.editVarianList, { v -> historyVarianEdit(viewModel, v) },
            kodeBarang = state.cartItems.getOrNull(state.editItemIndex)?.kodeBarang ?: "")
    }

    // Show BatchDialog
    BatchDialog(
        visible = state.showBatchDialog,
        false,
        noBatch = state.batchDialogNoBatch,
        tglExpired = state.batchDialogTglExpired,
        available = state.batchDialogAvailable,
        onSelect = { noBatch, tglExpired -> batchDialogSelected(viewModel, noBatch, tglExpired) },
        onDismiss = { viewModel.closeBatchDialog() }
    )

    if (showResepSheet) {
        // Only these business types get the resep sheet. For other types nothing is composed even
        // while showResepSheet is true.
        val resepTypes = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
        // A null `tipeUsaha` is not in the list, so a session without a company never shows the
        // resep form.
        if (currentTipeUsaha in resepTypes) {
            // Remembered inside the branch, so the sheet state is recreated each time the sheet
            // opens.
            val resepSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            CommonManagedModalBottomSheet(
                showSheet = true,
                onDismissRequest = { showResepSheet = false },
                sheetState = resepSheetState,
            ) {
                // It receives the flag's `MutableState` so the form can close its own sheet on
                // save or dismiss.
                PenjualanResepSheet(viewModel, sessionManager, snackbarHostState, showResepSheetState)
            }
        }
    }

    // Main Container — gradient background
    CommonGradientBackground(modifier = Modifier.fillMaxSize()) {

        // Most requesters and all the local sheet and scanner flags go in as `MutableState`, so
        // the scaffold's buttons and shortcuts can open sheets and move focus without owning any
        // of this host's state.
        PenjualanScaffold(
            state = state,
            viewModel = viewModel,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            navigator = navigator!!,
            showPpobPanel = showPpobPanel,
            isWideScreen = AppState.isWideScreenState,
            showPpobSheet = showPpobSheetState,
            showPaymentSheet = showPaymentSheetState,
            snackbarHostState = snackbarHostState,
            currentTipeUsaha = currentTipeUsaha ?: "",
            onBack = onBack,
            customerFocusRequester = customerFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester,
            hargaFocusRequester = hargaFocusRequester,
            discFocusRequester = discFocusRequester,
            showResepSheet = showResepSheetState,
            historyFocusRequester = historyFocusRequester,
            isDesktop = isDesktop,
            kodeFocusRequester = kodeFocusRequester,
            qtyFocusRequester = qtyFocusRequester,
            satuanFocusRequester = satuanFocusRequester,
            cardFocusRequester = cardFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            serviceTFV = serviceTFVState,
            showScanner = showScannerState,
            showCustomerScanner = showCustomerScannerState,
        )
    }

    // Composed only while `showChangeModal` is true, which is also what lets the focus effect
    // above find `dialogFocusRequester` attached.
    if (state.showChangeModal) {
        ChangeModal(
            visible = true,
            change = state.lastChange,
            onDismiss = { viewModel.closeChangeModal() },
            confirmFocusRequester = dialogFocusRequester
        )
    }

    // Always composed; its own `visible` flag decides whether anything shows. `isSaving` lets the
    // modal reflect a save in progress after confirm.
    PendingSaveConfirmModal(
        visible = state.isPendingSaveVisible,
        isSaving = state.isSaving,
        onConfirm = { viewModel.confirmPendingSave() },
        onDismiss = { viewModel.closePendingSave() }
    )

    // With `multiSelect` on, a single pick goes to `onBarangSelectedFromModal` and a batch pick
    // goes to `onMultipleBarangSelected`.
    FindBarangModal(
        visible = state.isFindBarangVisible,
        currentLokasi = state.selectedLokasi,
        onClose = { viewModel.closeFindBarang() },
        onSelect = { barang -> viewModel.onBarangSelectedFromModal(barang) },
        multiSelect = true,
        onMultiSelect = { items -> viewModel.onMultipleBarangSelected(items) }
    )

    // A chosen customer goes to `addSelectedCustomer`. Closing without a choice only calls
    // `closeFindCustomer`.
    FindCustomerModal(
        visible = state.isFindCustomerVisible,
        onDismiss = { viewModel.closeFindCustomer() },
        onSelect = { customer -> viewModel.addSelectedCustomer(customer) }
    )

    // On a narrow screen this is a sheet at half height using `dialogSheetState`. `isWideScreen`
    // lets `CommonResponsiveSheet` pick another form on wide screens.
    if (state.isAddCustomerVisible) {
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { viewModel.closeAddCustomer() },
            sheetState = dialogSheetState,
            isWideScreen = isWideScreen,
            sheetHeightFraction = 0.5f,
        ) {
            // The customer form reads and writes through the view model only. Closing runs
            // `closeAddCustomer`.
            CustomerSheetContent(viewModel)
        }
    }

    // === MOPUL Modals ===

    // Find Mopul Price Modal
    FindMopulPriceModal(
        visible = state.isFindMopulVisible,
        onDismiss = { viewModel.closeFindMopul() },
        onSelect = { item -> viewModel.onMopulSelectedFromModal(item) }
    )

    // Prepaid: list modal
    MopulPrepaidListModal(
        visible = state.isPrepaidListVisible,
        items = state.prepaidList,
        onSelect = { item -> viewModel.selectPrepaidItem(item) },
        onDismiss = { viewModel.closePrepaidList() },
        isFetchingList = state.isFetchingPrepaidList
    )

    // Postpaid: list modal
    MopulPostpaidListModal(
        visible = state.isPostpaidListVisible,
        items = state.postpaidList,
        onSelect = { postpaid -> viewModel.onPostpaidSelected(postpaid) },
        onDismiss = { viewModel.closePostpaidList() },
        isFetchingList = state.isFetchingPostpaidList
    )

    // Postpaid: detail modal (CEK/BAYAR)
    MopulPostpaidDetailModal(
        visible = state.isPostpaidDetailVisible,
        selectedPostpaid = state.selectedPostpaidItem,
        onCekTagihan = { postpaid -> viewModel.checkPostpaidStatus(postpaid) },
        onBayar = { postpaid -> viewModel.payPostpaid(postpaid) },
        onDismiss = { viewModel.closePostpaidDetail() },
        isMopulProcessing = state.isMopulProcessing
    )

    // Besides the pending list, this modal gets the full set of history filters: source, date
    // preset, custom range and search. Each change is sent to its own view model handler.
    PendingListModal(
        visible = state.isPendingVisible,
        pending = state.pendingList,
        onSelect = { item -> viewModel.applyPending(item) },
        onDismiss = { viewModel.closePendingList() },
        historySource = state.historySourceIsServer,
        historyDateFilter = state.historyDateFilter,
        historyDateOptions = state.historyDateOptions,
        onHistoryDateFilterChange = { v -> viewModel.onHistoryDateFilterChange(v) },
        historyStartDate = state.historyStartDate,
        historyEndDate = state.historyEndDate,
        onHistoryStartDateChange = { v -> viewModel.onHistoryStartDateChange(v) },
        onHistoryEndDateChange = { v -> viewModel.onHistoryEndDateChange(v) },
        historySearchQuery = state.historySearchQuery,
        onHistorySearchQueryChange = { v -> viewModel.onHistorySearchQueryChange(v) },
        historySearchCategory = state.historySearchCategory,
        onHistorySearchCategoryChange = { v -> viewModel.onHistorySearchCategoryChange(v) },
        historySearchCategories = state.historySearchCategories,
    )

    // With a kas screen waiting, no confirm dialog is shown. A non-empty cart goes straight to the
    // void reason, and an empty cart navigates at once. These calls run during composition, so
    // they rely on closeConfirmCancel clearing isConfirmCancelVisible.
    if (state.isConfirmCancelVisible) {
        // Check kas override navigation first
        if (state.pendingKasNavigation != null) {
            if (state.cartItems.isNotEmpty()) {
                viewModel.closeConfirmCancel()
                viewModel.showVoidReason()
            } else {
                viewModel.closeConfirmCancel()
                // The consumed value picks the screen. Any value other than "kas_keluar" or
                // "kas_masuk" pushes nothing.
                val kasScreen = viewModel.consumePendingKasNavigation()
                if (kasScreen == "kas_keluar") {
                    navigator?.push(KasKeluarFullScreenBinding())
                } else if (kasScreen == "kas_masuk") {
                    navigator?.push(KasMasukFullScreenBinding())
                }
            }
        } else if (state.cartItems.isEmpty()) {
            // Cart KOSONG -> simple confirm, tanpa void reason
            CustomDialog(
                title = "Konfirmasi Batal",
                message = "Batalkan Transaksi ini?",
                onDismiss = { viewModel.closeConfirmCancel() },
                onConfirm = {
                    viewModel.resetTransaction()
                    viewModel.closeConfirmCancel()
                    if (state.confirmCancelShouldClose) onBack()
                },
                onCancelDialog = { viewModel.closeConfirmCancel() },
                confirmButtonText = "Ya Batalkan",
                cancelButtonText = "Tidak",
                closeButtonText = "Tutup",
                type = DialogType.QUESTION
            )
        } else {
            // Cart BERISI -> void confirm dengan reason
            val totalCart = state.cartItems.sumOf { it.subTotal ?: 0.0 }
            // Lines with a null subTotal count as 0 in the total shown.
            val confirmMsg = "Cart berisi ${state.cartItems.size} item (${formatCurrency(totalCart)}). Transaksi ini akan tercatat sebagai void log."
            // Backing out drops a pending close request; a Back (shouldClose) closes once the void is done.
            CustomDialog(
                title = "Batalkan Transaksi?",
                message = confirmMsg,
                onDismiss = { viewModel.closeConfirmCancel(); requestClose?.value = false },
                onConfirm = {
                    viewModel.closeConfirmCancel()
                    viewModel.showVoidReason()
                    if (state.confirmCancelShouldClose) requestClose?.value = true
                },
                onCancelDialog = { viewModel.closeConfirmCancel(); requestClose?.value = false },
                confirmButtonText = "Ya, Catat Void",
                cancelButtonText = "Kembali",
                closeButtonText = "Tutup",
                type = DialogType.QUESTION
            )
        }
    }

    // The three buttons lead to three separate outcomes (Yes, No and Cancel), and each one calls
    // its own view model handler, so the view model decides what happens to the payment.
    if (state.showUnderpaidConfirmation) {
        CustomDialog(
            title = "Kurang Bayar",
            message = "Jumlah Bayar kurang dari Total. Bayar sisanya dengan kartu?",
            onConfirm = { viewModel.handleUnderpaidYes() },
            onDismiss = { viewModel.handleUnderpaidNo() },
            onCancelDialog = { viewModel.handleUnderpaidCancel() },
            confirmButtonText = "Ya",
            cancelButtonText = "Lanjut Simpan",
            closeButtonText = "Batal",
            type = DialogType.QUESTION
        )
    }

    // Upgrade dialog
    if (state.showUpgradeDialog) {
        // Falls back to a generic limit message when the view model gives none.
        val upgradeMessage = state.upgradeMessage ?: "Batas paket tercapai untuk paket Anda."
        // Confirming tries to open the settings screen and then clears the flag. Dismissing or
        // cancelling only clears the flag.
        CustomDialog(
            title = "Batas Paket Tercapai",
            message = upgradeMessage,
            onConfirm = {
                // Arahkan ke Setting untuk upgrade
                try {
                    // A failed navigation leaves the user on this screen. The dialog is cleared
                    // either way.
                    navigator?.push(SettingScreen())
                } catch (_: Exception) {
                    // Navigation error — stay on current screen
                }
                viewModel.clearUpgradeDialog()
            },
            onDismiss = { viewModel.clearUpgradeDialog() },
            onCancelDialog = { viewModel.clearUpgradeDialog() },
            confirmButtonText = "Upgrade",
            cancelButtonText = "Tutup",
            closeButtonText = "Batal",
        )
    }

    // Edit Item Modal
    val editItem = state.cartItems.getOrNull(state.editItemIndex)
    // Label of the edited item's variant, e.g. "nilai1 / nilai2"
    val editVarianLabel = editItem?.varianId?.let { vId ->
        state.editVarianList.find { it.id == vId }?.let { v ->
            buildString {
                // For nilai1 "M" and nilai2 "Merah" the label is "M / Merah". A null nilai2 gives
                // just "M", and a missing or unmatched variant gives "".
                append(v.nilai1 ?: "")
                // A null `nilai2` skips the separator, so no trailing " / " appears.
                if (v.nilai2 != null) {
                    append(" / " + v.nilai2)
                }
            }
        }
    } ?: ""
    // Arguments are positional, so their order must follow EditItemModal's parameter list.
    EditItemModal(
        state.isEditItemVisible,
        editItem,
        state.editQtyInput,
        state.editHargaInput,
        state.editDiscountInput,
        state.editSatuanInput,
        state.editLokasiInput,
        editVarianLabel,
        state.autoDisc,
        state.availableSatuan.mapNotNull { it.satuan },
        state.availableLokasi,
        { viewModel.onEditQtyChange(it) },
        { viewModel.onEditHargaChange(it) },
        { viewModel.onEditDiscountChange(it) },
        { viewModel.onEditSatuanChange(it) },
        { viewModel.onEditLokasiChange(it) },
        { viewModel.openEditItemVarian(state.editItemIndex) },
        { viewModel.saveEditItem() },
        { viewModel.closeEditItem() }
    )

    // === AUTHORIZATION DIALOG (reusable global component) ===
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = { viewModel.onAuthUserSelected(it) },
        onPasswordChange = { viewModel.onAuthPasswordChange(it) },
        onConfirm = { viewModel.confirmAuth() },
        onDismiss = { viewModel.closeAuth() }
    )

    // === VOID REASON DIALOG ===
    val voidReasonFocusRequester = remember { FocusRequester() }
    // Both this flag and `voidPreview` must be set for the dialog to appear.
    if (state.showVoidReasonDialog) {
        // The preview is read once per composition, so the title and button text below come from
        // the same snapshot.
        val vp = state.voidPreview
        // Because this effect sits inside the `if`, it starts each time the dialog is shown and is
        // dropped when it hides.
        LaunchedEffect(state.showVoidReasonDialog) {
            if (state.showVoidReasonDialog) {
                // The requester may not be attached yet on the first frame, so a failed focus
                // request is ignored rather than crashing.
                try { voidReasonFocusRequester.requestFocus() } catch (_: Exception) {}
            }
        }
        // The dialog is skipped entirely while voidPreview is null, even if showVoidReasonDialog
        // is true.
        if (vp != null) {
            // voidType "VOID" gives "Alasan Pembatalan"; any other value gives "Alasan Pembatalan
            // Draft".
            val title = "Alasan ${if (vp.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"}"
            // The confirm label switches only when the total is strictly above
            // `VOID_SUPERVISOR_LIMIT`. A total equal to the limit still reads "Ya, Batalkan".
            // Dismissing clears `requestClose`, so backing out of the void also drops a pending
            // close.
            CustomDialog(
                title = title,
                onConfirm = { viewModel.confirmVoid() },
                onDismiss = { viewModel.closeVoidReason(); requestClose?.value = false },
                confirmButtonText = if (vp.total > VOID_SUPERVISOR_LIMIT) "Lanjut Verifikasi" else "Ya, Batalkan",
                cancelButtonText = "Kembali",
                buttonCount = 2,
                type = DialogType.WARNING,
                widthFraction = 0.5f
            ) {
                // The reason field inside attaches `voidReasonFocusRequester`, which the effect
                // above focuses.
                VoidConfirmationContent(vp, state, viewModel, voidReasonFocusRequester)
            }
        }
    }

    // Navigate to the pending kas screen once the void dialog is closed and the cart is empty
    LaunchedEffect(state.showVoidReasonDialog, state.pendingKasNavigation) {
        // The keys are only the dialog flag and the pending screen. If the cart is still non-empty
        // when they change, nothing happens until one of them changes again, since emptying the
        // cart alone does not re-run this.
        if (!state.showVoidReasonDialog && state.pendingKasNavigation != null) {
            if (state.cartItems.isEmpty()) {
                // Consuming first keeps this effect and the confirm-cancel branch above from
                // pushing the same kas screen twice.
                val kasScreen = viewModel.consumePendingKasNavigation()
                if (kasScreen == "kas_keluar") {
                    navigator?.push(KasKeluarFullScreenBinding())
                } else if (kasScreen == "kas_masuk") {
                    navigator?.push(KasMasukFullScreenBinding())
                }
            }
        }
    }

    // === REQUEST CLOSE: ask to cancel while the cart still has items and no void dialog is open ===
    LaunchedEffect(requestClose?.value) {
        // Asks for confirmation only while items remain and no void dialog is already open. An
        // empty cart is handled by the auto-close effect below.
        if (requestClose?.value == true && state.cartItems.isNotEmpty() && !state.showVoidReasonDialog) {
            // The `!showVoidReasonDialog` check stops a second cancel prompt from opening over a
            // void already in progress.
            viewModel.confirmCancel(false)
        }
    }

    // Auto-close after void dialog completes (dialog dismissed + cart empty + requestClose pending)
    LaunchedEffect(state.showVoidReasonDialog, requestClose?.value) {
        // The cart size is not a key, so this check runs only when the dialog flag or
        // `requestClose` changes. A cart emptied some other way does not trigger it by itself.
        if (requestClose?.value == true && !state.showVoidReasonDialog && state.cartItems.isEmpty()) {
            // The flag is cleared before the callback so the closing caller does not see a stale
            // true, and the request-close effect does not start again.
            requestClose.value = false
            onCloseCompleted?.invoke()
        }
    }

    // Shown when the view model raises `showSupervisorPinDialog`. Confirm and dismiss go straight
    // to its PIN handlers, and the content reads the entered PIN from state.
    if (state.showSupervisorPinDialog) {
        CustomDialog(
            title = "Verifikasi Supervisor",
            onConfirm = { viewModel.confirmSupervisorPin() },
            onDismiss = { viewModel.closeSupervisorPin() },
            confirmButtonText = "Verifikasi",
            cancelButtonText = "Batal",
            buttonCount = 2,
            type = DialogType.CRITICAL,
            widthFraction = 0.4f
        ) {
            VoidSupervisorContent(state, viewModel)
        }
    }

    // The item scanner and the customer scanner are separate dialogs with separate flags, so each
    // result goes to its own handler.
    if (showScanner) {
        // `showScanner` is still true when the result is passed, because the flag is cleared only
        // after `onScannerResult` returns.
        ScannerDialog(
            onDismiss = { showScanner = false },
            onScanSuccess = { viewModel.onScannerResult(showScanner, it); showScanner = false }
        )
    }
    if (showCustomerScanner) {
        // Same order as the item scanner: the handler gets the flag while it is still true, and
        // the flag is cleared afterwards.
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onScanSuccess = { viewModel.onCustomerScannerResult(showCustomerScanner, it); showCustomerScanner = false }
        )
    }

    // Variant picker for the item being added. The header shows the active item's name, or "" when
    // no item is active.
    if (state.showVarianSelector) {
        VarianListSheet(
            true,
            { viewModel.dismissVarian() },
            state.varianOptions,
            { varian -> viewModel.onVarianSelected(varian) },
            barangName = state.activeBarang?.nama ?: ""
        )
    }

    if (state.showUnitSelector) {
        // Units already in the cart are not offered again
        val unitIdsInCart = state.cartItems.mapNotNull { it.unitId }.toSet()
        // For example, unit options with ids 1, 2 and 3 and a cart already holding unit 2 leave 1
        // and 3. Two remain, so multi-select is turned on.
        val availableUnits = state.unitOptions.filter { it.id !in unitIdsInCart }
        // Multi-select is offered only when more than one unit remains after filtering.
        UnitListSheet(
            true,
            { viewModel.dismissUnit() },
            availableUnits,
            { unit -> viewModel.onUnitSelected(unit) },
            { units -> viewModel.onUnitsSelected(units) },
            availableUnits.size > 1,
            state.activeBarang?.nama ?: "",
            state.activeBarang?.harga ?: 0.0
        )
    }
} // end PenjualanScreen
