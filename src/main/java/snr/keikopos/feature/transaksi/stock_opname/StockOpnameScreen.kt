/*
 * Renders the stock opname entry form and, on wide screens, a history list beside it. Both are
 * driven by one StockOpnameViewModel, whose single state object holds every field, dialog flag,
 * focus target and toast. Input goes to view model handlers, and the view model writes back a new
 * state. Two effects turn its focusTarget and toastMessage into focus requests and snackbars, then
 * clear them. Escape and F5 are caught at the root before any child field sees them, and the
 * variant, unit and batch pickers all share OpsPickDialog.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatNumber
import snr.keikopos.models.StockOpnameModel

@Composable
fun StockOpnameScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // The view model is rebuilt only when the repository switcher instance changes. The session
    // manager is captured along with that switcher.
    val viewModel = remember(repositorySwitcher) { StockOpnameViewModel(repositorySwitcher, sessionManager) }
    // Cancels the view model's coroutine scope when the screen leaves composition or a new view
    // model replaces the old one. Lookups and saves launched in that scope are cancelled with it.
    DisposableEffect(viewModel) { onDispose { viewModel.clear() } }
    val state = viewModel.state
    // Read through .value during composition, so a change in width recomposes the screen and
    // switches between the one-card and two-card layouts.
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // There is one requester for each field the view model can move focus to through FocusTarget:
    // the code field, the count field and the note field.
    val frKode = remember { FocusRequester() }
    val frSekarang = remember { FocusRequester() }
    val frKet = remember { FocusRequester() }
    // This flag is kept here rather than in the view model. F5, the trailing search icon and
    // closing or picking in CariBarang are the only things that change it.
    val showCariBarang = remember { mutableStateOf(false) }

    // Keyed on the target. After requesting focus it resets the target to null, so asking for the
    // same field again later counts as a new value and reruns the effect. Example: newTransaction
    // sets KODE_BARANG, the code field gets focus, and the target goes back to null.
    LaunchedEffect(state.focusTarget) {
        when (state.focusTarget) {
            StockOpnameState.FocusTarget.KODE_BARANG -> frKode.requestFocus()
            StockOpnameState.FocusTarget.SEKARANG -> frSekarang.requestFocus()
            StockOpnameState.FocusTarget.KETERANGAN -> frKet.requestFocus()
            null -> {}
        }
        viewModel.updateFocusTarget(null)
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. A different message arriving meanwhile changes the key, which cancels this
    // run and starts a new one.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { snackbarHostState.showSnackbar(it); viewModel.consumeToast() }
    }

    // Preview handling sees keys before the focused text fields do. Only key-down events count, so
    // one press acts once instead of again on key-up. Both shortcuts return true to consume the
    // event.
    Box(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent { e ->
            when {
                e.type != KeyEventType.KeyDown -> false
                e.key == Key.Escape -> { onBack(); true }
                e.key == Key.F5 -> { showCariBarang.value = true; true }
                else -> false
            }
        }.focusable()
    ) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Stock Opname", subtitle = "Penyesuaian stok fisik barang", onBack = onBack,
                actions = StockOpnameScreenSlots.topBarActions)
            // weight(1f) gives this row all the height left under the top bar.
            Row(
                Modifier.fillMaxWidth().weight(1f).padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                // On wide screens the form takes 0.45 of the row next to the 0.55 history card.
                // Otherwise it takes the full width, because the history card is not composed at
                // all.
                CommonSurfaceCard(modifier = Modifier.weight(if (isWideScreen.value) 0.45f else 1f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Text("No: ${state.opname.noTrx}", style = MaterialTheme.typography.titleSmall)
                        // Choosing a location only stores it. The item already shown is not looked
                        // up again, and the new location applies from the next searchBarang call.
                        CustomExposedDropdown(
                            value = state.selectedLokasi ?: "", label = "Lokasi",
                            options = state.listLokasi.map { it.kode }, onValueChange = viewModel::onLokasiChange,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Keyboard Done runs the same lookup as a pick from CariBarang. The text
                        // is only a query until a successful lookup replaces it with the resolved
                        // item code.
                        CustomInput(
                            value = state.kodeBarang, onValueChange = viewModel::onKodeBarangChange, label = "Kode / Barcode Barang (F5 cari)",
                            modifier = Modifier.fillMaxWidth().focusRequester(frKode),
                            trailingIcon = { IconButton(onClick = { showCariBarang.value = true }) { StockOpnameScreenSlots.searchIconSmall() } },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { viewModel.searchBarang() }),
                            singleLine = true
                        )
                        Text(state.opname.namaBarang ?: "-", style = MaterialTheme.typography.titleMedium)
                        // These labels stay blank until a variant or unit is selected, and
                        // newTransaction blanks them again.
                        if (state.selectedVarianLabel.isNotBlank()) Text("Varian: ${state.selectedVarianLabel}")
                        if (state.selectedUnitLabel.isNotBlank()) Text("Unit: ${state.selectedUnitLabel}")
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            CustomInput(value = state.inputNoBatch, onValueChange = viewModel::onNoBatchChange, label = "No Batch",
                                modifier = Modifier.weight(1f), singleLine = true)
                            // Pilih is enabled only once the batch list for the looked-up item is
                            // non-empty. Baru is enabled only after a lookup has filled
                            // opname.kodeBarang.
                            CustomButton(text = "Pilih", onClick = viewModel::openBatchDialog, enabled = state.availableBatches.isNotEmpty())
                            CustomButton(text = "Baru", onClick = viewModel::openAddBatch, enabled = !state.opname.kodeBarang.isNullOrBlank())
                        }
                        // stokSistem holds the stock of the variant, unit or batch picked last. If
                        // none was picked, it holds the item's stock at the location.
                        Text("Stok sistem: ${formatNumber(state.opname.stokSistem ?: 0.0)} ${state.opname.satuan ?: ""}")
                        // The field shows the parsed count formatted again, not the raw
                        // keystrokes. Done moves focus to the note field.
                        CustomInput(
                            value = state.opname.stokFisik?.let { formatInputNumber(it) } ?: "",
                            onValueChange = viewModel::onSekarangChange, label = "Stok Fisik",
                            modifier = Modifier.fillMaxWidth().focusRequester(frSekarang), singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { viewModel.updateFocusTarget(StockOpnameState.FocusTarget.KETERANGAN) })
                        )
                        // Example: a count of 7 against a system stock of 10 shows -3. An empty
                        // count is treated as 0, so before any entry it shows -10.
                        Text("Selisih: ${formatNumber((state.opname.stokFisik ?: 0.0) - (state.opname.stokSistem ?: 0.0))}", style = MaterialTheme.typography.titleSmall)
                        // Done on the note field saves directly, running the same checks as the
                        // Simpan button.
                        CustomInput(
                            value = state.opname.keterangan ?: "", onValueChange = viewModel::onKeteranganChange, label = "Keterangan",
                            modifier = Modifier.fillMaxWidth().focusRequester(frKet), singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { viewModel.saveTransaction() })
                        )
                        // Disabled while a save runs, so a second click cannot start another save.
                        // isSaving is set false again by newTransaction after success, or by the
                        // failure branch.
                        CustomButton(text = "Simpan", onClick = viewModel::saveTransaction, modifier = Modifier.fillMaxWidth(),
                            isLoading = state.isSaving, enabled = !state.isSaving)
                    }
                }
                if (isWideScreen.value) {
                    // Only here does the history appear, so the narrow layout has no history list.
                    CommonSurfaceCard(modifier = Modifier.weight(0.55f).fillMaxHeight()) {
                        StockOpnameHistory(state, viewModel)
                    }
                }
            }
        }
        // Drawn over the content at the bottom. Each snackbar is styled with the toastLevel in
        // state at the time of recomposition.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
            CustomToastSnackbar(data, state.toastLevel)
        }
    }

    if (showCariBarang.value) {
        // The search dialog is limited to the selected location. A pick closes it, copies the item
        // code into the query, and runs the normal lookup, so variant, unit and batch handling is
        // the same as for a typed code.
        CariBarang(currentLokasi = state.selectedLokasi, onClose = { showCariBarang.value = false }, onItemSelected = {
            showCariBarang.value = false
            viewModel.onKodeBarangChange(it.kode)
            viewModel.searchBarang()
        })
    }
    if (state.showVarianSelector) {
        // Each variant is shown as its first value, then " / " and the second value when present,
        // followed by its formatted stock.
        OpsPickDialog("Pilih Varian", state.varianOptions, { (it.nilai1 ?: "") + (it.nilai2?.let { n -> " / $n" } ?: "") + "  (stok ${formatNumber(it.stok ?: 0.0)})" },
            viewModel::selectVarian, viewModel::dismissVarian)
    }
    if (state.showUnitSelector) {
        // A unit is labelled by its name, falling back to its barcode and then its id, followed by
        // its stock.
        OpsPickDialog("Pilih Unit", state.unitOptions, { (it.nama ?: it.barcode ?: it.id) + "  (stok ${formatNumber(it.stok ?: 0.0)})" },
            viewModel::selectUnit, viewModel::dismissUnit)
    }
    if (state.showBatchDialog) {
        // A batch without an expiry date shows "-" in its label.
        OpsPickDialog("Pilih Batch", state.availableBatches, { "${it.noBatch}  exp ${it.tglExpired ?: "-"}  (stok ${formatNumber(it.stok ?: 0.0)})" },
            viewModel::selectBatch, viewModel::closeBatchDialog)
    }
    if (state.showAddBatchDialog) {
        // The expiry date is free text. addBatch turns a blank date into null and rejects a blank
        // batch number.
        AlertDialog(
            onDismissRequest = viewModel::closeAddBatch,
            title = { Text("Batch Baru") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomInput(value = state.addBatchNoBatch, onValueChange = viewModel::onAddBatchNoChange, label = "No Batch", singleLine = true)
                    CustomInput(value = state.addBatchTglExpired, onValueChange = viewModel::onAddBatchTglChange, label = "Tgl Expired (yyyy-MM-dd)", singleLine = true)
                }
            },
            confirmButton = { TextButton(onClick = viewModel::addBatch) { Text("Simpan") } },
            dismissButton = { TextButton(onClick = viewModel::closeAddBatch) { Text("Batal") } }
        )
    }
    // Always composed and handed the auth state with all of its handlers. confirmAuth runs the
    // deferred delete or restore only when the typed password matches.
    AuthorizationDialog(state.authState, viewModel::onAuthUserSelected, viewModel::onAuthPasswordChange, viewModel::confirmAuth, viewModel::closeAuth)
}

/**
 * Shows the period and search filters, optional custom dates, the paged list and the page
 * controls. Every control calls a view model handler that reloads the history.
 */
