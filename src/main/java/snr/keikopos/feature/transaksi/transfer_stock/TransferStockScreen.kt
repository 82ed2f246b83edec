/*
 * Builds the transfer stock screen. The left panel picks source and destination locations, finds
 * goods by code, search or scan, collects cart rows and saves them. An optional right panel lists
 * past transfers with their actions. Nearly all state lives in TransferStockViewModel; the
 * composables read its state, pass user input to its methods, and show dialogs when its flags are
 * set. Focus and toast requests come from the view model as state values, and the screen hands
 * each one back through resetFocus or consumeToast after acting on it. A few flags stay local: the
 * search toggle and the batch dialog's text fields.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.stock_opname.OpsPickDialog
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatNumber
import snr.keikopos.models.TransferStockHeadModel

@Composable
fun TransferStockScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // The view model is remembered against repositorySwitcher only, so a new switcher builds a new
    // view model; sessionManager is not a key.
    val viewModel = remember(repositorySwitcher) { TransferStockViewModel(repositorySwitcher, sessionManager) }
    // Keyed on the view model, so clear() runs on the old instance when it is replaced and again
    // when the screen leaves composition.
    DisposableEffect(viewModel) { onDispose { viewModel.clear() } }
    val state = viewModel.state
    val snackbarHostState = remember { SnackbarHostState() }
    val showCariBarang = remember { mutableStateOf(false) }
    val frKode = remember { FocusRequester() }
    val frQty = remember { FocusRequester() }

    // The effect reruns only when the target value changes, so resetFocus is called after each
    // request; without it, asking for the same field twice in a row would not move focus again.
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            FocusTarget.Kode -> frKode.requestFocus()
            // Satuan has no requester of its own, so a Satuan request also focuses the qty field.
            FocusTarget.Qty, FocusTarget.Satuan -> frQty.requestFocus()
            FocusTarget.None -> {}
        }
        viewModel.resetFocus()
    }
    // showSnackbar suspends until the snackbar closes, so consumeToast runs after display; a new
    // message changes the key, which cancels this run and shows the new one.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { snackbarHostState.showSnackbar(it); viewModel.consumeToast() }
    }

    // Preview key events reach this outer Box before the focused child, so the shortcut handler
    // sees every key first; if it consumes a key, the kode field's own handler never gets it.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent(TransferStockShortcutHandler(viewModel, onBack, state, sessionManager))) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Transfer Stock", subtitle = "Pindah stok antar lokasi", onBack = onBack, actions = {
                CustomIconButton(icon = Icons.Default.History, onClick = viewModel::toggleHistory, tooltip = "Riwayat")
            })
            Row(Modifier.fillMaxWidth().weight(1f).padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Text("No: ${state.noTrx}   ${state.tanggal}", style = MaterialTheme.typography.titleSmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomExposedDropdown(value = state.lokasiAsal, label = "Lokasi Asal", options = state.availableLokasi,
                                onValueChange = viewModel::onLokasiAsalChange, modifier = Modifier.weight(1f))
                            CustomExposedDropdown(value = state.lokasiTujuan, label = "Lokasi Tujuan", options = state.availableLokasi,
                                onValueChange = viewModel::onLokasiTujuanChange, modifier = Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            // This field has a second key handler that holds showCariBarang, so it
                            // can open the local item search in addition to what the view model
                            // does.
                            CustomInput(value = state.kodeInput, onValueChange = viewModel::onKodeChange, label = "Kode / Barcode (F5 cari)",
                                modifier = Modifier.weight(2f).focusRequester(frKode).onPreviewKeyEvent(TransferStockKeyHandler(viewModel, showCariBarang)),
                                singleLine = true)
                            CustomIconButton(icon = Icons.Default.Search, onClick = { showCariBarang.value = true }, tooltip = "Cari barang (F5)")
                            CustomIconButton(icon = Icons.Default.QrCodeScanner, onClick = viewModel::openScanner, tooltip = "Scan")
                            CustomInput(value = state.qtyInput, onValueChange = viewModel::onQtyChange, label = "Qty",
                                modifier = Modifier.weight(1f).focusRequester(frQty), singleLine = true)
                            // The satuan dropdown appears only when the item has more than one
                            // price entry; entries whose satuan is null are left out of its
                            // options.
                            if (state.listMultiPrice.size > 1) {
                                CustomExposedDropdown(value = state.selectedSatuan, label = "Satuan", options = state.listMultiPrice.mapNotNull { it.satuan },
                                    onValueChange = viewModel::onSatuanChange, modifier = Modifier.weight(1f))
                            }
                            // Adding is possible only once an item is active, so an empty code
                            // cannot create a cart row.
                            CustomButton(text = "Tambah", onClick = viewModel::addItemToCart, enabled = state.activeBarang != null)
                        }
                        // Shows the active item's stock; the variant label is added in parentheses
                        // and the unit label in brackets, each only when it is not blank.
                        state.activeBarang?.let {
                            Text("${it.kode} - ${it.nama ?: ""}  stok ${formatNumber(it.stok)} ${it.satuan ?: ""}" +
                                (if (state.selectedVarianLabel.isNotBlank()) "  (${state.selectedVarianLabel})" else "") +
                                (if (state.selectedUnitLabel.isNotBlank()) "  [${state.selectedUnitLabel}]" else ""))
                        }
                        HorizontalDivider()
                        LazyColumn(Modifier.weight(1f)) {
                            // Rows carry no keys and are identified by list position: the index
                            // passed to openBatchDialog and confirmDelete must match the view
                            // model's cart order.
                            itemsIndexed(state.cartItems) { index, item ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("${index + 1}.", Modifier.width(32.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text("${item.kodeBarang ?: ""} ${item.namaBarang ?: ""}")
                                        // The batch suffix appears only when the row has a
                                        // noBatch.
                                        Text("${item.lokasiAsal} → ${item.lokasiTujuan}" + (item.noBatch?.let { "  batch $it" } ?: ""),
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    // Qty is stored in the base unit and shown in the row's unit,
                                    // for example qty 24 with konversi 12 shows "2". A null qty
                                    // counts as 0 and a null konversi as 1.
                                    Text("${formatNumber((item.qty ?: 0.0) / (item.konversi ?: 1.0))} ${item.satuan ?: ""}")
                                    CustomIconButton(icon = Icons.Default.Inventory2, onClick = { viewModel.openBatchDialog(index) }, tooltip = "Batch (Ctrl+B)")
                                    CustomIconButton(icon = Icons.Default.Delete, onClick = { viewModel.confirmDelete(index) }, tooltip = "Hapus")
                                }
                            }
                        }
                        CustomInput(value = state.keterangan, onValueChange = viewModel::onKeteranganChange, label = "Keterangan",
                            modifier = Modifier.fillMaxWidth(), singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            Text("Item: ${state.cartItems.size}  Qty: ${formatNumber(state.cartItems.sumOf { it.qty ?: 0.0 })}", Modifier.weight(1f))
                            CustomButton(text = "Baru", onClick = viewModel::newTransaction)
                            // While saving, the button is disabled and shows a loading state, so a
                            // second tap cannot start another save.
                            CustomButton(text = "Simpan & Cetak", onClick = viewModel::saveTransfer, isLoading = state.isSaving, enabled = !state.isSaving)
                        }
                    }
                }
                // When history is on, it takes an equal share of the row width next to the entry
                // panel.
                if (state.showHistory) {
                    CommonSurfaceCard(modifier = Modifier.weight(1f).fillMaxHeight()) { TransferStockHistory(state, viewModel) }
                }
            }
        }
        // The snackbar is styled with the toastLevel current when it draws, not a level stored
        // with each message.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
            CustomToastSnackbar(data, state.toastLevel)
        }
    }

    // The search opens from either the local flag (button or F5 in the kode field) or the view
    // model flag. Each close path clears the local flag and also informs the view model, so
    // neither flag keeps it open.
    if (showCariBarang.value || state.isFindBarangVisible) {
        CariBarang(
            currentLokasi = state.lokasiAsal,
            onClose = { showCariBarang.value = false; viewModel.closeFindBarang() },
            onItemSelected = { showCariBarang.value = false; viewModel.onBarangSelectedFromModal(it) },
            multiSelect = true,
            onMultiSelect = { showCariBarang.value = false; viewModel.addMultipleBarangs(it) }
        )
    }
    // A scanned code goes to onScannerResult; dismissing goes to closeScanner.
    if (state.isScannerVisible) ScannerDialog(onDismiss = viewModel::closeScanner, onCodeScanned = viewModel::onScannerResult)
    if (state.showVarianSelector) {
        // Each variant is labelled nilai1, plus " / nilai2" when a second value exists, for
        // example "Merah / XL".
        OpsPickDialog("Pilih Varian", state.varianOptions, { (it.nilai1 ?: "") + (it.nilai2?.let { n -> " / $n" } ?: "") },
            viewModel::selectVarian, viewModel::dismissVarian)
    }
    if (state.showUnitSelector) {
        // A unit is labelled by its nama, then its barcode, then its id, whichever is found first.
        OpsPickDialog("Pilih Unit", state.unitOptions, { it.nama ?: it.barcode ?: it.id }, viewModel::selectUnit, viewModel::dismissUnit)
    }
    if (state.showBatchDialog) TransferBatchDialog(state, viewModel)
    if (state.showConfirmDelete) {
        CustomDialog(title = "Hapus item?", message = "Item akan dihapus dari daftar transfer.", onConfirm = viewModel::executeDelete,
            onDeny = viewModel::cancelDelete, buttonCount = 2)
    }
    if (state.showConfirmDeleteHistory) {
        // The message is the target transaction's number, or null when no target is set.
        CustomDialog(title = "Hapus transaksi?", message = state.deleteHistoryTarget?.noTrx, onConfirm = viewModel::executeDeleteHistory,
            onDeny = viewModel::cancelDeleteHistory, buttonCount = 2)
    }
    if (state.showSuccessModal) {
        // The only button starts a new transaction, so the success notice cannot be closed without
        // resetting the form.
        CustomDialog(title = "Transfer tersimpan", message = "Transaksi ${state.noTrx} berhasil disimpan.", onConfirm = viewModel::newTransaction,
            confirmText = "Transaksi Baru", buttonCount = 1)
    }
}

/**
 * Shows the batch editor for one cart row. The two text fields are seeded from the view model's
 * batch values, and a choice is sent back through onBatchDialogSelect. Choosing a listed batch
 * submits at once; otherwise the typed values are submitted with Simpan.
 */
