/*
 * Composables for the purchase screen's entry form, cart, bottom bar, history list and new-item
 * dialog, plus small helpers. They read PembelianState and send every edit back through
 * PembelianViewModel callbacks, so the view model owns the data. The few pieces of local state are
 * NumberField's typed text, the history's expanded row, the new-item dialog's draft fields and the
 * debounce timestamp. Key handlers set up here drive the keyboard flow: Enter on the code field
 * looks the item up, Enter on the item discount adds the line, and Enter on the cash field saves
 * the purchase.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.NominalPickerField
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber

// The purchase screen's form, cart, bottom bar and history panels (PembelianScreen lays them out).

@Composable
fun SmallLabeledActionButton(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The icon has no content description; the label text beside it names the action.
    Button(onClick = onClick, modifier = modifier) {
        Icon(icon, null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * Because this reads .value, a composable that calls it is recomposed whenever the width state
 * changes.
 */
internal fun isWideLayout(isWideScreen: State<Boolean>) = isWideScreen.value

@Composable
internal fun PembelianLandscapeActions(state: PembelianState, viewModel: PembelianViewModel) {
    // Both layouts end up with the same six buttons in the same order, all wired to the same view
    // model actions.
    PembelianPortraitActions({ viewModel.openFindBarang() }, viewModel::toggleView, state.showList, { viewModel.exportUnitTemplate() },
        { viewModel.startUnitImport() }, { viewModel.startOcrFaktur() }, { viewModel.startExcelImport() })
}

@Composable
internal fun PembelianPortraitActions(
    onFind: () -> Unit, onToggle: () -> Unit, showList: Boolean, onTemplate: () -> Unit,
    onUnitImport: () -> Unit, onOcr: () -> Unit, onExcel: () -> Unit
) {
    CustomIconButton(icon = Icons.Default.Search, onClick = onFind, tooltip = "Cari barang (F5)")
    // The icon shows where a click leads: Edit while the history list is shown (back to the form),
    // History while the form is shown.
    CustomIconButton(icon = if (showList) Icons.Default.Edit else Icons.Default.History, onClick = onToggle, tooltip = "Riwayat (Insert)")
    CustomIconButton(icon = Icons.Default.ViewList, onClick = onTemplate, tooltip = "Template import unit")
    CustomIconButton(icon = Icons.Default.Inventory, onClick = onUnitImport, tooltip = "Import unit dari Excel")
    CustomIconButton(icon = Icons.Default.QrCodeScanner, onClick = onOcr, tooltip = "OCR faktur")
    CustomIconButton(icon = Icons.Default.Add, onClick = onExcel, tooltip = "Import faktur Excel/CSV")
}

@Composable
internal fun PembelianBottomBar(state: PembelianState, isWideScreen: Boolean, onShowPayment: () -> Unit) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${state.cartItems.size} item  ·  PPN ${formatCurrency(state.getPpnAmount())}", style = MaterialTheme.typography.bodySmall)
                // The remainder here comes straight from getSisa, so an overpayment shows as
                // negative, while the save clamps it to 0 before storing.
                Text("Total ${formatCurrency(state.getTotalBayar())}  ·  Sisa ${formatCurrency(state.getSisa())}", fontWeight = FontWeight.Bold)
            }
            // Pay stays disabled with an empty cart and while a save is running, so a second save
            // cannot be started on top of the first.
            Button(onClick = onShowPayment, enabled = state.cartItems.isNotEmpty() && !state.isSaving) {
                Icon(Icons.Default.Payments, null)
                Spacer(Modifier.width(8.dp))
                Text(if (isWideScreen) "Bayar & Simpan" else "Bayar")
            }
        }
    }
}

@Composable
internal fun CalculatorHargaContent(title: String, parent: PembelianViewModel, onHpArrivedSelected: (Double) -> Unit, onHargaNormalSelected: (Double) -> Unit) {
    // Only the first value from onConfirm is passed on, to onHpArrivedSelected; onBack does
    // nothing here.
    CalculatorHargaScreen(onBack = {}, onConfirm = { harga, _ -> onHpArrivedSelected(harga) })
}