@Composable
private fun StockOpnameHistory(state: StockOpnameState, viewModel: StockOpnameViewModel) {
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Text("Riwayat Stock Opname", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CustomExposedDropdown(value = state.historyDateFilter, label = "Periode", options = state.historyDateOptions,
                onValueChange = viewModel::onDateFilterChange, modifier = Modifier.weight(1f))
            CustomInput(value = state.searchTerm, onValueChange = viewModel::onSearchTermChange, label = "Cari",
                modifier = Modifier.weight(1f), leadingIcon = StockOpnameScreenSlots.searchIcon, singleLine = true)
        }
        // The custom date fields appear only for the "Custom" period. The view model likewise
        // reloads on date edits only in that mode.
        if (state.historyDateFilter == "Custom") {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomInput(value = state.historyStartDate, onValueChange = viewModel::onStartDateChange, label = "Dari", modifier = Modifier.weight(1f))
                CustomInput(value = state.historyEndDate, onValueChange = viewModel::onEndDateChange, label = "Sampai", modifier = Modifier.weight(1f))
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Keyed by row id, so rows keep their identity when a reload reorders or filters the
            // list.
            items(state.listHistory, key = { it.id }) { item -> StockOpnameHistoryRow(item, viewModel) ; HorizontalDivider() }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Each button is disabled at its end of the range, and onPageChange also clamps the
            // page to 1..totalPages.
            TextButton(onClick = { viewModel.onPageChange(state.currentPage - 1) }, enabled = state.currentPage > 1) { Text("<") }
            Text("${state.currentPage} / ${state.totalPages}")
            TextButton(onClick = { viewModel.onPageChange(state.currentPage + 1) }, enabled = state.currentPage < state.totalPages) { Text(">") }
        }
    }
}

