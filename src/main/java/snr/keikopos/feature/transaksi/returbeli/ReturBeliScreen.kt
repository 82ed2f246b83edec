/*
 * Runs the purchase-return screen on top of ReturBeliViewModel, which owns all the state; the
 * composables here only read viewModel.state and forward user actions. The screen builds the view
 * model once per repository switcher and shows its toast messages in a snackbar. Keyboard
 * shortcuts on a focusable row reach the same view-model calls as the buttons. On wide screens the
 * history sits in a 480 dp side panel beside the form, and on narrow ones it opens as a sheet.
 * ReturBeliForm covers supplier, location, PPN type, item entry, the cart and the totals, and
 * ReturBeliHistoryItem draws one saved return.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.util.BackHandler

/**
 * Purchase return: items to send back (F5 search), their qty and price, batch (Ctrl+B), the
 * totals with PPN and the save; Insert shows the history (filter, expand, delete, undelete).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on the repository switcher only. A new switcher makes a new view model, while a change
    // of session manager alone keeps the old one.
    val viewModel = remember(rs) { ReturBeliViewModel(rs, sm) }
    val state = viewModel.state
    val isWide by AppState.isWideScreenState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Back closes the history first. Only a second back, with the form showing, leaves the screen.
    BackHandler(true) { if (state.showList) viewModel.toggleView() else onBack() }
    // Keyed on the message text, so each new message is shown once and then cleared. consumeToast
    // runs only after the snackbar is gone, because showSnackbar suspends until then.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { snackbar.showSnackbar(it); viewModel.consumeToast() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RETUR BELI", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = { viewModel.openFindBarang() }) { Icon(Icons.Default.Search, "Cari barang (F5)") }
                    IconButton(onClick = { viewModel.toggleView() }) { Icon(Icons.Default.History, "Riwayat (Insert)") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Color.Transparent
    ) { padding ->
        Row(
            Modifier.fillMaxSize().padding(padding).focusable().onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when {
                    // Only key-down events reach these cases, so each press acts once. A handled
                    // key returns true so the event is consumed here.
                    e.key == Key.F5 -> { viewModel.openFindBarang(); true }
                    e.key == Key.Insert -> { viewModel.toggleView(); true }
                    // Ctrl+B and Delete both act on the last cart line, at index size - 1: with
                    // three lines, both target index 2. Both fall through to false on an empty
                    // cart.
                    e.isCtrlPressed && e.key == Key.B && state.cartItems.isNotEmpty() -> { viewModel.openBatchDialog(state.cartItems.size - 1); true }
                    e.key == Key.Delete && state.cartItems.isNotEmpty() -> { viewModel.removeItem(state.cartItems.size - 1); true }
                    else -> false
                }
            }
        ) {
            // The side panel needs both the history flag and a wide screen. The narrow case is
            // drawn as a sheet after the Scaffold.
            if (state.showList && isWide) {
                // Delete runs in the screen's coroutine scope, while undelete is a plain call.
                ReturBeliHistoryList(
                    historyList = state.historyResult?.items ?: emptyList(), modifier = Modifier.width(480.dp),
                    onDelete = { scope.launch { viewModel.deleteHistory(it) } }, onUndelete = { viewModel.undeleteHistory(it) },
                    selectedDate = state.historyDateFilter, dateOptions = state.historyDateOptions, onDateChange = viewModel::onHistoryDateChange,
                    startDate = state.historyStartDate, endDate = state.historyEndDate, onStartDateChange = viewModel::onHistoryStartDateChange,
                    onEndDateChange = viewModel::onHistoryEndDateChange, searchQuery = state.searchTerm, onSearchQueryChange = viewModel::onHistorySearchChange,
                    onFilterClick = { viewModel.loadHistory() }, expandedNoTrx = state.expandedNoTrx, expandedDetails = state.expandedDetails,
                    onExpand = viewModel::onHistoryExpand, totalSum = state.totalSum
                )
            }
            // The form always fills the remaining width, with or without the history panel.
            ReturBeliForm(state, viewModel, Modifier.weight(1f))
        }
    }

    // Closing the sheet toggles the view back, the same call that Insert and the history icon
    // make.
    if (state.showList && !isWide) ReturBeliHistoryMobileSheet(state, viewModel) { viewModel.toggleView() }
    FindBarangModal(state.showFindBarangModal, state.selectedLokasi, { viewModel.closeFindBarang() }, { viewModel.onBarangSelected(it) })
    // The chosen batch number and expiry go to saveBatch, and closing goes to closeBatchDialog.
    // Which cart line is edited was fixed by the index given to openBatchDialog.
    BatchDialog(
        state.showBatchDialog, false, state.batchDialogNoBatch, state.batchDialogTglExpired, state.batchDialogAvailable,
        { noBatch, tglExpired -> viewModel.saveBatch(noBatch, tglExpired) }, { viewModel.closeBatchDialog() }
    )
}

@Composable
private fun ReturBeliForm(state: ReturBeliState, viewModel: ReturBeliViewModel, modifier: Modifier) {
    // Kept local to the form, so the supplier search's visibility is not part of the view-model
    // state.
    val showSupplier = remember { androidx.compose.runtime.mutableStateOf(false) }
    val gap = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    Column(modifier.verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd), verticalArrangement = gap) {
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = gap) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("No. ${state.returHead.noTrx}", style = MaterialTheme.typography.labelMedium)
                        Text("Supplier: ${state.returHead.namaSupplier ?: "-"}", fontWeight = FontWeight.Bold)
                    }
                    Button(onClick = { showSupplier.value = true }) { Text("Supplier") }
                }
                snr.keikopos.feature.transaksi.pembelian.FindSupplierModal(showSupplier.value, { showSupplier.value = false }) {
                    viewModel.onSupplierSelected(it)
                }
                Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                    CustomExposedDropdown(state.selectedLokasi, "Lokasi", state.listLokasi.map { it.kode }, { viewModel.onLokasiChange(it) }, Modifier.weight(1f))
                    // The PPN type is one of these three fixed strings and is passed to
                    // onTipePpnChange exactly as chosen.
                    CustomExposedDropdown(state.inputTipePpn, "PPN", listOf("EXCLUDED", "INCLUDED", "NON_PPN"), { viewModel.onTipePpnChange(it) }, Modifier.weight(1f))
                }
                // The entry fields appear only once an item has been picked through the search.
                state.selectedBarang?.let { b ->
                    Text("${b.kode} · ${b.nama.orEmpty()} ${state.selectedVarianLabel}", fontWeight = FontWeight.Bold)
                    // A variant label joins nilai1 and nilai2 with " / ", skipping nulls, and
                    // falls back to the variant id when blank: "Merah" and "L" give "Merah / L".
                    // The chosen label is mapped back by the same rule. If two variants share a
                    // label the first wins, and a label with no match passes a null id.
                    if (state.varianOptions.isNotEmpty()) CustomExposedDropdown(
                        state.selectedVarianLabel, "Varian", state.varianOptions.map { v -> listOfNotNull(v.nilai1, v.nilai2).joinToString(" / ").ifBlank { v.id } },
                        { label -> viewModel.selectVarian(state.varianOptions.firstOrNull { v -> listOfNotNull(v.nilai1, v.nilai2).joinToString(" / ").ifBlank { v.id } == label }?.id, label) }
                    )
                    // Units are labelled by barcode, or by id when the barcode is null, and mapped
                    // back the same way, with the first match winning.
                    if (state.unitOptions.isNotEmpty()) CustomExposedDropdown(
                        state.selectedUnitLabel, "Unit", state.unitOptions.map { it.barcode ?: it.id },
                        { label -> viewModel.selectUnit(state.unitOptions.firstOrNull { (it.barcode ?: it.id) == label }?.id, label) }
                    )
                    Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                        // The text is held locally and reset only when inputQty changes, so
                        // partial input such as "2." survives while the parsed value stays 2.0.
                        // Whole numbers drop the fraction: 3.0 shows as "3", and 2.5 as "2.5".
                        val qtyText = remember(state.inputQty) { mutableStateOf(if (state.inputQty % 1.0 == 0.0) state.inputQty.toLong().toString() else state.inputQty.toString()) }
                        OutlinedTextField(qtyText.value, { qtyText.value = it; viewModel.onQtyChange(it) }, Modifier.weight(1f), label = { Text("Qty") }, singleLine = true)
                        // The price is shown truncated to a whole number, so 1500.75 appears as
                        // "1500". Each edit goes to onHargaChange as raw text.
                        OutlinedTextField(state.inputHarga.toLong().toString(), { viewModel.onHargaChange(it) }, Modifier.weight(1f), label = { Text("Harga") }, singleLine = true)
                        Button(onClick = { viewModel.addItem() }) { Text("Tambah") }
                    }
                }
            }
        }
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                if (state.cartItems.isEmpty()) Text("Belum ada barang yang diretur", style = MaterialTheme.typography.bodySmall)
                // Each line passes its own index to the batch and delete buttons, and the view
                // model uses that index to find the line.
                state.cartItems.forEachIndexed { i, item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.namaBarang.orEmpty(), fontWeight = FontWeight.Medium)
                            Text("${formatNumber(item.qty)} × ${formatCurrency(item.harga)}" + (item.noBatch?.let { " · Batch $it" } ?: ""),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Text(formatCurrency(item.subHarga), fontWeight = FontWeight.Bold)
                        BatchItemButton({ viewModel.openBatchDialog(it) }, i)
                        DeleteItemButton(viewModel, i)
                    }
                    HorizontalDivider()
                }
            }
        }
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = gap) {
                // DPP, PPN, the total and the cash part all come computed from the view model, and
                // the form only formats them.
                Text("DPP ${formatCurrency(state.dpp)}  ·  PPN ${formatCurrency(state.ppnAmount)}")
                Text("Total Retur ${formatCurrency(state.totalBayar)}", fontWeight = FontWeight.Bold)
                // Non tunai is shown truncated to a whole number, like the price. Tunai below is
                // derived by the view model, not typed.
                OutlinedTextField(state.nonTunai.toLong().toString(), { viewModel.onNonTunaiChange(it) }, Modifier.fillMaxWidth(),
                    label = { Text("Non tunai") }, singleLine = true)
                Text("Tunai ${formatCurrency(state.tunaiComputed)}")
                // Disabled while isLoading, so a save in progress cannot be started again.
                Button(onClick = { viewModel.saveTransaction() }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) { Text("SIMPAN RETUR") }
            }
        }
    }
}

/** One return in the history: number, supplier, total; click expands its lines; delete or undelete. */
@Composable
fun ReturBeliHistoryItem(
    head: ReturBeliHeadModel, expandedNoTrx: String?, onExpand: (String) -> Unit, details: Map<String, List<ReturBeliModel>>,
    isWideScreen: Boolean, onUndelete: ((ReturBeliHeadModel) -> Unit)?, onDelete: ((ReturBeliHeadModel) -> Unit)?
) {
    // Only isDeleted == 1 counts as deleted; any other value shows the return as active.
    val deleted = head.isDeleted == 1
    // A click anywhere on the card sends noTrx to onExpand. What opens then follows the
    // expandedNoTrx passed back in.
    CommonSurfaceCard(Modifier.fillMaxWidth().clickable { onExpand(head.noTrx) }) {
        Column(Modifier.padding(CommonUiDimens.spacingSm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(head.noTrx + if (deleted) "  (DIHAPUS)" else "", fontWeight = FontWeight.Bold,
                        color = if (deleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                    Text("${head.tanggal}  ${head.namaSupplier.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                }
                Text(formatCurrency(head.total))
                // A deleted return offers only Pulihkan and an active one only Hapus. Each button
                // shows only when its callback is not null.
                if (deleted) onUndelete?.let { Button(onClick = { it(head) }) { Text("Pulihkan") } }
                else onDelete?.let { Button(onClick = { it(head) }) { Text("Hapus") } }
            }
            // Lines show only for the return whose noTrx equals expandedNoTrx, and a missing map
            // entry shows no lines.
            if (expandedNoTrx == head.noTrx) details[head.noTrx].orEmpty().forEach {
                Text("${it.namaBarang.orEmpty()}  ${formatNumber(it.qty)} × ${formatCurrency(it.harga)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