@Composable
private fun TransferBatchDialog(state: TransferStockState, viewModel: TransferStockViewModel) {
    // remember has no key, so the fields are seeded once when the dialog enters composition; later
    // state changes do not overwrite what the user typed. Closing and reopening the dialog seeds
    // them again.
    val noBatch = remember { mutableStateOf(state.batchDialogNoBatch) }
    val tglExpired = remember { mutableStateOf(state.batchDialogTglExpired) }
    AlertDialog(
        onDismissRequest = viewModel::closeBatchDialog,
        title = { Text("Batch") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomInput(value = noBatch.value, onValueChange = { noBatch.value = it }, label = "No Batch", singleLine = true)
                CustomInput(value = tglExpired.value, onValueChange = { tglExpired.value = it }, label = "Tgl Expired", singleLine = true)
                // Tapping a listed batch submits it straight away; a null number or expiry is sent
                // as an empty string.
                state.batchDialogAvailable.forEach { b ->
                    Text("${b.noBatch}  exp ${b.tglExpired ?: "-"}  stok ${formatNumber(b.stok)}",
                        Modifier.fillMaxWidth().clickable { viewModel.onBatchDialogSelect(b.noBatch ?: "", b.tglExpired ?: "") }.padding(vertical = 8.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.onBatchDialogSelect(noBatch.value, tglExpired.value) }) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = viewModel::closeBatchDialog) { Text("Batal") } }
    )
}

