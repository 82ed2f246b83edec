/*
 * Lays out the sales till in two arrangements and supplies the panels they use. Landscape puts
 * item input and the cart in a wide left column, and PPOB, customer and payment panels in a
 * scrollable right column. Portrait stacks input, customer and cart, and StickySummary shows the
 * total with a BAYAR button whose onOpenDrawer callback the caller supplies. Every panel reads
 * PenjualanState and forwards edits and clicks to PenjualanViewModel. The only value kept outside
 * the view model is the PPOB text, which the caller owns and passes in with its change callback.
 * The caller creates the focus requesters and they are attached here. Enter on a payment field
 * sets the view model's focus target instead of requesting focus directly.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.ui.CartList
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.theme.KeikoTheme

// Content panels of the sales till.

@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    serviceTfv: TextFieldValue,
    onServiceTfvChanged: (TextFieldValue) -> Unit,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    onOpenCustomerScanner: () -> Unit,
    onOpenScanner: () -> Unit,
) {
    // The two columns are weighted 2 to 1, so the left column gets two thirds of the width left
    // after padding and spacing. For example, 900 dp of free width splits into 600 dp and 300 dp.
    Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        // The input section takes its natural height. The cart's weight(1f) then gives it all the
        // remaining height of this column.
        Column(Modifier.weight(2f), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // The landscape layout always passes true for isWideScreen to the input fields.
            TransactionInputSection(state, viewModel, true, kodeFocusRequester, qtyFocusRequester, hargaFocusRequester,
                discFocusRequester, satuanFocusRequester, cashFocusRequester, onOpenScanner)
            // Each CartList callback passes its argument unchanged to removeItem, openEditItem or
            // openBatchDialog.
            CartList(state.cartItems, { viewModel.removeItem(it) }, { viewModel.openEditItem(it) }, { viewModel.openBatchDialog(it) }, Modifier.weight(1f))
        }
        // The right column scrolls because the PPOB, customer and payment cards together can be
        // taller than the screen. rememberScrollState keeps the scroll position across
        // recompositions.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // The PPOB card is shown only when showPpobPanel is true. Its text value and change
            // handler come from the caller, not from the view model's state.
            if (showPpobPanel) PpobContent(state, viewModel, serviceTfv, onServiceTfvChanged, noHpFocusRequester)
            CustomerPanel(state, viewModel, customerFocusRequester, onOpenCustomerScanner)
            // The payment panel sits here only in landscape. The portrait layout below contains no
            // payment panel.
            MobilePaymentSection(state, viewModel, isDesktop, discAkhirFocusRequester, bankFocusRequester, noKartuFocusRequester,
                cardFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester)
        }
    }
}

/**
 * Takes fewer focus requesters than the landscape layout because it places no payment or PPOB
 * panel.
 */
@Composable
fun PenjualanPortraitContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    onOpenCustomerScanner: () -> Unit,
    onOpenScanner: () -> Unit,
) {
    // Input and customer cards take their natural height, and the cart, placed last with
    // weight(1f), fills whatever height remains.
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        // Portrait always passes false for isWideScreen.
        TransactionInputSection(state, viewModel, false, kodeFocusRequester, qtyFocusRequester, hargaFocusRequester,
            discFocusRequester, satuanFocusRequester, cashFocusRequester, onOpenScanner)
        // In portrait the customer card sits between the input section and the cart. In landscape
        // it sits in the right column.
        CustomerPanel(state, viewModel, customerFocusRequester, onOpenCustomerScanner)
        CartList(state.cartItems, { viewModel.removeItem(it) }, { viewModel.openEditItem(it) }, { viewModel.openBatchDialog(it) }, Modifier.weight(1f))
    }
}

/**
 * Enter in the customer code field calls addCustomerFromKodeInput, and the name shown below comes
 * from state.customerNama. Gaining focus sets the focus target to None, so the tracked target no
 * longer points at an item or payment field while the customer field is active.
 */
