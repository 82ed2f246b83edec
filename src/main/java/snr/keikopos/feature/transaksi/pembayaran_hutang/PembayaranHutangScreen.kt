/*
 * Records a payment of supplier debt and manages past payments. The screen creates
 * PembayaranHutangViewModel, draws its state and sends every edit to it. Effects react to one-shot
 * fields in state: a focus request is carried out and cleared, an error or toast text is shown and
 * consumed, and a successful save starts a new transaction and reloads the history. The left pane
 * holds the supplier, the invoice, the amount and the fields for the chosen payment method. The
 * right pane lists the history with a period filter, search, delete and restore. F5 opens the
 * supplier search, Escape leaves, and an authorization dialog is driven by authState.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale

@Composable
fun PembayaranHutangScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // The view model is recreated only when the repository switcher changes; sessionManager is not
    // a key.
    val viewModel = remember(repositorySwitcher) { PembayaranHutangViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    val snackbarHostState = remember { SnackbarHostState() }
    // Whether the supplier sheet is open is purely local UI state and never reaches the view
    // model.
    val showCariSupplier = remember { mutableStateOf(false) }
    // This requester is attached to the Nominal Bayar input below. Effects run after composition,
    // so it is attached by the time requestFocus is called.
    val frJumlah = remember { FocusRequester() }

    LaunchedEffect(Unit) { viewModel.loadHistory() }
    // The effect runs on every change of the target, including the initial null. Only JUMLAH moves
    // focus here; every value is reset to null afterwards, so the same target can be requested
    // again.
    LaunchedEffect(state.focusTarget) {
        if (state.focusTarget == PembayaranHutangState.FocusTarget.JUMLAH) frJumlah.requestFocus()
        viewModel.updateFocusTarget(null)
    }
    // The snackbar suspends until dismissed, and the message is consumed after that. If a new
    // message arrives first, the effect restarts and the old display is cancelled.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let { snackbarHostState.showSnackbar(it); viewModel.consumeToast() }
    }
    // The effect fires whenever the flag changes but acts only on true. A later reset to false
    // does nothing here.
    LaunchedEffect(state.isSaveSuccess) {
        if (state.isSaveSuccess) { viewModel.newTransaction(); viewModel.loadHistory() }
    }

    // Only KeyDown events count. Escape and F5 are consumed by returning true; every other key
    // goes on to the focused input.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent { e ->
        when {
            e.type != KeyEventType.KeyDown -> false
            e.key == Key.Escape -> { onBack(); true }
            e.key == Key.F5 -> { showCariSupplier.value = true; true }
            else -> false
        }
    }) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Pembayaran Hutang", subtitle = "No: ${state.hutangTrx.trxNo}", onBack = onBack,
                actions = PembayaranHutangScreenSlots.helpButtonActions)
            Row(Modifier.fillMaxWidth().weight(1f).padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                // The form takes 45% of the width and the history takes 55%.
                CommonSurfaceCard(modifier = Modifier.weight(0.45f)) {
                    // The column scrolls because the BG method adds four more fields below the
                    // amount.
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(state.selectedSupplier?.let { "${it.kode} - ${it.nama ?: ""}" } ?: "Pilih supplier (F5)", Modifier.weight(1f))
                            CustomButton(text = "Supplier", onClick = { showCariSupplier.value = true })
                        }
                        Text("Saldo hutang: ${formatThousandSeparator(state.saldoAwal)}  →  ${formatThousandSeparator(state.saldoStore)}")
                        // "-- Semua Faktur --" matches no invoice number, so choosing it finds
                        // nothing and passes null to onFakturSelected.
                        CustomExposedDropdown(value = state.selectedFaktur?.noTrx ?: "-- Semua Faktur --", label = "Faktur",
                            options = listOf("-- Semua Faktur --") + state.listFaktur.map { it.noTrx },
                            onValueChange = { no -> viewModel.onFakturSelected(state.listFaktur.firstOrNull { it.noTrx == no }) },
                            modifier = Modifier.fillMaxWidth())
                        // The remaining amount of an invoice is shown only when one invoice is
                        // chosen.
                        if (state.selectedFaktur != null) {
                            Text("Sisa faktur: ${formatThousandSeparator(state.sisaFakturAwal)}  →  ${formatThousandSeparator(state.sisaFaktur)}")
                        }
                        // The amount is shown as a whole number, and a null or non-positive bayar
                        // shows an empty field. The input strips everything but digits before
                        // parsing, so pasting "12.500" is parsed from "12500".
                        CustomInput(value = state.hutangTrx.bayar?.takeIf { it > 0 }?.toLong()?.toString() ?: "",
                            onValueChange = { viewModel.onJumlahChange(it.filter(Char::isDigit).toDoubleLocale()) }, label = "Nominal Bayar",
                            modifier = Modifier.fillMaxWidth().focusRequester(frJumlah), singleLine = true,
                            visualTransformation = ThousandSeparatorTransformation())
                        // A null method is shown as "tunai". The checks below compare these exact
                        // strings.
                        CustomExposedDropdown(value = state.metodeBayar ?: "tunai", label = "Cara Bayar", options = listOf("tunai", "non_tunai", "bg"),
                            onValueChange = viewModel::onMetodeBayarChange, modifier = Modifier.fillMaxWidth())
                        if (state.metodeBayar == "non_tunai") {
                            // The non-cash amount follows the same display and parse rules as the
                            // main amount.
                            CustomInput(value = state.hutangTrx.nonTunai?.takeIf { it > 0 }?.toLong()?.toString() ?: "",
                                onValueChange = { viewModel.onNonTunaiChange(it.filter(Char::isDigit).toDoubleLocale()) }, label = "Non Tunai",
                                modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = ThousandSeparatorTransformation())
                            CustomExposedDropdown(value = state.hutangTrx.bank ?: "", label = "Bank", options = viewModel.availableBanks,
                                onValueChange = viewModel::onBankChange, modifier = Modifier.fillMaxWidth())
                        }
                        // The BG dates are plain text; this screen does not parse or check their
                        // format.
                        if (state.metodeBayar == "bg") {
                            CustomInput(value = state.noBG ?: "", onValueChange = viewModel::onNoBGChange, label = "No BG", modifier = Modifier.fillMaxWidth())
                            CustomInput(value = state.bankBG ?: "", onValueChange = viewModel::onBankBGChange, label = "Bank BG", modifier = Modifier.fillMaxWidth())
                            CustomInput(value = state.tglBG ?: "", onValueChange = viewModel::onTglBGChange, label = "Tgl BG (yyyy-MM-dd)", modifier = Modifier.fillMaxWidth())
                            CustomInput(value = state.jatuhTempoBG ?: "", onValueChange = viewModel::onJatuhTempoBGChange, label = "Jatuh Tempo (yyyy-MM-dd)", modifier = Modifier.fillMaxWidth())
                        }
                        CustomInput(value = state.hutangTrx.keterangan ?: "", onValueChange = viewModel::onKeteranganChange, label = "Keterangan",
                            modifier = Modifier.fillMaxWidth(), singleLine = true)
                        // The button is disabled while isLoading is true, which blocks a second
                        // save during one in flight.
                        CustomButton(text = "Simpan", onClick = viewModel::saveTransaction, modifier = Modifier.fillMaxWidth(),
                            isLoading = state.isLoading, enabled = !state.isLoading)
                    }
                }
                CommonSurfaceCard(modifier = Modifier.weight(0.55f).fillMaxHeight()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            // The screen itself does not reload the history when the period
                            // changes; that is left to onDateFilterChange.
                            CustomExposedDropdown(value = state.historyDateFilter, label = "Periode", options = state.historyDateOptions,
                                onValueChange = viewModel::onDateFilterChange, modifier = Modifier.weight(1f))
                            // Every keystroke in the search field updates the term and then
                            // reloads the history.
                            CustomInput(value = state.searchTerm, onValueChange = { viewModel.onSearchTermChange(it); viewModel.loadHistory() },
                                label = "Cari", modifier = Modifier.weight(1f), singleLine = true)
                        }
                        LazyColumn(Modifier.weight(1f)) {
                            // Rows are keyed by payment id, so deleting or restoring an entry
                            // keeps the other rows stable.
                            items(state.recentHistory, key = { it.id }) { item ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // Deleted payments stay in the list, tagged "[DIHAPUS]".
                                        Text("${item.trxNo}  ${item.tgl}" + if (item.isDeleted == 1) "  [DIHAPUS]" else "", style = MaterialTheme.typography.labelMedium)
                                        // The supplier name falls back to the supplier code, and
                                        // then to an empty string.
                                        Text("${item.supplierNama ?: item.supplier ?: ""}  ${item.fakturTrxNo ?: ""}")
                                        // A null method is displayed as tunai, matching the form's
                                        // default.
                                        Text("Rp ${formatThousandSeparator(item.bayar)}  (${item.cara ?: "tunai"})", style = MaterialTheme.typography.bodySmall)
                                    }
                                    // A deleted entry offers restore instead of delete, so each
                                    // row has exactly one of the two actions.
                                    if (item.isDeleted == 1) CustomIconButton(icon = Icons.Default.Restore, onClick = { viewModel.undeleteHistory(item) }, tooltip = "Pulihkan")
                                    else CustomIconButton(icon = Icons.Default.Delete, onClick = { viewModel.deleteHistory(item) }, tooltip = "Hapus")
                                }
                                HorizontalDivider()
                            }
                        }
                        // The total comes from state; it is not summed from the visible rows.
                        Text("Total: Rp ${formatThousandSeparator(state.historyTotal)}", style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
            CustomToastSnackbar(data, state.toastLevel)
        }
    }
    // The sheet is drawn outside the Box, over the whole screen. Choosing a supplier closes it
    // before handing the supplier to the view model.
    if (showCariSupplier.value) CommonResponsiveSheet(onDismiss = { showCariSupplier.value = false }, dialogWidthFraction = 0.6f) {
        CariSupplier(onClose = { showCariSupplier.value = false },
            onItemSelected = { showCariSupplier.value = false; viewModel.onSupplierSelected(it) })
    }
    // The dialog is composed on every pass with authState. Its callbacks send the user choice, the
    // password, confirm and close back to the view model.
    AuthorizationDialog(state.authState, viewModel::onAuthUserSelected, viewModel::onAuthPasswordChange, viewModel::confirmAuth, viewModel::closeAuth)
}