/**
 * Shows the history panel: a period filter and a search box above the list of transfers.
 */
@Composable
private fun TransferStockHistory(state: TransferStockState, viewModel: TransferStockViewModel) {
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Text("Riwayat Transfer", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // The three period options are fixed strings, and the chosen string is passed to the
            // view model as it is.
            CustomExposedDropdown(value = state.historyDateFilter, label = "Periode", options = listOf("Hari Ini", "Minggu Ini", "Bulan Ini"),
                onValueChange = viewModel::onHistoryDateFilterChange, modifier = Modifier.weight(1f))
            CustomInput(value = state.historySearchQuery, onValueChange = viewModel::onHistorySearchQueryChange, label = "Cari",
                modifier = Modifier.weight(1f), singleLine = true)
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by id, so each row keeps its state when the list is reordered;
            // LazyColumn requires these ids to be unique within the list.
            items(state.historyList, key = { it.id }) { head -> TransferStockHistoryRow(head, state, viewModel); HorizontalDivider() }
        }
    }
}

/**
 * Shows one history entry; clicking it asks the view model to expand the details for that
 * transaction number.
 */
@Composable
private fun TransferStockHistoryRow(head: TransferStockHeadModel, state: TransferStockState, viewModel: TransferStockViewModel) {
    // Only isDeleted == 1 counts as deleted; any other value is treated as an active transfer.
    val deleted = head.isDeleted == 1
    Column(Modifier.fillMaxWidth().clickable { viewModel.onHistoryExpand(head.noTrx) }.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${head.noTrx}  ${head.tanggal ?: ""}" + if (deleted) "  [DIHAPUS]" else "", style = MaterialTheme.typography.labelMedium)
                Text("${head.lokasiAsal ?: ""} → ${head.lokasiTujuan ?: ""}  ${head.keterangan ?: ""}", style = MaterialTheme.typography.bodySmall)
            }
            // A deleted transfer can only be restored. Edit, reprint and delete are offered only
            // for active ones.
            if (deleted) {
                CustomIconButton(icon = Icons.Default.Restore, onClick = TransferStockUndeleteAction(viewModel::undeleteHistory, head), tooltip = "Pulihkan")
            } else {
                CustomIconButton(icon = Icons.Default.Edit, onClick = TransferStockEditAction(viewModel::editHistory, head), tooltip = "Edit")
                CustomIconButton(icon = Icons.Default.Print, onClick = TransferStockReprintAction(viewModel::reprintHistory, head), tooltip = "Cetak ulang")
                CustomIconButton(icon = Icons.Default.Delete, onClick = TransferStockDeleteAction(viewModel::confirmDeleteHistory, head), tooltip = "Hapus")
            }
        }
        // Detail lines appear only when historyDetails holds an entry for this noTrx; without one,
        // the row stays collapsed.
        state.historyDetails[head.noTrx]?.forEach { d ->
            Text("  ${d.kodeBarang ?: ""} ${d.namaBarang ?: ""}  ${formatNumber(d.qty)} ${d.satuan ?: ""}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
