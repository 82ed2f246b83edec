/*
 * Holds all state of the production-order screen in remembered values and passes it to the helper
 * functions that do the work: saveSpk, startSpk, cancelSpk, SpkCompleteFlow, saveNewRekanan and
 * the list-item content. Orders are read through loadData into spkList, and every action reloads
 * through it. The form, the material row, the overhead editor and the dialogs are shown or hidden
 * by their flags. One item picker serves both planned products and materials: pickFor holds a row
 * index, or -1 for a material.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.transaksi.stock_opname.OpsPickDialog
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** Next SPK number of this terminal for the day: SPK<yyMMdd>-<terminal id>-<nnnn>. */
suspend fun generateNoSpk(): String {
    // Numbers restart each day and per terminal because the date and the terminal id are part of
    // the prefix.
    val prefix = "SPK" + SimpleDateFormat("yyMMdd").format(Date()) + "-" + SessionManager.getInstance().getTerminalId() + "-"
    // Counts every stored order with today's prefix, including deleted ones. Example: three
    // existing numbers give 0004.
    val n = DatabaseHelper.database.productionOrderDao().selectAllList().count { it.noSpk.startsWith(prefix) } + 1
    return prefix + n.toString().padStart(4, '0')
}

/**
 * Deleted orders are hidden, and the rest are sorted newest first.
 */
suspend fun loadSpkList(): List<ProductionOrderEntity> =
    DatabaseHelper.database.productionOrderDao().selectAllList().filter { it.isDeleted == 0 }.sortedWith(ProductionOrderTanggalDescending<Unit>())

/**
 * Production orders: the new-order form (planned products, in-house or at a partner), the list of
 * orders with their start / materials / overhead / complete / cancel actions, and the dialogs
 * those actions open.
 */