@Composable
private fun StockOpnameHistoryRow(item: StockOpnameModel, viewModel: StockOpnameViewModel) {
    // A row counts as deleted only when isDeleted equals 1. Deleted rows offer restore and the
    // rest offer delete, and both actions pass through the view model's authorization check.
    val deleted = item.isDeleted == 1
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${item.noTrx}  ${item.tanggal ?: ""}", style = MaterialTheme.typography.labelMedium)
            Text("${item.kodeBarang ?: ""} ${item.namaBarang ?: ""}", style = MaterialTheme.typography.bodyMedium)
            // The difference is recomputed from the stored row as sekarang minus stokSistem, with
            // missing values taken as 0.
            Text("Sistem ${formatNumber(item.stokSistem)} → Fisik ${formatNumber(item.sekarang)} (selisih ${formatNumber((item.sekarang ?: 0.0) - (item.stokSistem ?: 0.0))})" +
                if (deleted) "  [DIHAPUS]" else "", style = MaterialTheme.typography.bodySmall)
        }
        if (deleted) CustomIconButton(icon = Icons.Default.Restore, onClick = { viewModel.restoreHistory(item) }, tooltip = "Pulihkan")
        else CustomIconButton(icon = Icons.Default.Delete, onClick = { viewModel.deleteHistory(item) }, tooltip = "Hapus")
    }
}

/** A plain list dialog: one row per option, a click picks it. Shared by the opname and transfer screens. */
@Composable
internal fun <T> OpsPickDialog(title: String, options: List<T>, label: (T) -> String, onPick: (T) -> Unit, onDismiss: () -> Unit) {
    // There is no confirm button, so tapping a row is the only way to pick. onPick does not close
    // the dialog itself: the callers' handlers clear their show flags. maxOf 400dp height lets
    // long lists scroll, and rows are keyed by position.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                items(options) { o ->
                    Text(label(o), Modifier.fillMaxWidth().clickable { onPick(o) }.padding(vertical = 10.dp))
                    HorizontalDivider()
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } }
    )
}