@Composable
internal fun CalculatorPPNContent(title: String, parent: PembelianViewModel, onPPNSelected: (Double) -> Unit) {
    // As above, only the PPN value is passed on to onPPNSelected, and onBack does nothing.
    CalculatorPPNScreen(onBack = {}, onConfirm = { ppn, _ -> onPPNSelected(ppn) })
}

/** Entry of one item: code (Enter looks it up), unit, qty, HPP and discount (Enter adds it). */
@Composable
internal fun FormSection(
    state: PembelianState, viewModel: PembelianViewModel, scope: CoroutineScope,
    barcodeFocus: FocusRequester, qtyFocus: FocusRequester, hppFocus: FocusRequester, satuanFocus: FocusRequester,
    discountFocus: FocusRequester, bayarFocus: FocusRequester, jatuhTempoFocus: FocusRequester,
    onShowCalcHarga: () -> Unit, onShowCalcPPN: () -> Unit, onShowScanner: () -> Unit
) {
    val gap = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), verticalArrangement = gap) {
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = gap) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap) {
                    Column(Modifier.weight(1f)) {
                        Text("No. ${state.beliHead.noTrx}", style = MaterialTheme.typography.labelMedium)
                        Text("Supplier: ${state.beliHead.namaSupplier ?: "-"}", fontWeight = FontWeight.Bold)
                    }
                    Button(onClick = { viewModel.openFindSupplier() }) { Text("Supplier (F4)") }
                }
                Row(horizontalArrangement = gap) {
                    // The location dropdown lists each location's kode; picking one goes through
                    // PembelianLokasiChangeHandler.
                    CustomExposedDropdown(state.selectedLokasi, "Lokasi", state.listLokasi.map { it.kode }, PembelianLokasiChangeHandler(viewModel), Modifier.weight(1f))
                    // The three PPN types are fixed strings, passed as they are to
                    // onTipePpnChange.
                    CustomExposedDropdown(state.inputTipePpn, "PPN", listOf("EXCLUDED", "INCLUDED", "NON_PPN"), { viewModel.onTipePpnChange(it) }, Modifier.weight(1f))
                    NumberField("Tarif PPN %", state.ppnRate, { viewModel.onPPNChange(it) }, null, Modifier.weight(1f))
                }
                Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                    // The dropdown shows the name of the selected expedition, or an empty text
                    // when none matches. A picked name maps back to the first expedition with that
                    // name, so duplicate names always resolve to the first id.
                    CustomExposedDropdown(state.listExpedisi.firstOrNull { it.id == state.selectedExpedisiId }?.namaExpedisi.orEmpty(), "Expedisi",
                        state.listExpedisi.map { it.namaExpedisi }, { nama -> viewModel.onExpedisiChange(state.listExpedisi.firstOrNull { it.namaExpedisi == nama }?.id) },
                        Modifier.weight(1f))
                    OutlinedTextField(state.inputNamaExpedisiBaru, { viewModel.onExpedisiBaruChange(it) }, Modifier.weight(1f), label = { Text("Expedisi baru") }, singleLine = true)
                    IconButton(onClick = { viewModel.saveExpedisiBaru() }) { Icon(Icons.Default.Add, "Simpan expedisi") }
                    // This is the acquisition cost that the save spreads over the cart lines' HPP
                    // and stores as the head's ongkir.
                    NumberField("Biaya perolehan", state.inputBiayaPerolehan, { viewModel.onBiayaPerolehanChange(it) }, null, Modifier.weight(1f))
                }
                // The chips appear only when advances exist. Selection only toggles ids; at save
                // the selected advances are drawn in list order, not in the order they were
                // clicked.
                if (state.availableUangMuka.isNotEmpty()) Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                    Text("Uang muka:", style = MaterialTheme.typography.bodySmall)
                    state.availableUangMuka.forEach { um ->
                        androidx.compose.material3.FilterChip(um.id in state.selectedUangMukaIds, { viewModel.toggleUangMuka(um.id) },
                            { Text("${um.noTrx ?: um.id} · ${formatCurrency(um.sisa)}") })
                    }
                }
            }
        }
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = gap) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap) {
                    OutlinedTextField(
                        value = state.inputKodeBrg, onValueChange = PembelianKodeInputChangeHandler(viewModel), label = { Text("Kode / Barcode / Batch") },
                        singleLine = true, modifier = Modifier.weight(1f).focusRequester(barcodeFocus).onPreviewKeyEvent(PembelianEnterKeyHandler(viewModel))
                    )
                    IconButton(onClick = { viewModel.openFindBarang() }) { Icon(Icons.Default.Search, "Cari (F5)") }
                    IconButton(onClick = onShowScanner) { Icon(Icons.Default.QrCodeScanner, "Scan") }
                    IconButton(onClick = onShowCalcHarga) { Icon(Icons.Default.Calculate, "Kalkulator harga (Ctrl+H)") }
                    IconButton(onClick = onShowCalcPPN) { Icon(Icons.Default.PriceChange, "Kalkulator PPN (Ctrl+P)") }
                }
                state.selectedBarang?.let { b ->
                    Text("${b.kode} · ${b.nama.orEmpty()}" + if (state.selectedVarianLabel.isNotBlank()) " (${state.selectedVarianLabel})" else "", fontWeight = FontWeight.Bold)
                }
                Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                    // The units offered are the item's base unit followed by its multi-price
                    // units. The dropdown appears only when that list has more than one entry, and
                    // it shows satuan2 when set, otherwise the base unit.
                    val satuanList = listOfNotNull(state.selectedBarang?.satuan) + state.listMultiPrice.mapNotNull { it.satuan }
                    if (satuanList.size > 1) CustomExposedDropdown(
                        state.satuan2 ?: state.selectedBarang?.satuan, "Satuan", satuanList.distinct(), { viewModel.onSatuanChange(it) },
                        Modifier.weight(1f).focusRequester(satuanFocus)
                    )
                    NumberField("Qty", state.inputQty, { viewModel.onQtyChange(it) }, qtyFocus, Modifier.weight(1f))
                    NumberField("HPP", state.inputHPP, { viewModel.onHPPChange(it) }, hppFocus, Modifier.weight(1f))
                    // Enter in the discount field adds the line, so the keyboard flow can go from
                    // the code to the cart without touching Add.
                    NumberField("Diskon", state.inputDiscount, { viewModel.onItemDiscountChange(it) }, null,
                        Modifier.weight(1f).onPreviewKeyEvent(AddItemOnEnterKey(viewModel)))
                    // Add stays disabled until an item has been looked up into selectedBarang.
                    Button(onClick = { viewModel.addItem() }, enabled = state.selectedBarang != null) { Text("Tambah") }
                }
            }
        }
        PembelianCartList(state, viewModel)
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(CommonUiDimens.spacingMd), horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                NominalPickerField(label = "Diskon Akhir", valueRaw = state.discount, onValueChange = { viewModel.onDiscountChange(it) },
                    focusRequester = discountFocus, modifier = Modifier.weight(1f))
                // Enter in the cash field triggers the save through SaveTransactionOnEnterKey.
                NominalPickerField(label = "Bayar Tunai", valueRaw = state.bayarStr, onValueChange = { viewModel.onBayarChange(it) },
                    focusRequester = bayarFocus, modifier = Modifier.weight(1f).onPreviewKeyEvent(SaveTransactionOnEnterKey(viewModel)))
                // Only the first ten characters of the string handed back are parsed, as an ISO
                // yyyy-MM-dd date; any other form makes LocalDate.parse throw. Today's date is
                // passed along with it.
                CustomDateInput(state.jatuhTempoTanggal, { viewModel.openJatuhTempoPicker(java.time.LocalDate.parse(it.take(10)), java.time.LocalDate.now()) },
                    "Jatuh Tempo", Modifier.weight(1f).focusRequester(jatuhTempoFocus))
            }
        }
    }
}

