/*
 * Runs the purchase transaction screen: it makes one PembelianViewModel per repository switcher,
 * reads its state on every composition and draws a Scaffold with top bar, bottom bar and the item
 * form, plus a payment sheet and many sheets and dialogs. User input (keys, chips, fields, dialog
 * callbacks) goes into view model calls, and the resulting state fields drive visibility and
 * LaunchedEffect blocks for focus, snackbars, template sharing and barcode printing. Visibility
 * that the view model does not own (calculators, payment sheet, scanner, barcode dialog) lives in
 * local remembered flags. Focus is moved only when a hardware keyboard is present. Each one-shot
 * state field (toast, focus target, exported path, barcode offer) is cleared through the view
 * model after it is handled, so the same value can fire again later.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.master.BarangUnitSheet
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.feature.transaksi.pembelian.ocr.ExcelImportPickerDialog
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrImagePickerDialog
import snr.keikopos.feature.transaksi.pembelian.unit.shareTemplateFile
import snr.keikopos.global.AppState
import snr.keikopos.global.BasicField
import snr.keikopos.global.NominalPickerField
import snr.keikopos.global.SelectField
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.Formatter

// Layar transaksi pembelian: state bersama, focus requester, efek samping,
// shortcut keyboard, serta semua sheet dan dialog pendukungnya.
@OptIn(ExperimentalMaterial3Api::class)

@Composable
fun PembelianScreen(onBack: () -> Unit) {
    // The switcher is used twice: as the key for the view model and as the repository passed to
    // barcode label printing.
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Only rs is a key, so a new view model with fresh state is built only when the switcher
    // instance changes. A different session manager alone keeps the existing view model.
    val viewModel = remember(rs) { PembelianViewModel(rs, sm) }
    // The snapshot is taken once per composition. Lambdas created in this composition, such as
    // handleBack and onKeyEvent, read this value of state.
    val state = viewModel.state
    // This is kept as a state holder and read through .value inside the key handler and layout, so
    // those places see the current width class when they run.
    val isWideScreen = AppState.isWideScreenState()

    // Back: tutup history, batalkan edit item, konfirmasi batal bila keranjang berisi, selain itu keluar
    val handleBack = {
        when {
            state.showList -> viewModel.toggleView()
            state.editItemIndex >= 0 -> viewModel.cancelCartItemEdit()
            state.cartItems.isNotEmpty() -> viewModel.showCancelConfirm()
            else -> onBack()
        }
    }

    // The handler is always enabled, so every system back goes through handleBack. onBack is
    // reached only when the history is closed, no item is being edited and the cart is empty.
    BackHandler(true) { handleBack() }

    // There is one host for the whole screen. It shows view model toasts, print results from
    // printBarcodeLabels and messages from BarangUnitSheet, and it is dismissed before the barcode
    // dialog opens.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to this composition. It is handed to FormSection and used for the barcode
    // dialog and label printing coroutines.
    val scope = rememberCoroutineScope()

    // Attached to the root box so that box can hold focus and receive the shortcut keys, mainly
    // when the history list is shown.
    val mainFocus = remember { FocusRequester() }
    // The FocusTarget values from the view model map one to one onto these requesters in the focus
    // effect below. Each requester must be attached to its field before requestFocus is called on
    // it.
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hppFocus = remember { FocusRequester() }
    val discFocus = remember { FocusRequester() }
    val bayarFocus = remember { FocusRequester() }
    val nonTunaiFocus = remember { FocusRequester() }
    val jatuhTempoFocus = remember { FocusRequester() }
    val hargaJualFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }

    // These flags are UI-only and are not kept in the view model. They reset to false when this
    // screen leaves composition.
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }
    var showPaymentSheet by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }
    // This sheet state is shared by the payment sheet, both calculators, the price update modal
    // and the OCR add sheet. The edit barang and unit import preview sheets make their own.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Fokuskan field harga jual setelah modal terbuka (hanya bila ada keyboard fisik)
    LaunchedEffect(state.showPriceUpdateModal) {
        // The 100 ms delay lets the sheet compose the harga jual field first. Asking a
        // FocusRequester for focus before its field is attached fails in Compose.
        if (state.showPriceUpdateModal) {
            delay(100.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) {
                hargaJualFocus.requestFocus()
            }
        }
    }

    // Handle focus from ViewModel events — hanya bila ada keyboard fisik
    LaunchedEffect(state.focusRequesterTarget) {
        // The effect reruns only when the target value changes, so asking for the same target
        // twice in a row needs the reset below. Without a hardware keyboard nothing is focused, so
        // the on-screen keyboard does not pop up by itself.
        if (AppState.isHardwareKeyboardAvailable()) when (state.focusRequesterTarget) {
            PembelianState.FocusTarget.Barcode -> barcodeFocus.requestFocus()
            PembelianState.FocusTarget.Qty -> qtyFocus.requestFocus()
            PembelianState.FocusTarget.HPP -> hppFocus.requestFocus()
            PembelianState.FocusTarget.DiscAkhir -> discFocus.requestFocus()
            PembelianState.FocusTarget.Tunai -> bayarFocus.requestFocus()
            PembelianState.FocusTarget.NonTunai -> nonTunaiFocus.requestFocus()
            PembelianState.FocusTarget.JatuhTempo -> jatuhTempoFocus.requestFocus()
            PembelianState.FocusTarget.HargaJual -> hargaJualFocus.requestFocus()
            PembelianState.FocusTarget.Satuan -> satuanFocus.requestFocus()
            else -> {}
        }
        // The reset runs whether or not a keyboard is present, so a request is always used up
        // once. It is skipped for None and null, which are already the resting values.
        if (state.focusRequesterTarget != PembelianState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Only KeyDown is handled, so one key press acts once. KeyUp and other types return false and
    // pass on. Returning true consumes the event. Some branches return false in list mode so the
    // key can reach other handlers.
    val onKeyEvent = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown) {
            when {
                // Escape behaves exactly like Back, with the same priority of history, edit, cart
                // confirm and exit.
                event.key == Key.Escape -> {
                    handleBack()
                    true
                }

                // Insert only closes the history. It is consumed in both modes, even when there is
                // nothing to do.
                event.key == Key.Insert -> {
                    if (state.showList) viewModel.toggleView()
                    true
                }

                // F5 opens barang search and F4 opens supplier search, but only in form mode. Both
                // keys are consumed in either mode.
                event.key == Key.F5 -> {
                    if (!state.showList) viewModel.openFindBarang()
                    true
                }

                event.key == Key.F4 -> {
                    if (!state.showList) viewModel.openFindSupplier()
                    true
                }

                // On wide screens the discount field lives in the form, so F11 focuses it
                // directly. On narrow screens that field exists only inside the payment sheet, so
                // the sheet is opened instead.
                event.key == Key.F11 -> {
                    if (!state.showList) {
                        val isWide = isWideScreen.value
                        if (isWide) viewModel.updateFocusTarget(PembelianState.FocusTarget.DiscAkhir) else showPaymentSheet = true
                    }
                    true
                }

                // F12 follows the same split for the cash field: it focuses bayar on wide screens
                // and opens the payment sheet on narrow ones.
                event.key == Key.F12 -> {
                    if (!state.showList) {
                        val isWide = isWideScreen.value
                        if (isWide) viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai) else showPaymentSheet = true
                    }
                    true
                }

                // Ctrl+H acts on the last cart row. With 3 items it opens the price dialog for
                // index 2. With an empty cart it opens the price calculator instead. In list mode
                // the key is not consumed.
                event.isCtrlPressed && event.key == Key.H -> {
                    if (!state.showList) {
                        if (state.cartItems.isNotEmpty()) viewModel.showCartUpdateHargaDialog(state.cartItems.size - 1)
                        else showCalcHarga = true
                        true
                    } else false
                }

                // Ctrl+P opens the PPN calculator in form mode only and passes the key on while
                // the history is shown.
                event.isCtrlPressed && event.key == Key.P -> {
                    if (!state.showList) {
                        showCalcPPN = true
                        true
                    } else false
                }

                // F3 opens the edit modal for the newest row (size - 1). The key is consumed only
                // when there is a row to edit.
                event.key == Key.F3 -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        viewModel.openEditItem(state.cartItems.size - 1)
                        true
                    } else false
                }

                event.isCtrlPressed && event.key == Key.B -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        // Batch entry is offered only for these three business types. With no
                        // current company the lookup is null, contains(null) is false, and Ctrl+B
                        // passes through unconsumed.
                        val hasBatch = listOf("APOTEK", "MANUFAKTUR", "RETAIL").contains(sm.currentPerusahaan?.tipeUsaha)
                        if (hasBatch) {
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            true
                        } else false
                    } else false
                }

                // Delete removes only the last cart row, for example index 4 of 5 items. It is
                // consumed only when a row was removed in form mode.
                event.key == Key.Delete -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        viewModel.removeItem(state.cartItems.size - 1)
                        true
                    } else false
                }

                else -> false
            }
        } else false
    }

    // Toast via Snackbar
    LaunchedEffect(state.toastMessage) {
        // showSnackbar suspends until the snackbar is gone, so consumeToast runs only after it
        // closes. A new message value restarts the effect, which cancels and removes the snackbar
        // being shown. Setting the same text again before it is consumed does not restart the
        // effect.
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Tutup payment sheet setelah simpan selesai dan keranjang kosong
    LaunchedEffect(state.isSaving) {
        // This also runs on first composition, where it only sets an already false flag. A save
        // that ends with items still in the cart leaves the sheet open so the user can correct
        // input.
        if (!state.isSaving && state.cartItems.isEmpty()) showPaymentSheet = false
    }

    // The level is copied into local state because the snackbar lambda in the Scaffold reads it
    // when it draws, to pick error or normal colours.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    LaunchedEffect(state.toastLevel) { toastLevel = state.toastLevel }
    LaunchedEffect(state.templateExportedPath) {
        // The path itself is not passed to shareTemplateFile. Clearing it afterwards lets a later
        // export to the same path trigger sharing again.
        if (state.templateExportedPath != null) {
            shareTemplateFile()
            viewModel.clearTemplateExportedPath()
        }
    }

    // Request focus saat mode berubah (list <-> form)
    LaunchedEffect(state.showList) {
        // This runs on first composition too, so opening the screen in form mode puts focus in the
        // barcode field. The 300 ms delay lets the newly shown layout attach its requesters first.
        if (!state.showList) {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // Payment bottom sheet
    if (showPaymentSheet) {
        // The sheet is composed only while the local flag is set, so show is always true here.
        // Dismissing it only clears the flag and keeps every payment value in the view model.
        CommonManagedModalBottomSheet(
            show = true,
            onDismiss = { showPaymentSheet = false },
            sheetState = sheetState,
            content = {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 48.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Header: Label Kiri + Total Besar di Kanan (di atas batas)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("TOTAL PEMBAYARAN", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.weight(1f))
                        // The header amount comes from nettoAkhir, while the rows below show
                        // totalBelanja and grandTotal. These are three separate state values, each
                        // formatted as rupiah.
                        Text(
                            Formatter.formatRupiahIndo(state.nettoAkhir),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }

                    // The dividers and fields share a fixed 320 dp width so the sheet content
                    // lines up as one column.
                    HorizontalDivider(Modifier.width(320.dp).padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

                    // Diskon Transaksi Field
                    NominalPickerField(
                        label = "Diskon Transaksi",
                        valueRaw = state.discount,
                        onValueChange = { viewModel.onDiscountChange(it) },
                        focusRequester = discFocus,
                        modifier = Modifier.width(320.dp).padding(vertical = 8.dp)
                    )

                    HorizontalDivider(Modifier.width(320.dp).padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

                    // Info Row (Total Beli & Grand Total)
                    Row(Modifier.width(320.dp).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Total Beli:", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.weight(1f))
                        Text(Formatter.formatRupiahIndo(state.totalBelanja), style = MaterialTheme.typography.bodyMedium)
                    }
                    Row(
                        Modifier.width(320.dp).padding(vertical = 4.dp).background(
                            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp)
                        ).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Grand Total:", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(
                            Formatter.formatRupiahIndo(state.grandTotal),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.error
                        )
                    }

                    HorizontalDivider(Modifier.width(320.dp).padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

                    // Status Row
                    Row(
                        modifier = Modifier.width(320.dp).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Status:", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(16.dp))
                        // Both chips read the single isLunas flag, so exactly one of them is
                        // always shown as selected.
                        FilterChip(
                            selected = state.isLunas,
                            onClick = { viewModel.onStatusChange(true) },
                            label = { Text("Lunas", fontSize = 10.sp) },
                            leadingIcon = { if (state.isLunas) Icon(Icons.Default.Check, null, Modifier.size(14.dp)) },
                            modifier = Modifier.height(30.dp))
                        Spacer(Modifier.width(8.dp))
                        FilterChip(
                            selected = !state.isLunas,
                            onClick = { viewModel.onStatusChange(false) },
                            label = { Text("Hutang", fontSize = 10.sp) },
                            leadingIcon = { if (!state.isLunas) Icon(Icons.Default.Check, null, Modifier.size(14.dp)) },
                            modifier = Modifier.height(30.dp))
                        Spacer(Modifier.weight(1f))
                    }

                    // Metode Pembelian
                    Text("Metode Pembelian:", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(320.dp).padding(top = 8.dp, bottom = 4.dp))

                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each chip sets the payment type and then asks for focus on its input.
                        // The input appears only after the state change recomposes the sheet, and
                        // the focus effect runs after that recomposition.
                        FilterChip(
                            selected = state.selectedJenisBayar == "TUNAI",
                            onClick = { viewModel.onJenisBayarChange("TUNAI"); viewModel.requestFocusToInput(PembelianState.FocusTarget.Tunai) },
                            label = { Text("Cash", fontSize = 11.sp) },
                            leadingIcon = { if (state.selectedJenisBayar == "TUNAI") Icon(Icons.Default.Check, null, Modifier.size(16.dp)) },
                            modifier = Modifier.height(36.dp))
                        Spacer(Modifier.width(20.dp))
                        FilterChip(
                            selected = state.selectedJenisBayar == "DANA",
                            onClick = { viewModel.onJenisBayarChange("DANA"); viewModel.requestFocusToInput(PembelianState.FocusTarget.NonTunai) },
                            label = { Text("Non Tunai", fontSize = 11.sp) },
                            leadingIcon = { if (state.selectedJenisBayar == "DANA") Icon(Icons.Default.Check, null, Modifier.size(16.dp)) },
                            modifier = Modifier.height(36.dp))
                    }

                    Spacer(Modifier.height(8.dp))

                    // Conditional: Tunai input — nominal integer mask
                    if (state.selectedJenisBayar == "TUNAI") {
                        NominalPickerField(
                            label = "Nominal Bayar",
                            valueRaw = state.bayarStr,
                            onValueChange = { viewModel.onBayarChange(it) },
                            focusRequester = bayarFocus,
                            modifier = Modifier.width(320.dp).padding(horizontal = 16.dp)
                        )
                        // The remainder appears only once a cash amount above zero is entered.
                        // coerceAtLeast clamps overpayment: a totalHutang of -5000 is shown as Rp
                        // 0 in the primary colour, while any positive value is shown in the error
                        // colour.
                        if (state.nominalTunai > 0) {
                            Text(
                                "Sisa Bayar(Hutang): ${Formatter.formatRupiahIndo(state.totalHutang.coerceAtLeast(0.0))}",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (state.totalHutang > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                modifier = Modifier.width(320.dp).padding(start = 16.dp, bottom = 4.dp)
                            )
                        }
                    }

                    // Conditional: Non Tunai input
                    if (state.selectedJenisBayar == "DANA") {
                        // The value is shown through toLong, so any fraction is dropped: 1500.75
                        // is displayed as "1500". Each edit sends the raw text to
                        // onNonTunaiChange.
                        BasicField(
                            value = state.nonTunai.toLong().toString(),
                            onValueChange = { viewModel.onNonTunaiChange(it) },
                            label = "Nominal Non Tunai",
                            keyboardType = KeyboardType.Number,
                            defaultFillType = false,
                            modifier = Modifier.width(320.dp).padding(horizontal = 16.dp).focusRequester(nonTunaiFocus),
                        )
                    }

                    // Conditional: Hutang section (jatuh tempo + catatan + info previous hutang)
                    if (state.totalHutang > 0.0) {
                        Column(modifier = Modifier.width(320.dp).padding(horizontal = 16.dp, vertical = 4.dp)) {
                            // The supplier's earlier outstanding debt is shown before the due date
                            // choice, in the error colour.
                            Text(
                                text = "Sisa Hutang Sebelumnya: ${Formatter.formatRupiahIndo(state.previousHutangSupplier)}",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.error
                            )
                            // Remembered without keys, so the same list instance is reused for as
                            // long as this section stays composed.
                            val allowedJatuhTempo = remember {
                                listOf("TUNAI", "1_HARI", "2_HARI", "3_HARI", "1_BULAN", "2_BULAN", "3_BULAN")
                            }
                            // The shown value maps stored codes to labels, and unknown codes show
                            // "-". The change handler maps labels back to codes, with any
                            // unrecognised text falling back to TUNAI.
                            SelectField(
                                label = "Jatuh Tempo",
                                items = allowedJatuhTempo,
                                value = when (state.jatuhTempoOption) {
                                    "TUNAI" -> "Tunai"
                                    "1_HARI" -> "1 Hari"
                                    "2_HARI" -> "2 Hari"
                                    "3_HARI" -> "3 Hari"
                                    "1_BULAN" -> "1 Bulan"
                                    "2_BULAN" -> "2 Bulan"
                                    "3_BULAN" -> "3 Bulan"
                                    "CUSTOM" -> "Custom"
                                    else -> "-"
                                },
                                onValueChange = { selected ->
                                    val kode = when (selected) {
                                        "Custom" -> "CUSTOM"
                                        "Tunai" -> "TUNAI"
                                        "1 Hari" -> "1_HARI"
                                        "2 Hari" -> "2_HARI"
                                        "3 Hari" -> "3_HARI"
                                        "1 Bulan" -> "1_BULAN"
                                        "2 Bulan" -> "2_BULAN"
                                        "3 Bulan" -> "3_BULAN"
                                        else -> "TUNAI"
                                    }
                                    if (kode == "CUSTOM") {
                                        // The picker starts at the stored date when it parses as
                                        // an ISO date such as 2030-01-15. A blank or unparseable
                                        // value falls back to today plus 30 days. The same date is
                                        // passed as both picker arguments.
                                        val defaultTanggal = try {
                                            if (state.jatuhTempoTanggal.isNotBlank()) LocalDate.parse(state.jatuhTempoTanggal)
                                            else LocalDate.now().plusDays(30)
                                        } catch (_: Exception) {
                                            LocalDate.now().plusDays(30)
                                        }
                                        viewModel.openJatuhTempoPicker(defaultTanggal, defaultTanggal)
                                    } else {
                                        // Preset options are stored straight away. Only CUSTOM
                                        // goes through the date picker.
                                        viewModel.onJatuhTempoOptionChange(kode)
                                    }
                                },
                                enabled = true,
                                modifier = Modifier.fillMaxWidth().focusRequester(jatuhTempoFocus)
                            )
                            // The note is written to the view model on every keystroke.
                            BasicField(
                                value = state.catatanHutang,
                                onValueChange = { viewModel.onCatatanChange(it) },
                                label = "Catatan",
                                enabled = true,
                                keyboardType = KeyboardType.Text,
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                            )
                        }
                    }

                    // saveTransaction validates first and writes the active deposit into the
                    // transaction, taking it back if the save fails. Closing the sheet is left to
                    // the isSaving effect, which runs when saving ends and the cart is empty.
                    val save = remember { { viewModel.saveTransaction() } }
                    // The button is disabled while saving, so a second tap cannot start another
                    // save before the first one finishes.
                    Button(
                        onClick = save, enabled = !state.isSaving, modifier = Modifier.width(320.dp).padding(top = 24.dp, bottom = 12.dp).height(54.dp), shape = RoundedCornerShape(16.dp)
                    ) {
                        // Boolean and is not short-circuit, but with two plain state reads it
                        // gives the same result as &&. The spinner shows only while saving and
                        // isVisible are both true.
                        if ((state.isSaving and state.isVisible)) {
                            CircularProgressIndicator(
                                color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Processing...", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        } else {
                            Icon(Icons.Default.Save, null, Modifier.size(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Simpan & Cetak", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        }
                    }
                }
            }
        )
    }

    // History sheet khusus layar sempit; layar lebar memakai LeftSidePanel
    if (!isWideScreen.value && state.showList) {
        // Narrow screens show the history as a sheet over the form. On wide screens the same
        // history is drawn by LeftSidePanel inside the Scaffold content.
        PembelianHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

    // The Scaffold is transparent. The theme background is painted by the content box, so the
    // padding from the bars is applied before the colour.
    Scaffold(

        topBar = {
            PembelianTopBar(
                state = state, handleBack = handleBack, viewModel = viewModel,
                isWideScreen = isWideScreen
            )
        },
        bottomBar = {
            if (!state.showList) {
                // The bottom bar exists only in form mode and can open the payment sheet. In list
                // mode a zero-height Spacer keeps the slot filled.
                PembelianBottomBar(state = state, isWideScreen = isWideScreen.value, onShowPayment = { showPaymentSheet = true })
            } else {
                Spacer(Modifier.height(0.dp))
            }
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { sunackbarData ->
                val isError = toastLevel == ToastLevel.Error
                // The container and content colours switch together by level, so error toasts get
                // the error container pair and all other levels get the inverse surface pair.
                Snackbar(
                    snackbarData = sunackbarData, containerColor = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
                    contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface
                )
            }
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(paddingValues).background(MaterialTheme.colorScheme.background).onKeyEvent(onKeyEvent).focusRequester(mainFocus).focusable()
        ) {
            // focusable lets the root box itself take focus through mainFocus, so the shortcut
            // handler on it still gets keys when no input field is focused.
            val isWide = isWideScreen.value
            // Only wide screens in list mode split into side panel plus form. Narrow list mode
            // falls to the other branch, where the history sheet above covers the form.
            if (state.showList && isWide) {
                Row(modifier = Modifier.fillMaxSize()) {
                    // The panel's close action toggles back to form mode, which also triggers the
                    // focus effect that moves focus to the barcode field.
                    LeftSidePanel(state, viewModel) { viewModel.toggleView() }
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).imePadding()
                    ) {
                        // Both branches pass the same focus requesters and flag setters.
                        // nonTunaiFocus and hargaJualFocus are not given to the form, so those
                        // fields exist only in the sheets.
                        FormSection(
                            state = state, viewModel = viewModel, scope = scope,
                            barcodeFocus = barcodeFocus, qtyFocus = qtyFocus, hppFocus = hppFocus, satuanFocus = satuanFocus,
                            discountFocus = discFocus, bayarFocus = bayarFocus, jatuhTempoFocus = jatuhTempoFocus,
                            onShowCalcHarga = { showCalcHarga = true }, onShowCalcPPN = { showCalcPPN = true }, onShowScanner = { showScanner = true }
                        )
                    }
                }
            } else {
                // Desktop/tablet: scrollable so cart is always reachable via PgDn/scroll even in short windows
                // Mobile/tilt: let LazyColumn manage its own scroll natively
                val scrollMod = if (isWide) Modifier.verticalScroll(rememberScrollState()) else Modifier
                Box(
                    modifier = Modifier.fillMaxSize().then(scrollMod).imePadding()
                ) {
                    // In the narrow branch the outer box has no vertical scroll, so any scrollable
                    // list inside FormSection keeps a bounded height.
                    FormSection(
                        state = state, viewModel = viewModel, scope = scope,
                        barcodeFocus = barcodeFocus, qtyFocus = qtyFocus, hppFocus = hppFocus, satuanFocus = satuanFocus,
                        discountFocus = discFocus, bayarFocus = bayarFocus, jatuhTempoFocus = jatuhTempoFocus,
                        onShowCalcHarga = { showCalcHarga = true }, onShowCalcPPN = { showCalcPPN = true }, onShowScanner = { showScanner = true }
                    )
                }
            }
        }
    }

    // ── Kalkulator harga & PPN
    if (showCalcHarga) {
        // The harga calculator closes itself from either callback. A chosen HPP is cut to a whole
        // number for the text field (12500.9 becomes "12500"), and focus returns to HPP.
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showCalcHarga = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
            widthRatio = 0.4f,
            content = {
                CalculatorHargaContent(
                    title = "Harga Normal",
                    parent = viewModel,
                    onHpArrivedSelected = { selectedHp ->
                        viewModel.updateHargaHPPDetail(selectedHp.toLong())
                        viewModel.onHPPChange(selectedHp.toLong().toString())
                        viewModel.requestFocusToInput(PembelianState.FocusTarget.HPP)
                        showCalcHarga = false
                    },
                    onHargaNormalSelected = { selectedHN ->
                        viewModel.onHargaBeliChange(selectedHN)
                        viewModel.onConfirmCalculatorMultiProdukDetail()
                        viewModel.onHargaJualChange(selectedHN.toLong().toString())
                        viewModel.requestFocusToInput(PembelianState.FocusTarget.Barcode)
                        showCalcHarga = false
                    }
                )
            }
        )
    }

    if (showCalcPPN) {
        // The chosen PPN is applied and focus moves to the final discount field, and the sheet
        // then closes.
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showCalcPPN = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
            widthRatio = 0.4f,
            content = {
                CalculatorPPNContent(
                    title = "PPN (PPN / DPP + PPN)",
                    parent = viewModel,
                    onPPNSelected = { selectedPPN ->
                        viewModel.onPPNChange(selectedPPN)
                        viewModel.requestFocusToInput(PembelianState.FocusTarget.DiscAkhir)
                        showCalcPPN = false
                    }
                )
            }
        )
    }

    // Update Harga Jual Modal
    if (state.showPriceUpdateModal && state.selectedBarang != null) {
        // The initial text drops a zero or a whole-number fraction: 0.0 becomes "", 15000.0
        // becomes "15000", and 15000.5 stays "15000.5". It is remembered without keys, so it is
        // set once per opening of this block.
        val mainHargaJual = remember { mutableStateOf(if (state.newHargaJual == 0.0) "" else if (state.newHargaJual == state.newHargaJual.toLong().toDouble()) state.newHargaJual.toLong().toString() else state.newHargaJual.toString()) }
        // These are working copies. Edits change these copies and do not reach the view model
        // until the apply button is pressed.
        val multiPriceList = remember { mutableStateListOf<BarangMultiPriceModel>() }
        // One requester is made per multi price row, and the set is rebuilt whenever the number of
        // rows changes, so indices match the rows shown.
        val multiFocusRequesters = remember(state.listMultiPrice.size) { state.listMultiPrice.map { FocusRequester() } }
        // This flag makes the copy below happen once per opening. It is cleared on dismiss and on
        // apply so the next opening copies fresh data.
        val initialized = remember { mutableStateOf(false) }

        // Logic initialization agar sinkron dengan ViewModel state
        if (!initialized.value) {
            multiPriceList.clear()
            // Each row is copied with the data class copy, so the working list holds new instances
            // and edits here do not change the rows in state.
            val mapped = state.listMultiPrice.map { it.copy() }
            multiPriceList.addAll(mapped)
            initialized.value = true
        }

        // Apply, from the button at the end of this sheet, sends the digit-only main price, then
        // pushes every working row through updateMultiPrice, then calls savePriceUpdate, then
        // clears the flag. Dismissing only closes the modal, so working edits are discarded.
        CommonResponsiveSheet(
            show = true,
            onDismiss = {
                viewModel.closePriceUpdateModal()
                initialized.value = false
            },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
            widthRatio = 0.4f,
            content = {
                Text("Ubah Harga Jual Baru", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))

                // Main Harga Jual Input
                NominalPickerField(
                    label = "Harga Jual",
                    valueRaw = mainHargaJual.value,
                    onValueChange = { mainHargaJual.value = it },
                    focusRequester = hargaJualFocus,
                    onNext = { if (state.listMultiPrice.isNotEmpty()) multiFocusRequesters.firstOrNull()?.requestFocus() },
                    prefix = "Rp ",
                    modifier = Modifier.fillMaxWidth()
                )

                if (state.listMultiPrice.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text("Ubah Multi Price (jika ada)", style = MaterialTheme.typography.labelMedium)
                    // Rows are drawn from state.listMultiPrice but written into multiPriceList by
                    // the same index. This works because the working list was filled from that
                    // same list in the same order.
                    state.listMultiPrice.forEachIndexed { index, item ->
                        Column {
                            // This read-only line shows the unit quantity, with 1 when qty is
                            // null, followed by the unit name.
                            BasicField(
                                value = "${item.qty ?: 1} ${item.satuan}",
                                onValueChange = {},
                                modifier = Modifier.padding(top = 8.dp),
                                label = "Harga ${item.satuan}",
                                enabled = false,
                                readOnly = true
                            )
                            // Input harga multi price
                            val mutliPriceBuff = remember(item) { mutableStateOf((item.selisih ?: 0.0).toLong().toString()) }
                            // Keyed on item, the buffer starts from selisih cut to a whole number.
                            // On change only digits are kept: "Rp 12.500" becomes 12500.0 and
                            // empty text becomes 0.0. The row is rebuilt from the state item with
                            // that nominal, and selisih and margin are set to zero.
                            NominalPickerField(
                                label = "Harga Jual",
                                labelMod = Modifier.align(Alignment.End),
                                valueRaw = mutliPriceBuff.value,
                                onValueChange = {
                                    val digits = it.filter { c -> c.isDigit() }
                                    mutliPriceBuff.value = digits
                                    val harga: Double = digits.toDoubleOrNull() ?: 0.0
                                    multiPriceList[index] = item.copy(
                                        selisih = 0.0,
                                        nominal = harga,
                                        margin = 0.0
                                    )
                                },
                                focusRequester = multiFocusRequesters.getOrNull(index),
                                onNext = {
                                    if (index < state.listMultiPrice.size - 1) {
                                        // Enter moves to the next row's field. On the last row it
                                        // does nothing.
                                        multiFocusRequesters.getOrNull(index + 1)?.requestFocus()
                                    }
                                },
                                prefix = "Rp ",
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                SmallLabeledActionButton(
                    icon = Icons.Default.Check,
                    label = "Terapkan & Lanjutkan",
                    onClick = {
                        viewModel.onHargaJualChange(mainHargaJual.value.filter { it.isDigit() })
                        // Update multi prices back to VM list
                        multiPriceList.forEach { viewModel.updateMultiPrice(it) }
                        viewModel.savePriceUpdate()
                        initialized.value = false
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))
            }
        )
    }

    // Modal cari barang
    FindBarangModal(
        state.showFindBarangModal,
        state.selectedLokasi,
        state.ocrSearchTerm,
        { viewModel.closeFindBarang() },
        { barang -> viewModel.selectFoundBarang(barang, state.ocrFindIndex) },
        true,
        { selected -> viewModel.addSelectedBarang(selected) }
    )

    // Modal cari supplier
    FindSupplierModal(
        state.showFindSupplierModal,
        { viewModel.closeFindSupplier() },
        { supplier -> viewModel.selectSupplier(supplier) }
    )

    // Modal tambah barang baru; kata kunci OCR dipakai hanya saat mencari item OCR
    AddBarangModal(
        state.showAddBarangModal,
        { viewModel.closeAddBarang() },
        { barang -> viewModel.onBarangAdded(barang, state.ocrFindIndex) },
        state.pendingAddBarangKode,
        if (state.ocrFindIndex >= 0) state.ocrSearchTerm else null
    )

    // Edit data barang terpilih
    if (state.showEditBarangModal && state.selectedBarang != null) {
        // Both conditions are checked, so barang is non-null here. The fields below are seeded
        // once from it: null text becomes "" and null numbers become "0", with fractions dropped.
        val barang = state.selectedBarang
        // These fields are remembered without keys, so while the sheet stays open they are not
        // re-read from selectedBarang. On save, HPP and harga contain digits only, and empty text
        // is parsed as 0.0.
        var editNama by remember { mutableStateOf(barang.nama ?: "") }
        var editSatuan by remember { mutableStateOf(barang.satuan ?: "") }
        var editHpp by remember { mutableStateOf((barang.hpp ?: 0.0).toLong().toString()) }
        var editHarga by remember { mutableStateOf((barang.harga ?: 0.0).toLong().toString()) }
        var editJenis by remember { mutableStateOf(barang.jenis ?: "") }
        // This sheet has its own sheet state, so it does not share expansion state with the other
        // sheets that use sheetState.
        val editSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        CommonResponsiveSheet(
            show = true,
            onDismiss = { viewModel.closeEditBarang() },
            sheetState = editSheetState,
            isWideScreen = isWideScreen.value,
            widthRatio = 0.4f,
            content = {
                Text("Edit Barang ${barang.kode}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                BasicField(
                    value = editNama,
                    onValueChange = { editNama = it },
                    label = "Nama",
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.fillMaxWidth()
                )
                BasicField(
                    value = editSatuan,
                    onValueChange = { editSatuan = it },
                    label = "Satuan",
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
                BasicField(
                    value = editJenis,
                    onValueChange = { editJenis = it },
                    label = "Jenis",
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
                BasicField(
                    value = editHpp,
                    onValueChange = { editHpp = it.filter { c -> c.isDigit() } },
                    label = "HPP",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
                BasicField(
                    value = editHarga,
                    onValueChange = { editHarga = it.filter { c -> c.isDigit() } },
                    label = "Harga Jual",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
                Spacer(Modifier.height(24.dp))
                SmallLabeledActionButton(
                    icon = Icons.Default.Save,
                    label = "Simpan",
                    onClick = {
                        viewModel.saveEditBarang(
                                nama = editNama,
                                satuan = editSatuan,
                                jenis = editJenis,
                                hpp = editHpp.toDoubleOrNull() ?: 0.0,
                                harga = editHarga.toDoubleOrNull() ?: 0.0
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))
            }
        )
    }

    // Edit item keranjang; pilihan satuan = satuan dasar + satuan multi price yang terisi
    EditPembelianItemModal(
        state.isEditItemVisible,
        state.cartItems.getOrNull(state.editItemIndex),
        state.editQtyInput,
        state.editHPPInput,
        state.editDiscountInput,
        state.editSatuanInput,
        state.editLokasiInput,
        (state.selectedBarang?.satuan?.let { listOf(it) } ?: emptyList()) +
            state.listMultiPrice.map { it.satuan ?: "" }.filter { it.isNotBlank() },
        state.listLokasi.map { it.kode },
        viewModel::onEditQtyChange,
        viewModel::onEditHPPChange,
        viewModel::onEditDiscountChange,
        viewModel::onEditSatuanChange,
        viewModel::onEditLokasiChange,
        viewModel::saveEditItem,
        viewModel::closeEditItem
    )

    // The dialog gets the whole auth state plus four view model handlers, for user choice,
    // password, confirm and close.
    AuthorizationDialog(
        state.authState,
        viewModel::onAuthUserSelected,
        viewModel::onAuthPasswordChange,
        viewModel::confirmAuth,
        viewModel::closeAuth
    )

    // Konfirmasi batal transaksi
    if (state.showCancelModal) {
        // Confirming clears the transaction in the view model and then leaves the screen. The
        // other two callbacks both only close the dialog and keep the cart.
        CustomDialog(
            "Batalkan Transaksi?",
            "Semua item di keranjang akan dihapus. Lanjutkan?",
            {
                viewModel.confirmCancel()
                onBack()
            },
            { viewModel.dismissCancelConfirm() },
            { viewModel.dismissCancelConfirm() },
            "Ya, Batalkan",
            "Kembali",
            type = DialogType.QUESTION
        )
    }

    // Tawarkan cetak label barcode setelah simpan
    LaunchedEffect(state.showBarcodeAfterSave) {
        // The offer opens only when saved items exist. The current snackbar is dismissed first so
        // the dialog does not show alongside a toast. The flag is consumed in a separate
        // coroutine, which restarts this effect with false, and that run does nothing.
        if (state.showBarcodeAfterSave && state.lastSavedItems.isNotEmpty()) {
            scope.launch {
                snackbarHostState.currentSnackbarData?.dismiss()
                showBarcodeDialog = true
            }
            scope.launch { viewModel.consumeBarcodeAfterSave() }
        }
    }

    // One entry is kept per product code. Three saved rows with codes A, A and B give two labels,
    // and that count is passed to the dialog.
    val barcodeItems = remember(state.lastSavedItems) { state.lastSavedItems.distinctBy { it.kodeBarang } }
    BarcodeLabelPrintDialog(
        showBarcodeDialog,
        { showBarcodeDialog = false },
        { withHarga, labelSize ->
            scope.launch {
                // Printing runs in the screen scope with the shared repository switcher and
                // reports through the same snackbar host. Labels use the de-duplicated list.
                printBarcodeLabels(rs, barcodeItems, withHarga, labelSize, snackbarHostState)
            }
        },
        barcodeItems.size,
        isWideScreen = isWideScreen.value
    )

    if (showScanner) {
        // The scanner is closed before the code is handed on, so the dialog does not stay open
        // while the view model processes the scan.
        ScannerDialog({ showScanner = false }) { code ->
            showScanner = false
            viewModel.onBarcodeScanned(code)
        }
    }

    // Pilih varian barang
    if (state.showVarianSelector) {
        // The sheet title falls back to an empty string when no barang is selected. Picking a
        // variant and adding a new one go to separate view model calls.
        VarianListSheet(
            true,
            { viewModel.dismissVarian() },
            state.varianOptions,
            { varian -> viewModel.selectVarian(varian) },
            { data -> viewModel.addVarianBaru(data) },
            state.selectedBarang?.nama ?: ""
        )
    }

    // Sheet unit barang; daftar unit tekstil kosong dikirim sebagai null
    if (state.showUnitSheet && state.selectedBarang != null) {
        // ifEmpty turns an empty list into null, so the unit sheet gets either a non-empty list or
        // null, never an empty one.
        val textileUnitsForBarang = state.textileUnits.ifEmpty { null }
        BarangUnitSheet(
            true,
            { viewModel.dismissUnitSheet() },
            state.selectedBarang.kode,
            snackbarHostState,
            textileUnitsForBarang
        )
    }

    // Tambah barang dari hasil OCR
    if (state.showOcrAddBarang) {
        // getOrNull gives null for an index outside the cart, and that null item is passed on to
        // the OCR form as it is.
        val cartItem = state.cartItems.getOrNull(state.ocrAddBarangIndex)
        CommonResponsiveSheet(
            show = true,
            onDismiss = { viewModel.onOcrAddBarangCancel() },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
            widthRatio = 0.8f,
            content = {
                OcrAddBarangContent(
                    item = cartItem,
                    lokasi = state.selectedLokasi,
                    onSave = { viewModel.onOcrAddBarangSave(it) },
                    onCancel = { viewModel.onOcrAddBarangCancel() }
                )
            }
        )
    }

    // The picked image arrives as raw bytes and goes to the view model for OCR processing. Closing
    // only clears the picker flag.
    OcrImagePickerDialog(
        state.showOcrPicker,
        { bytes -> viewModel.processOcrImage(bytes) },
        { viewModel.closeOcrPicker() }
    )

    // The batch dialog is always composed and controlled by showBatchDialog. Its number, expiry
    // date and availability come from the view model.
    BatchDialog(
        state.showBatchDialog,
        true,
        state.batchDialogNoBatch,
        state.batchDialogTglExpired,
        state.batchDialogAvailable,
        { noBatch, tglExpired -> viewModel.saveBatch(noBatch, tglExpired) },
        { viewModel.closeBatchDialog() }
    )

    // The same picker composable is used twice. This instance is for invoice import, and the next
    // is for unit import, each with its own flag and callback.
    ExcelImportPickerDialog(
        state.showExcelImportPicker,
        { path -> viewModel.importExcelFaktur(path) },
        { viewModel.closeExcelImportPicker() }
    )

    // The unit import picker passes the chosen path to importUnitExcel. The preview below opens
    // from the state that import produces.
    ExcelImportPickerDialog(
        state.showUnitImportPicker,
        { path -> viewModel.importUnitExcel(path) },
        { viewModel.closeUnitImportPicker() }
    )

    // Preview data unit hasil import
    if (state.showUnitImportPreview && state.textileImportData != null) {
        // The data is checked non-null in the condition above, so it can be passed directly. The
        // preview has its own sheet state and a wider ratio of 0.6.
        val data = state.textileImportData
        val previewSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            show = true,
            onDismiss = { viewModel.closeUnitImportPreview() },
            sheetState = previewSheetState,
            isWideScreen = isWideScreen.value,
            widthRatio = 0.6f,
            content = {
                UnitImportPreviewSheet(data, viewModel)
            }
        )
    }
}