@Composable
fun SPKScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    // remember has no key, so the labels are chosen once from the company's tipeUsaha and do not
    // change while the screen stays open.
    val labels = remember { ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val spkRepo = remember { ProductionOrderRepository() }
    val overheadDao = remember { DatabaseHelper.database.productionOverheadCostDao() }
    val spkList = remember { mutableStateOf(emptyList<ProductionOrderEntity>()) }
    // Every action that changes orders receives this lambda to refresh the list afterwards.
    val loadData: suspend () -> Unit = { spkList.value = loadSpkList() }

    // New-order form
    val showForm = remember { mutableStateOf(false) }
    val editItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    // Starts with one empty row, so the form always has a product row to type in.
    val plannedProducts = remember { mutableStateOf(listOf(PlannedProduct())) }
    val kodeProduk = remember { mutableStateOf("") }
    val qtyRencana = remember { mutableStateOf("") }
    val keterangan = remember { mutableStateOf("") }
    // Holds IN_HOUSE or TITIP. TITIP shows the partner fields.
    val tipeProduksi = remember { mutableStateOf("IN_HOUSE") }
    val selectedRekananId = remember { mutableStateOf("") }
    val selectedRekananNama = remember { mutableStateOf("") }
    val tglKirim = remember { mutableStateOf("") }
    val tglTerima = remember { mutableStateOf("") }
    val kodeProduksi = remember { mutableStateOf("") }
    // The location defaults to the session's location but can be edited per order.
    val selectedLokasi = remember { mutableStateOf(sessionManager.lokasi) }
    val focusKodeProduk = remember { FocusRequester() }
    val rekananList = remember { mutableStateOf(emptyList<RekananEntity>()) }
    val showAddRekanan = remember { mutableStateOf(false) }
    val newRekananNama = remember { mutableStateOf("") }
    val newRekananJenisProses = remember { mutableStateOf("") }
    val newRekananAlamat = remember { mutableStateOf("") }
    val newRekananTelepon = remember { mutableStateOf("") }
    val pickFor = remember { mutableStateOf<Int?>(null) } // planned row index (-1: material) while the item picker is open

    // Row actions and their dialogs
    val startItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showStartDialog = remember { mutableStateOf(false) }
    val cancelItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val completeItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCompleteDialog = remember { mutableStateOf(false) }
    val resultItems = remember { mutableStateOf(emptyList<ResultItem>()) }
    val qtySelesai = remember { mutableStateOf("") }
    val qtyGagal = remember { mutableStateOf("") }

    // Material editor
    val materialItems = remember { mutableStateOf(emptyList<ProductionMaterialUseEntity>()) }
    val editMaterialItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val addMatKode = remember { mutableStateOf("") }
    val addMatQty = remember { mutableStateOf("") }
    val addMatNoBatch = remember { mutableStateOf("") }
    val addMatVarianId = remember { mutableStateOf<String?>(null) }
    val addMatVarianLabel = remember { mutableStateOf("") }
    val addMatSelectedUnit = remember { mutableStateOf<BarangUnitEntity?>(null) }
    val addMatHasBatchStock = remember { mutableStateOf(false) }
    val addMatVarianList = remember { mutableStateOf(emptyList<BarangVarianEntity>()) }
    val showMatVarian = remember { mutableStateOf(false) }
    val addMatUnitList = remember { mutableStateOf(emptyList<BarangUnitEntity>()) }
    val showMatUnitSheet = remember { mutableStateOf(false) }
    val addMatNamaBarang = remember { mutableStateOf("") }
    val addMatSatuanBarang = remember { mutableStateOf("") }
    // A lambda is kept in state and handed to SpkListItemContent. The Tambah button runs whatever
    // block was stored last; until then it does nothing.
    val addMatTambahBlock = remember { mutableStateOf<() -> Unit>({}) }
    val showAddBahan = remember { mutableStateOf(false) }
    val focusQty = remember { FocusRequester() }

    // Overhead editor
    val showAddOverhead = remember { mutableStateOf(false) }
    val overheadItems = remember { mutableStateOf(emptyList<OverheadItem>()) }
    val editOverheadItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    // Shared with the overhead editor: its add action and its per-row focus effect both get this
    // value.
    val lastAddedOverhead = remember { mutableStateOf("") }

    // An OPEN order is edited in the form: saveSpk keeps its number and replaces its plans and overhead.
    fun edit(o: ProductionOrderEntity) = scope.launch {
        editItem.value = o
        // An order without plan rows falls back to one row built from the order's own kode and
        // qty. Quantities become text the way Double prints them, e.g. 20.0 shows as "20.0".
        plannedProducts.value = DatabaseHelper.database.productionPlanDao().selectByNoSpk(o.noSpk)
            .map { PlannedProduct(it.kode, it.qtyRencana.toString(), it.varianId, it.kodeBom ?: "") }.ifEmpty { listOf(PlannedProduct(o.kode, o.qtyRencana.toString())) }
        overheadItems.value = overheadDao.selectByNoSpk(o.noSpk).map { OverheadItem(nama = it.namaBiaya, biaya = it.jumlah.toString(), kodeAkunBayar = it.kodeAkunBayar) }
        keterangan.value = o.keterangan ?: ""; tipeProduksi.value = o.tipeProduksi; kodeProduksi.value = o.kodeProduksi ?: ""
        // The partner name comes from rekananList as it is loaded now. If that list is not loaded
        // yet, or the partner is deleted, the name stays blank while the id is kept.
        selectedRekananId.value = o.rekananId ?: ""; selectedRekananNama.value = rekananList.value.firstOrNull { it.id == o.rekananId }?.nama ?: ""
        tglKirim.value = o.tglKirim ?: ""; tglTerima.value = o.tglTerima ?: ""; selectedLokasi.value = o.lokasi ?: sessionManager.lokasi
        showForm.value = true
    }
    // Orders and non-deleted partners are loaded once, when the screen first appears.
    LaunchedEffect(Unit) {
        loadData()
        rekananList.value = DatabaseHelper.database.rekananDao().selectAllList().filter { it.isDeleted == 0 }
    }
    // Keyed on the flag, so the result rows are filled again each time the complete dialog opens
    // and nothing runs when it closes.
    LaunchedEffect(showCompleteDialog.value) { if (showCompleteDialog.value) fillResultItems(completeItem, resultItems) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = labels.topBarTitle, subtitle = labels.subtitle, onBack = onBack, actions = {
                CustomButton(text = if (showForm.value) "Tutup Form" else "Buat ${labels.spk}", onClick = { if (!showForm.value) { editItem.value = null; overheadItems.value = emptyList() }; showForm.value = !showForm.value })
            })
            if (showForm.value) {
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // Only the first row is tied to focusKodeProduk, and saveSpk receives that
                        // requester.
                        plannedProducts.value.forEachIndexed { idx, p ->
                            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                                // Assigns a new list with index idx replaced, because the state
                                // reports a change only when a new value is assigned.
                                val update: (PlannedProduct) -> Unit = { n -> plannedProducts.value = plannedProducts.value.toMutableList().also { it[idx] = n } }
                                CustomInput(value = p.kode, onValueChange = { update(p.copy(kode = it)) }, label = "Kode ${labels.tipeProdukJadi}",
                                    modifier = Modifier.weight(2f).let { if (idx == 0) it.focusRequester(focusKodeProduk) else it }, singleLine = true,
                                    trailingIcon = SPKScreenSlots.searchIcon)
                                // Setting pickFor to this row's index opens the item picker for
                                // this row.
                                CustomButton(text = "Cari", onClick = { pickFor.value = idx })
                                CustomInput(value = p.qty, onValueChange = { update(p.copy(qty = it)) }, label = "Qty", modifier = Modifier.weight(1f), singleLine = true)
                                // Edit fills this field from the plan's kodeBom. calculateStartHpp
                                // compares a plan's kodeBom with each BOM row's tipeBom when it
                                // generates materials.
                                CustomInput(value = p.kodeBom, onValueChange = { update(p.copy(kodeBom = it)) }, label = "Tipe BOM", modifier = Modifier.weight(1f), singleLine = true)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            // Rows can only be added here, each one starting empty.
                            CustomButton(text = "+ Produk", onClick = { plannedProducts.value = plannedProducts.value + PlannedProduct() })
                            CustomExposedDropdown(value = tipeProduksi.value, label = "Tipe", options = listOf("IN_HOUSE", "TITIP"),
                                onValueChange = { tipeProduksi.value = it }, modifier = Modifier.weight(1f))
                            CustomInput(value = selectedLokasi.value, onValueChange = { selectedLokasi.value = it }, label = "Lokasi", modifier = Modifier.weight(1f), singleLine = true)
                            CustomInput(value = keterangan.value, onValueChange = { keterangan.value = it }, label = "Keterangan", modifier = Modifier.weight(2f), singleLine = true)
                        }
                        // The partner row shows only for TITIP. Switching back to IN_HOUSE hides
                        // the fields but does not clear them.
                        if (tipeProduksi.value == "TITIP") {
                            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                                // The chosen name is mapped back to an id through the first
                                // partner with that name, so duplicate names resolve to the first
                                // one.
                                CustomExposedDropdown(value = selectedRekananNama.value, label = labels.rekanan, options = rekananList.value.map { it.nama },
                                    onValueChange = { n -> selectedRekananNama.value = n; selectedRekananId.value = rekananList.value.firstOrNull { it.nama == n }?.id ?: "" },
                                    modifier = Modifier.weight(2f))
                                CustomButton(text = "+ ${labels.rekanan}", onClick = { showAddRekanan.value = true })
                                CustomInput(value = tglKirim.value, onValueChange = { tglKirim.value = it }, label = "Tgl Kirim", modifier = Modifier.weight(1f), singleLine = true)
                                CustomInput(value = tglTerima.value, onValueChange = { tglTerima.value = it }, label = "Tgl Terima", modifier = Modifier.weight(1f), singleLine = true)
                                CustomInput(value = kodeProduksi.value, onValueChange = { kodeProduksi.value = it }, label = "Kode Produksi", modifier = Modifier.weight(1f), singleLine = true)
                            }
                        }
                        CustomButton(text = "Simpan ${labels.spk}", modifier = Modifier.fillMaxWidth(), onClick = {
                            scope.launch {
                                // The screen's state objects go to saveSpk by reference, and it
                                // reads and writes them directly.
                                saveSpk(snackbarHostState, ::generateNoSpk, sessionManager, spkRepo, overheadDao, scope, loadData, focusKodeProduk,
                                    plannedProducts, toastLevel, overheadItems, editItem, keterangan, tipeProduksi, selectedRekananId, tglKirim, tglTerima,
                                    kodeProduksi, selectedLokasi, labels, showForm, kodeProduk, qtyRencana, selectedRekananNama)
                                // When saveSpk leaves the form closed, the planned rows are reset
                                // to one empty row. Otherwise they stay for correction.
                                if (!showForm.value) plannedProducts.value = listOf(PlannedProduct())
                            }
                        })
                    }
                }
            }
            // Shown only while an order is picked for material editing, because the picker and the
            // unit lookup use that order's location.
            if (showAddBahan.value && editMaterialItem.value != null) {
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd)) {
                    Row(Modifier.padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                        CustomInput(value = addMatKode.value, onValueChange = { addMatKode.value = it }, label = "Kode Bahan ${addMatNamaBarang.value}",
                            modifier = Modifier.weight(2f), singleLine = true)
                        // -1 sends the picker result to the material fields instead of a planned
                        // row.
                        CustomButton(text = "Cari", onClick = { pickFor.value = -1 })
                        CustomInput(value = addMatQty.value, onValueChange = { addMatQty.value = it }, label = "Qty ${addMatSatuanBarang.value}",
                            modifier = Modifier.weight(1f).focusRequester(focusQty), singleLine = true)
                        CustomInput(value = addMatNoBatch.value, onValueChange = { addMatNoBatch.value = it }, label = "No Batch", modifier = Modifier.weight(1f), singleLine = true)
                        // Runs the block stored in addMatTambahBlock.
                        CustomButton(text = "Tambah", onClick = { addMatTambahBlock.value() })
                    }
                }
            }
            LazyColumn(Modifier.weight(1f).padding(horizontal = CommonUiDimens.spacingMd)) {
                // Items are built by index from the current list. SpkListItemContent gets the
                // whole list and picks the row by index itself.
                items(spkList.value.size) { index ->
                    val o = spkList.value[index]
                    val itemScope = this
                    // Only OPEN orders can be tapped to load into the form; orders in any other
                    // status are not clickable.
                    Box(if (o.status == "OPEN") Modifier.clickable { edit(o) } else Modifier) {
                    // SpkListItemContent returns an item lambda, which is invoked here with this
                    // LazyItemScope and the index.
                    SpkListItemContent(spkList.value, scope, overheadDao, startItem, showStartDialog, cancelItem, showCancelDialog, materialItems,
                        editMaterialItem, addMatKode, addMatQty, addMatNoBatch, addMatVarianId, addMatVarianLabel, addMatSelectedUnit, addMatHasBatchStock,
                        showAddBahan, showAddOverhead, overheadItems, editOverheadItem, completeItem, showCompleteDialog, addMatVarianList, showMatVarian,
                        addMatUnitList, showMatUnitSheet, snackbarHostState, focusQty, addMatNamaBarang, addMatSatuanBarang, toastLevel, addMatTambahBlock,
                        lastAddedOverhead, spkRepo, loadData).invoke(itemScope, index)
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    // The sheet stays open while pickFor holds a target. Any close or selection sets it back to
    // null.
    pickFor.value?.let { target ->
        CommonResponsiveSheet(true, { pickFor.value = null }, rememberModalBottomSheetState(true)) {
            // Stock is shown only when picking a material. The location is the order being edited,
            // or the session's location when there is none.
            CariBarang(withStock = target < 0, currentLokasi = editMaterialItem.value?.lokasi ?: sessionManager.lokasi, onClose = { pickFor.value = null },
                onItemSelected = { barang ->
                    pickFor.value = null
                    if (target >= 0) {
                        // Only the code of the target row changes; its qty and BOM type stay.
                        plannedProducts.value = plannedProducts.value.toMutableList().also { it[target] = it[target].copy(kode = barang.kode) }
                    } else scope.launch {
                        addMatKode.value = barang.kode
                        addMatNamaBarang.value = barang.nama ?: ""
                        addMatSatuanBarang.value = barang.satuan ?: ""
                        val db = DatabaseHelper.database
                        addMatVarianList.value = db.barangVarianDao().selectByBarang(barang.kode)
                        // Only units with status TERSEDIA at the order's location can be picked.
                        addMatUnitList.value = db.barangUnitDao().selectByBarangAndLokasi(barang.kode, editMaterialItem.value?.lokasi ?: sessionManager.lokasi)
                            .filter { it.status == "TERSEDIA" }
                        focusQty.requestFocus()
                    }
                })
        }
    }
    if (showMatVarian.value) {
        // A variant shows as nilai1, plus " / nilai2" when that exists. Example: "Merah" and "L"
        // give "Merah / L". The stored label is nilai1, or the id when nilai1 is null.
        OpsPickDialog("Pilih Varian", addMatVarianList.value, { (it.nilai1 ?: "") + (it.nilai2?.let { n -> " / $n" } ?: "") }, { v ->
            addMatVarianId.value = v.id; addMatVarianLabel.value = v.nilai1 ?: v.id; showMatVarian.value = false
        }, { showMatVarian.value = false })
    }
    if (showMatUnitSheet.value) {
        // Picking a unit sets qty to "1", since the chosen unit counts as one. The label falls
        // back from nama to barcode to id.
        OpsPickDialog("Pilih Unit", addMatUnitList.value, { it.nama ?: it.barcode ?: it.id }, { u ->
            addMatSelectedUnit.value = u; addMatQty.value = "1"; showMatUnitSheet.value = false
        }, { showMatUnitSheet.value = false })
    }
    if (showStartDialog.value) {
        // startSpk gets the dialog flag and startItem, so it closes the dialog and reloads through
        // loadData itself.
        CustomDialog(title = "Mulai ${labels.menuProduksi}?", message = startItem.value?.noSpk, buttonCount = 2,
            onConfirm = { scope.launch { startSpk(sessionManager, spkRepo, loadData, snackbarHostState, labels, scope, startItem, showStartDialog, toastLevel) } },
            onDeny = { showStartDialog.value = false })
    }
    if (showCancelDialog.value) {
        // cancelSpk likewise receives the flag and cancelItem.
        CustomDialog(title = "Batalkan ${labels.spk}?", message = cancelItem.value?.noSpk, buttonCount = 2,
            onConfirm = { scope.launch { cancelSpk(spkRepo, loadData, snackbarHostState, labels, cancelItem, showCancelDialog, toastLevel) } },
            onDeny = { showCancelDialog.value = false })
    }
    if (showCompleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showCompleteDialog.value = false },
            title = { Text("Selesaikan ${completeItem.value?.noSpk ?: ""}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    // One pair of Jadi and Gagal inputs per product, each changed through a new
                    // list, as with the planned rows.
                    resultItems.value.forEachIndexed { idx, ri ->
                        val update: (ResultItem) -> Unit = { n -> resultItems.value = resultItems.value.toMutableList().also { it[idx] = n } }
                        Text(ri.kodeProduk, style = MaterialTheme.typography.titleSmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomInput(value = ri.qtySelesai, onValueChange = { update(ri.copy(qtySelesai = it)) }, label = "Jadi", modifier = Modifier.weight(1f), singleLine = true)
                            CustomInput(value = ri.qtyGagal, onValueChange = { update(ri.copy(qtyGagal = it)) }, label = "Gagal", modifier = Modifier.weight(1f), singleLine = true)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val jadi = resultItems.value.sumOf { it.qtySelesai.toDoubleOrNull() ?: 0.0 }
                    val gagal = resultItems.value.sumOf { it.qtyGagal.toDoubleOrNull() ?: 0.0 }
                    scope.launch {
                        // jadi and gagal were summed on click from the row texts, with text that
                        // does not parse counted as 0. Example: "12", "abc" and "3.5" give 15.5.
                        SpkCompleteFlow(spkRepo, jadi, gagal, loadData, snackbarHostState, labels, scope, completeItem, resultItems, sessionManager,
                            showCompleteDialog, qtySelesai, qtyGagal, toastLevel).invoke()
                    }
                }) { Text("Selesai") }
            },
            dismissButton = { TextButton(onClick = { showCompleteDialog.value = false }) { Text("Batal") } }
        )
    }
    if (showAddRekanan.value) {
        AlertDialog(
            onDismissRequest = { showAddRekanan.value = false },
            title = { Text("${labels.rekanan} Baru") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomInput(value = newRekananNama.value, onValueChange = { newRekananNama.value = it }, label = "Nama", singleLine = true)
                    CustomInput(value = newRekananJenisProses.value, onValueChange = { newRekananJenisProses.value = it }, label = "Jenis Proses", singleLine = true)
                    CustomInput(value = newRekananAlamat.value, onValueChange = { newRekananAlamat.value = it }, label = "Alamat", singleLine = true)
                    CustomInput(value = newRekananTelepon.value, onValueChange = { newRekananTelepon.value = it }, label = "Telepon", singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (newRekananNama.value.isNotBlank()) scope.launch {
                        // Reached only with a non-blank name; for a blank name, Simpan does
                        // nothing and the dialog stays open.
                        saveNewRekanan(newRekananNama, newRekananJenisProses, newRekananAlamat, newRekananTelepon, rekananList, showAddRekanan)
                    }
                }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { showAddRekanan.value = false }) { Text("Batal") } }
        )
    }
}