@Composable
private fun NumberField(label: String, value: Double, onValue: (Double) -> Unit, focus: FocusRequester?, modifier: Modifier) {
    // Whole numbers are shown without a fraction: 12.0 becomes "12", while 12.5 stays "12.5".
    val formatted = if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
    val typed = remember { mutableStateOf(formatted) }
    // The user's own text is kept while it still parses to the current value, so a partial entry
    // like "12." or an empty field stays on screen. Empty text is read as "0", so clearing a field
    // whose value is 0 keeps it empty. When the value changes from outside, for example on a
    // reset, the two no longer match and the formatted value is shown instead.
    val text = if (typed.value.ifEmpty { "0" }.toDoubleOrNull() == value) typed.value else formatted
    OutlinedTextField(
        value = text, onValueChange = { v -> typed.value = v; onValue(v.toDoubleOrNull() ?: 0.0) }, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = if (focus != null) modifier.focusRequester(focus) else modifier
    )
}

/** The cart: one row per line with its actions, and the serial units of an expanded row. */
@Composable
internal fun PembelianCartList(state: PembelianState, viewModel: PembelianViewModel) {
    // The price dialog shows while showCartUpdateHarga is set. Its input keeps digits only, so
    // separators and decimals cannot be typed. The unit in the label comes from the edited cart
    // line's satuan2, else the item's base unit.
    if (state.showCartUpdateHarga) androidx.compose.material3.AlertDialog(
        onDismissRequest = { viewModel.onCartUpdateHargaCancel() },
        title = { Text("Harga Jual ${state.cartUpdateHargaBarang?.nama.orEmpty()}") },
        text = {
            OutlinedTextField(state.cartUpdateHargaJualInput, { viewModel.onCartUpdateHargaInput(it.filter(Char::isDigit)) },
                label = { Text("Harga jual per ${state.cartItems.getOrNull(state.cartUpdateHargaIndex)?.satuan2 ?: state.cartUpdateHargaBarang?.satuan.orEmpty()}") },
                singleLine = true)
        },
        confirmButton = { Button(onClick = { viewModel.onCartUpdateHargaSave() }) { Text("Simpan") } },
        dismissButton = { androidx.compose.material3.TextButton(onClick = { viewModel.onCartUpdateHargaCancel() }) { Text("Batal") } }
    )
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(CommonUiDimens.spacingMd)) {
            if (state.cartItems.isEmpty()) Text("Keranjang kosong", style = MaterialTheme.typography.bodySmall)
            state.cartItems.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${i + 1}. ${item.namaBarang.orEmpty()}", fontWeight = FontWeight.Medium)
                        // The detail line reads qty, unit, times HPP, and gains a batch and expiry
                        // suffix only when the line has a noBatch.
                        Text(
                            "${formatNumber(item.qty)} ${item.satuan.orEmpty()} × ${formatCurrency(item.hpp)}" +
                                (item.noBatch?.let { "  · Batch $it ${item.tglExpired.orEmpty()}" } ?: ""),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text(formatCurrency(item.subTotal), fontWeight = FontWeight.Bold)
                    // The add-item button appears only on lines whose code the OCR import could
                    // not match to a stored item.
                    if (item.kodeBarang in state.ocrUnmatchedKodes)
                        CustomIconButton(icon = Icons.Default.Add, onClick = { viewModel.showOcrAddBarangDialog(i) }, tooltip = "Tambah barang baru")
                    CustomIconButton(icon = Icons.Default.Edit, onClick = { viewModel.openEditItem(i) }, tooltip = "Edit (F3)")
                    // Each action object captures the row index i, so the click acts on the line
                    // as it is numbered at this composition.
                    CustomIconButton(icon = Icons.Default.PriceChange, onClick = UpdateHargaAction(viewModel::showCartUpdateHargaDialog, i), tooltip = "Harga jual (Ctrl+H)")
                    CustomIconButton(icon = Icons.Default.Inventory, onClick = BatchAction(viewModel::openBatchDialog, i), tooltip = "Batch (Ctrl+B)")
                    CustomIconButton(icon = Icons.Default.ViewList, onClick = ToggleUnitExpandAction(viewModel::toggleUnitExpand, i), tooltip = "Unit / serial")
                    CustomIconButton(icon = Icons.Default.Delete, onClick = RemoveItemAction(viewModel::removeItem, i), tooltip = "Hapus (Del)")
                }
                // expandedCartIndex holds a single index, so only one line's serial units are open
                // at a time. cartUnits is keyed by the same cart index that the save uses.
                if (state.expandedCartIndex == i) {
                    state.cartUnits[i].orEmpty().forEachIndexed { u, unit ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${unit.barcode} ${unit.nama.orEmpty()} · ${formatNumber(unit.stok)}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            CustomIconButton(icon = Icons.Default.Close, onClick = RemoveUnitAction(viewModel::removeUnitFromCart, i, u), tooltip = "Hapus unit")
                        }
                    }
                    // The unit input fields come from one shared set of state values, so they
                    // belong to whichever row is expanded; Qty here is free text with no
                    // filtering.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(state.unitInputBarcode, viewModel::onUnitInputBarcodeChange, Modifier.weight(1f), label = { Text("Barcode unit") }, singleLine = true)
                        OutlinedTextField(state.unitInputNama, viewModel::onUnitInputNamaChange, Modifier.weight(1f), label = { Text("Nama") }, singleLine = true)
                        OutlinedTextField(state.unitInputQty, viewModel::onUnitInputQtyChange, Modifier.weight(0.6f), label = { Text("Qty") }, singleLine = true)
                        Button(onClick = AddUnitAction(viewModel::addUnitToCart, i)) { Text("Tambah unit") }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
internal fun PembelianHistorySummaryRow(label: String, value: Double, isBold: Boolean = false, isHighlight: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(formatCurrency(value), fontWeight = if (isBold) FontWeight.Bold else null,
            color = if (isHighlight) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
    }
}

/** History: date filter and search, the purchases of the period (expand, edit, delete, undelete), totals. */
@Composable
internal fun PembelianHistoryList(state: PembelianState, viewModel: PembelianViewModel, modifier: Modifier = Modifier) {
    // expanded holds at most one key, so at most one history row is open. It is remembered only
    // while the list stays in composition.
    val expanded = remember { mutableStateOf<String?>(null) }
    // The wide-screen flag is read from AppState here rather than passed in by the caller.
    val isWide = snr.keikopos.global.AppState.isWideScreenState()
    val items = state.historyResult?.items.orEmpty()
    Column(modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CustomExposedDropdown(state.historyDateFilter, "Periode", state.historyDateOptions, OnDateFilterChangeReference(viewModel), Modifier.weight(1f))
            // The from and to date inputs appear only for the "Custom" period.
            if (state.historyDateFilter == "Custom") {
                CustomDateInput(state.historyStartDate, OnStartDateChangeReference(viewModel), "Dari", Modifier.weight(1f))
                CustomDateInput(state.historyEndDate, OnEndDateChangeReference(viewModel), "Sampai", Modifier.weight(1f))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(state.searchTerm, OnSearchTermChangeReference(viewModel), Modifier.weight(1f), label = { Text("Cari no. / supplier") }, singleLine = true)
            // The search button runs ReloadHistory.
            IconButton(onClick = { ReloadHistory(viewModel) }) { Icon(Icons.Default.Search, "Cari") }
        }
        // weight(1f) gives the list the remaining height, so the three totals stay pinned below
        // it.
        LazyColumn(Modifier.weight(1f)) {
            items(items.size) { i ->
                PembelianHistoryItemContent(i, items, expanded, viewModel::openDetail, state.historyDetails, isWide,
                    viewModel::editHistory, viewModel::deleteHistory, viewModel::undeleteHistory)
            }
        }
        PembelianHistorySummaryRow("Total", state.totalSum, isBold = true)
        PembelianHistorySummaryRow("Dibayar", state.bayarSum)
        // The unpaid total is drawn in the error colour through isHighlight.
        PembelianHistorySummaryRow("Sisa (Hutang)", state.sisaSum, isHighlight = true)
    }
}

@Composable
internal fun LeftSidePanel(state: PembelianState, viewModel: PembelianViewModel, onClose: () -> Unit) {
    // The side panel has a fixed width of 460 dp at full height, with the history list filling it.
    CommonSurfaceCard(Modifier.fillMaxHeight().width(460.dp)) {
        PembelianHistoryList(state, viewModel, Modifier.fillMaxSize())
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PembelianHistoryMobileSheet(state: PembelianState, viewModel: PembelianViewModel, onDismiss: () -> Unit) {
    // show is always true, so the sheet is open as long as this composable is in composition.
    // skipPartiallyExpanded opens it fully, and the list is limited to 90% of the height.
    CommonManagedModalBottomSheet(show = true, onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        PembelianHistoryList(state, viewModel, Modifier.fillMaxWidth().fillMaxHeight(0.9f))
    }
}

/** New item master for an unmatched invoice line: name, unit, HPP and selling price. */
@Composable
internal fun OcrAddBarangContent(item: snr.keikopos.models.BeliDetailModel?, lokasi: String, onSave: (snr.keikopos.models.BarangModel) -> Unit, onCancel: () -> Unit) {
    // The draft fields are seeded from item only once, since remember has no key; if item changes
    // while the dialog is shown, the fields keep their earlier values.
    val nama = remember { mutableStateOf(item?.namaBarang.orEmpty()) }
    val satuan = remember { mutableStateOf(item?.satuan ?: "PCS") }
    // The HPP is seeded as a whole number, so 1250.75 becomes "1250".
    val hpp = remember { mutableStateOf((item?.hpp ?: 0.0).toLong().toString()) }
    val harga = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tambah Barang Baru", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(nama.value, { nama.value = it }, Modifier.fillMaxWidth(), label = { Text("Nama") })
        OutlinedTextField(satuan.value, { satuan.value = it }, Modifier.fillMaxWidth(), label = { Text("Satuan") })
        // The price fields keep digits only, so HPP and selling price can only be whole amounts.
        OutlinedTextField(hpp.value, { hpp.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("HPP") })
        OutlinedTextField(harga.value, { harga.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Harga Jual") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name and unit are trimmed, a blank unit falls back to "PCS", and an empty HPP or
            // price field gives null.
            Button(onClick = { onSave(snr.keikopos.models.BarangModel(nama = nama.value.trim(), satuan = satuan.value.trim().ifBlank { "PCS" },
                hpp = hpp.value.toDoubleOrNull(), harga = harga.value.toDoubleOrNull())) }) { Text("Simpan") }
            Button(onClick = onCancel) { Text("Batal") }
        }
    }
}

@Composable
internal fun PembelianStickySummary(state: PembelianState, onPay: () -> Unit, isSaving: Boolean) =
    PembelianBottomBar(state, false, onPay)

internal fun setPaymentSheetVisible(show: androidx.compose.runtime.MutableState<Boolean>, visible: Boolean) { show.value = visible }

internal fun toastLevelOf(level: androidx.compose.runtime.MutableState<snr.keikopos.global.ToastLevel>) = level.value

/** Paddings of the item-edit sheet. */
object Dimens {
    /**
     * These are fixed sizes in dp.
     */
    val PaddingSmall = 8.dp
    val PaddingTiny = 4.dp
}

/**
 * Null handling is left to formatNumber.
 */
internal fun Double?.formatWithDecimal(): String = formatNumber(this)

/** An icon button that ignores a second click within half a second. */
@Composable
internal fun AppDebouncedIconButton(onClick: () -> Unit, icon: ImageVector, tint: androidx.compose.ui.graphics.Color) {
    // last starts at 0, so the first click always fires.
    val last = remember { mutableStateOf(0L) }
    IconButton(onClick = {
        val now = System.currentTimeMillis()
        if (now - last.value > 500) { last.value = now; onClick() }
    }) { Icon(icon, null, tint = tint) }
}
