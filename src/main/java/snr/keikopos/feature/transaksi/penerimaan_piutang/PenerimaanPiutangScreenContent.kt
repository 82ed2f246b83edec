/*
 * Lays out the receivable-payment form from top to bottom. It holds the transaction number and
 * date, a read-only customer field, an optional sales-invoice dropdown, the opening and closing
 * balances, and the amount. Below these come the payment-method tab with its BG or bank fields, a
 * note and the save button. Every value shown is read from state or state.piutangTrx on each
 * composition. Enter walks focus from the invoice to the amount, then to the bank dropdown for
 * card payments or straight to the note, and Enter in the note saves.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator

/**
 * Form body for receiving a receivable payment. Dialog visibility is hoisted into the three
 * MutableState flags owned by the caller; this function only ever sets them to true and never
 * closes a dialog. Field edits go through the view model rather than local state.
 */
@Composable
internal fun PenerimaanPiutangScreenContent(
    state: PenerimaanPiutangState,
    viewModel: PenerimaanPiutangViewModel,
    isWideScreen: Boolean,
    focusRequesterCustomer: FocusRequester,
    focusRequesterFaktur: FocusRequester,
    focusRequesterJumlah: FocusRequester,
    focusRequesterNonTunai: FocusRequester,
    focusRequesterKet: FocusRequester,
    showCariCustomer: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    showHistoryDialog: MutableState<Boolean>
) {
    // The column scrolls so that the BG fields and buttons stay reachable on short screens.
    Column(
        modifier = Modifier
            .padding(CommonUiDimens.spacingMd)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Text(
            text = "Input Transaksi",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )

        // Read-only info rows
        Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // The number and date come straight from piutangTrx and cannot be edited on this form.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("No. Trx:", style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = state.piutangTrx.trxNo,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Tanggal:", style = MaterialTheme.typography.bodyMedium)
                // The stored tgl string goes through formatDateTimeString for display only.
                Text(text = formatDateTimeString(state.piutangTrx.tgl))
            }
        }

        HorizontalDivider()

        // Customer (read-only, opens the customer search)
        val customerNama = state.piutangTrx.customer ?: ""
        // The field is read-only and ignores typed text. The customer changes only through the
        // search or the scanner, which open via F5, a click, or the trailing icons.
        CustomInput(
            value = customerNama,
            onValueChange = { },
            label = "Customer (F5)",
            readOnly = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterCustomer)
                .onPreviewKeyEvent { event ->
                    // F5 opens the customer search
                    if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
                        // Returning true consumes F5 so it goes no further. Every other key
                        // returns false and reaches the field as usual.
                        showCariCustomer.value = true
                        true
                    } else {
                        false
                    }
                }
                .clickable { showCariCustomer.value = true },
            trailingIcon = {
                Row {
                    // The scanner icon raises showScanner. The search icon, a click on the field
                    // and F5 all raise the same showCariCustomer flag, so three routes lead into
                    // one dialog.
                    IconButton(onClick = { showScanner.value = true }) {
                        Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan")
                    }
                    IconButton(onClick = { showCariCustomer.value = true }) {
                        Icon(Icons.Default.Search, contentDescription = "Pilih")
                    }
                }
            },
            contentDescription = "Pilih atau cari customer"
        )

        // Faktur Penjualan dropdown
        val selectedFakturText = state.selectedFaktur?.noTrx ?: "-- Pilih Faktur (Opsional) --"
        // The placeholder entry comes first so that a chosen faktur can always be deselected from
        // the same list.
        val fakturOptions =
            listOf("-- Pilih Faktur (Opsional) --") + state.listFaktur.map { it.noTrx }

        // With nothing selected, the value is the placeholder text, which is also the first
        // option, so the dropdown value always matches an entry.
        CustomExposedDropdown(
            value = selectedFakturText,
            onValueChange = { selectedText ->
                if (selectedText == "-- Pilih Faktur (Opsional) --") {
                    // Picking the placeholder sends null, which clears the chosen faktur.
                    viewModel.onFakturSelected(null)
                } else {
                    // The faktur is matched by noTrx. If no entry matches, null is sent, which
                    // clears the selection the same way as the placeholder.
                    val faktur = state.listFaktur.find { it.noTrx == selectedText }
                    viewModel.onFakturSelected(faktur)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterFaktur)
                .onPreviewKeyEvent { event ->
                    // Enter moves focus to the payment amount
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Enter is consumed here, so it only moves focus and does not also act on
                        // the dropdown.
                        focusRequesterJumlah.requestFocus()
                        true
                    } else {
                        false
                    }
                },
            label = "Faktur Penjualan",
            options = fakturOptions,
            placeholder = "Pilih faktur penjualan"
        )

        // Sisa Faktur display
        if (state.sisaFakturAwal > 0) {
            // The row depends on sisaFakturAwal but prints sisaFaktur. It therefore stays visible
            // after the remaining amount falls to zero, and stays hidden for a faktur that started
            // at zero.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Sisa Faktur:", style = MaterialTheme.typography.labelSmall)
                Text(
                    formatThousandSeparator(state.sisaFaktur),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Saldo Awal (locked) | Saldo Akhir (locked)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both balances are display-only, so their change handlers do nothing.
            CustomInput(
                value = formatThousandSeparator(state.saldoAwal),
                onValueChange = { },
                label = "Saldo Awal",
                readOnly = true,
                modifier = Modifier.weight(1f),
                contentDescription = "Saldo awal piutang customer"
            )
            // The closing balance is shown as state gives it; nothing in this form derives it from
            // the amount entered.
            CustomInput(
                value = formatThousandSeparator(state.saldoAkhir),
                onValueChange = { },
                label = "Saldo Akhir",
                readOnly = true,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                contentDescription = "Saldo akhir piutang customer"
            )
        }

        // Nominal Bayar
        val jumlahText = (state.piutangTrx.bayar ?: 0.0).let {
            // Zero and null both show as an empty field rather than "0". Otherwise the value is
            // cut to a whole number: 250000.0 shows as "250000", and 1500.75 shows as "1500".
            if (it == 0.0) "" else it.toLong().toString()
        }
        // Anything other than digits, dots and spaces is dropped before parsing, so a typed comma
        // or letter disappears. Text that still fails to parse sends 0.0, which jumlahText turns
        // back into an empty field. ThousandSeparatorTransformation only changes how the digits
        // look.
        CustomInput(
            value = jumlahText,
            onValueChange = { new ->
                val clean = new.filter { it.isDigit() || it == '.' || it == ' ' }
                viewModel.onJumlahChange(clean.toDoubleOrNull() ?: 0.0)
            },
            label = "Nominal Bayar",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterJumlah)
                .onPreviewKeyEvent { event ->
                    // Enter moves focus to the next payment field
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // The bank dropdown holding focusRequesterNonTunai is composed only while
                        // isCardPayment is true, so the same test picks it here. Asking an
                        // unattached requester for focus would throw.
                        if (state.isCardPayment) {
                            focusRequesterNonTunai.requestFocus()
                        } else {
                            focusRequesterKet.requestFocus()
                        }
                        // Enter is consumed, so the amount field never receives it as input.
                        true
                    } else {
                        // Other keys return false and reach the field, so typing digits works as
                        // usual.
                        false
                    }
                },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            visualTransformation = ThousandSeparatorTransformation(),
            contentDescription = "Nominal pembayaran piutang"
        )

        // A null metodeBayar selects "tunai". The "bg" id is the string checked further down to
        // show the BG fields, so the two must stay the same.
        ModernTab(
            items = listOf(
                ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard),
                ModernTabItem("bg", "BG", Icons.Default.Receipt)
            ),
            selectedValue = state.metodeBayar ?: "tunai",
            onValueChange = { methodId ->
                viewModel.onMetodeBayarChange(methodId)
                if (methodId != "non_tunai") {
                    // The method changes first and the clearing follows. Leaving non-tunai empties
                    // the bank, and leaving BG empties all four BG fields, so values typed for one
                    // method are not left in state after another is chosen.
                    viewModel.onBankChange("")
                }
                if (methodId != "bg") {
                    viewModel.onNoBGChange("")
                    viewModel.onBankBGChange("")
                    viewModel.onTglBGChange("")
                    viewModel.onJatuhTempoBGChange("")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            scrollable = false,
            showContainer = true
        )

        // Because switching away empties these fields, the BG inputs come back empty after another
        // method was chosen.
        if (state.metodeBayar == "bg") {
            // Each BG row splits its width equally between two fields through weight(1f).
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Null BG values show as empty fields.
                CustomInput(
                    value = state.noBG ?: "",
                    onValueChange = { viewModel.onNoBGChange(it) },
                    label = "No. BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nomor Bilyet Giro"
                )
                CustomInput(
                    value = state.bankBG ?: "",
                    onValueChange = { viewModel.onBankBGChange(it) },
                    label = "Bank BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nama bank penerbit BG"
                )
            }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Dates are kept as typed text. The yyyy-MM-dd format is only hinted in the
                // description and is not checked here.
                CustomInput(
                    value = state.tglBG ?: "",
                    onValueChange = { viewModel.onTglBGChange(it) },
                    label = "Tanggal BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Tanggal BG (yyyy-MM-dd)"
                )
                CustomInput(
                    value = state.jatuhTempoBG ?: "",
                    onValueChange = { viewModel.onJatuhTempoBGChange(it) },
                    label = "Jatuh Tempo BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Jatuh tempo BG (yyyy-MM-dd)"
                )
            }
        }

        // Card payments show the bank dropdown, whose requester is the Enter target from the
        // amount field.
        if (state.isCardPayment) {
            // A null bank shows as an empty dropdown value.
            val bankDisplay = state.piutangTrx.bank ?: ""
            // Options come from viewModel.availableBanks. The choice goes to onBankChange, and the
            // value shown is read back from piutangTrx.bank.
            CustomExposedDropdown(
                value = bankDisplay,
                onValueChange = { viewModel.onBankChange(it) },
                label = "Bank (EDC)",
                options = viewModel.availableBanks,
                placeholder = "Pilih bank untuk pembayaran non-tunai",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequesterNonTunai)
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Keterangan
        CustomInput(
            value = state.piutangTrx.keterangan ?: "",
            onValueChange = { viewModel.onKeteranganChange(it) },
            label = "Keterangan",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterKet)
                .onPreviewKeyEvent { event ->
                    // Enter saves the transaction
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Because this runs as a preview handler and returns true, Enter never
                        // reaches the text field. It saves instead of being typed into the
                        // keterangan.
                        viewModel.saveTransaction()
                        true
                    } else {
                        // Every other key, including normal typing, reaches the note field.
                        false
                    }
                },
            contentDescription = "Keterangan pembayaran"
        )

        Spacer(modifier = Modifier.weight(1f))

        // Simpan Transaksi button
        CustomButton(
            text = "Simpan Transaksi",
            onClick = { viewModel.saveTransaction() },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = Icons.Outlined.CheckCircle,
            isLoading = state.isSaving,
            enabled = !state.isSaving,
            contentDescription = "Simpan transaksi penerimaan piutang"
        )

        // "Lihat Histori" button — shown only in compact mode
        if (!isWideScreen) {
            // In wide layouts this button is left out, and history is reached from elsewhere in
            // the screen.
            CustomOutlinedButton(
                text = "Lihat Histori",
                onClick = { showHistoryDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Outlined.AccessTime,
                contentDescription = "Lihat histori penerimaan piutang"
            )
        }
    }
}