@Composable
private fun CustomerPanel(state: PenjualanState, viewModel: PenjualanViewModel, focusRequester: FocusRequester, onOpenScanner: () -> Unit) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface) {
        Column(Modifier.padding(CommonUiDimens.spacingSm)) {
            OutlinedTextField(
                value = state.customerKodeInput,
                onValueChange = { viewModel.onCustomerKodeChange(it) },
                label = { Text("Customer (F2)") },
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Person, null, tint = KeikoTheme.extraColors.textDefault) },
                trailingIcon = {
                    Row {
                        // The customer scanner opens through the caller's callback. Like the item
                        // scanner, it keeps no state in this panel.
                        IconButton(onClick = onOpenScanner) { Icon(Icons.Default.QrCode, "Scan customer") }
                        // Searching for a customer and adding a new one both open through the view
                        // model, not through local dialog state.
                        IconButton(onClick = { viewModel.openFindCustomer() }) { Icon(Icons.Default.Search, "Cari customer") }
                        IconButton(onClick = { viewModel.openAddCustomer() }) { Icon(Icons.Default.PersonAdd, "Customer baru") }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { viewModel.addCustomerFromKodeInput() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                    .onFocusChanged { if (it.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.None) }
            )
            // The name comes from state; typing a code does not fill it in here.
            Text(state.customerNama, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A number-pad field whose Done key runs onDone. It serves every payment input, including Bank EDC
 * and No. Kartu. enabled defaults to true, and no caller in this file passes false.
 */
@Composable
private fun AmountField(label: String, value: String, onChange: (String) -> Unit, focusRequester: FocusRequester, onDone: () -> Unit, enabled: Boolean = true) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
    )
}

/**
 * Puts the label on the left and formatCurrency(value) on the right. A negative value is drawn in
 * the error colour, so for example -5000 shows in red.
 */
@Composable
private fun SummaryLine(label: String, value: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        Text(formatCurrency(value), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            color = if (value < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
    }
}

/** Payment panel: final discount, cash, card (EDC), totals and the Simpan / Cetak / Pending buttons. */
@Composable
fun MobilePaymentSection(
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
    pendingFocusRequester: FocusRequester,
) {
    // The panel reads totals from state and computes none of them. Subtotal, DPP, PPN, totalBayar
    // and kembali all come from the view model.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface) {
        Column(Modifier.padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Payments, null, Modifier.padding(start = 8.dp).size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Pembayaran", style = MaterialTheme.typography.titleSmall)
            }
            SummaryLine("Subtotal", state.subtotal)
            // Enter on the final discount sets the focus target to Cash instead of requesting
            // focus, leaving the move to whatever acts on the view model's target.
            AmountField("Diskon Akhir (F3)", state.discAkhirInput, { viewModel.onDiscAkhirInputChange(it) }, discAkhirFocusRequester,
                { viewModel.updateFocusTarget(PenjualanState.FocusTarget.Cash) })
            // DPP and PPN are shown only when ppnAmount is above zero. A zero or negative tax
            // amount hides both lines.
            if (state.ppnAmount > 0) {
                SummaryLine("DPP", state.dpp)
                // The rate is shown with formatInputNumber followed by a percent sign.
                SummaryLine("PPN ${formatInputNumber(state.ppnRate)}%", state.ppnAmount)
            }
            SummaryLine("TOTAL BAYAR", state.totalBayar, bold = true)
            HorizontalDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Both chips read the same isCardPayment flag, so exactly one is ever selected.
                FilterChip(selected = !state.isCardPayment, onClick = { viewModel.toggleCardPayment(false) }, label = { Text("Tunai") })
                FilterChip(selected = state.isCardPayment, onClick = { viewModel.toggleCardPayment(true) }, label = { Text("Kartu / EDC") })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Enter on cash moves the focus target to Card in card mode and to Simpan
                    // otherwise.
                    AmountField("Tunai (F10)", state.cashInput, { viewModel.onCashInputChange(it) }, cashFocusRequester,
                        { viewModel.updateFocusTarget(if (state.isCardPayment) PenjualanState.FocusTarget.Card else PenjualanState.FocusTarget.Simpan) })
                }
                // Copy writes the total, formatted with formatInputNumber, into the cash input
                // through onCashInputChange, the same path as typing.
                TextButton(onClick = { viewModel.onCashInputChange(formatInputNumber(state.totalBayar)) }) {
                    Icon(Icons.Default.ContentCopy, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Copy", style = MaterialTheme.typography.labelSmall)
                }
            }
            // The card fields exist only in card mode. Enter steps the focus target from Kartu to
            // Bank, then NoKartu, then Simpan.
            if (state.isCardPayment) {
                AmountField("Kartu", state.cardInput, { viewModel.onCardInputChange(it) }, cardFocusRequester,
                    { viewModel.updateFocusTarget(PenjualanState.FocusTarget.Bank) })
                AmountField("Bank EDC", state.bankInput, { viewModel.onBankInputChange(it) }, bankFocusRequester,
                    { viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoKartu) })
                AmountField("No. Kartu", state.noKartuInput, { viewModel.onNoKartuInputChange(it) }, noKartuFocusRequester,
                    { viewModel.updateFocusTarget(PenjualanState.FocusTarget.Simpan) })
            }
            // The sign of kembali picks the label and abs shows the amount as positive. For
            // example, kembali -2000 shows "Kurang" with 2000, and 0 shows "Kembali". Because the
            // value passed is never negative, SummaryLine never uses its error colour here.
            SummaryLine(if (state.kembali >= 0) "Kembali" else "Kurang", kotlin.math.abs(state.kembali), bold = true)
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Simpan and Cetak both call saveTransaction and differ only in the print flag.
                // Both are disabled while isSaving is true, so a second save cannot start from
                // these buttons during one in progress.
                Button(onClick = { viewModel.saveTransaction(print = false) }, enabled = !state.isSaving,
                    modifier = Modifier.weight(1f).focusRequester(simpanFocusRequester)) { Text("Simpan (F4)") }
                Button(onClick = { viewModel.saveTransaction(print = true) }, enabled = !state.isSaving,
                    modifier = Modifier.weight(1f).focusRequester(cetakFocusRequester)) { Text("Cetak") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Pending is not tied to isSaving and stays clickable during a save.
                OutlinedButton(onClick = { viewModel.openPendingSave() }, modifier = Modifier.weight(1f).focusRequester(pendingFocusRequester)) { Text("Pending (F9)") }
                // Reset goes through confirmCancel(false) rather than clearing state here.
                TextButton(onClick = { viewModel.confirmCancel(false) }) {
                    Text("Reset", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Narrow screens: the total at the bottom; a tap opens the payment sheet. */
@Composable
fun StickySummary(state: PenjualanState, onOpenDrawer: () -> Unit) {
    // Uses only cartItems and totalBayar from state. The payment sheet itself is opened by the
    // caller through onOpenDrawer.
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Counts cart entries, not summed quantities. Two lines of 3 units each show "2
                // item".
                Text("${state.cartItems.size} item", style = MaterialTheme.typography.labelSmall)
                Text(formatCurrency(state.totalBayar), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            // BAYAR is disabled while the cart is empty.
            Button(onClick = onOpenDrawer, enabled = state.cartItems.isNotEmpty()) { Text("BAYAR") }
        }
    }
}

@Composable
fun PenjualanLandscapeActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    onKasKeluar: () -> Unit,
    onKasMasuk: () -> Unit,
) {
    // The pending count appears only in the icon's content description, read from
    // state.pendingList.size.
    IconButton(onClick = { viewModel.openPendingList() }) { Icon(Icons.Default.Schedule, "Pending (${state.pendingList.size})") }
    // History is toggled through the view model here, whereas the portrait actions use a callback
    // from the caller.
    IconButton(onClick = { viewModel.toggleHistory() }) { Icon(Icons.Default.History, "Riwayat") }
    // Cash out and cash in are both passed up to the caller.
    IconButton(onClick = onKasKeluar) { Icon(Icons.AutoMirrored.Filled.Logout, "Kas Keluar") }
    IconButton(onClick = onKasMasuk) { Icon(Icons.AutoMirrored.Filled.Login, "Kas Masuk") }
}

/**
 * Works only through callbacks and flags from the caller and touches no view model. The PPOB
 * button is shown only when showPpobPanel is true.
 */
@Composable
fun PenjualanPortraitActions(
    showPpobPanel: Boolean,
    onShowPpobSheet: () -> Unit,
    onOpenPending: () -> Unit,
    onToggleHistory: () -> Unit,
    showHistory: Boolean,
    onKasKeluar: () -> Unit,
    onKasMasuk: () -> Unit,
) {
    if (showPpobPanel) IconButton(onClick = onShowPpobSheet) { Icon(Icons.Default.PhoneAndroid, "PPOB") }
    IconButton(onClick = onOpenPending) { Icon(Icons.Default.Schedule, "Pending") }
    // The description switches to "Tutup riwayat" while the history is shown, so the same button
    // both opens and closes it.
    IconButton(onClick = onToggleHistory) { Icon(Icons.Default.History, if (showHistory) "Tutup riwayat" else "Riwayat") }
    IconButton(onClick = onKasKeluar) { Icon(Icons.AutoMirrored.Filled.Logout, "Kas Keluar") }
    IconButton(onClick = onKasMasuk) { Icon(Icons.AutoMirrored.Filled.Login, "Kas Masuk") }
}

/** PPOB panel (F1): the customer / meter number and the product search of the prepaid provider. */
@Composable
fun PpobContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    serviceTFV: TextFieldValue,
    onServiceChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
) {
    // The text field shows the caller's TextFieldValue and reports edits through onServiceChange.
    // The buttons below depend on state.selectedService, which penjualanScreenServiceChanged
    // updates from the typed text through onServiceSelect.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface) {
        Column(Modifier.padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            // Uses the phone keyboard. Its Search key calls openFindMopul, the same lookup as the
            // Prabayar button.
            OutlinedTextField(
                value = serviceTFV, onValueChange = onServiceChange, label = { Text("No. HP / ID Pelanggan (F1)") }, singleLine = true,
                leadingIcon = { Icon(Icons.Default.PhoneAndroid, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.openFindMopul() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Prabayar and Tagihan are enabled only when selectedService is not blank. A value
                // of only spaces keeps them disabled.
                OutlinedButton(onClick = { viewModel.openFindMopul() }, enabled = state.selectedService.isNotBlank(), modifier = Modifier.weight(1f)) { Text("Prabayar") }
                OutlinedButton(onClick = { viewModel.openPostpaidList() }, enabled = state.selectedService.isNotBlank(), modifier = Modifier.weight(1f)) { Text("Tagihan") }
                // Riwayat needs no number and is always enabled.
                OutlinedButton(onClick = { viewModel.openPrepaidList() }, modifier = Modifier.weight(1f)) { Text("Riwayat") }
            }
        }
    }
}
