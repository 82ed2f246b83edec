package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** Next SPK number of the day: SPK<yyMMdd>-<nnnn>, counting the orders already numbered that day. */
suspend fun generateNoSpk(): String {
    val prefix = "SPK" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + "-"
    val last = DatabaseHelper.database.productionOrderDao().selectAllList()
        .mapNotNull { it.noSpk.takeIf { n -> n.startsWith(prefix) }?.removePrefix(prefix)?.toIntOrNull() }.maxOrNull() ?: 0
    return prefix + (last + 1).toString().padStart(4, '0')
}

/** Production orders: the list with its actions (start, materials, overhead, complete, cancel) and the form of a new order. */
@Composable
fun SPKScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val spkRepo = remember { ProductionOrderRepository() }
    val overheadDao = remember { DatabaseHelper.database.productionOverheadCostDao() }
    val orders = remember { mutableStateOf(emptyList<ProductionOrderEntity>()) }
    val search = remember { mutableStateOf("") }
    val rekananList = remember { mutableStateOf(emptyList<RekananEntity>()) }
    val lokasiList = remember { mutableStateOf(emptyList<String>()) }
    val cariTarget = remember { mutableStateOf<Int?>(null) } // row of plannedProducts, or -1 for a material
    // The form of a new order
    val showForm = remember { mutableStateOf(false) }
    val editItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val plannedProducts = remember { mutableStateOf(listOf(PlannedProduct())) }
    val keterangan = remember { mutableStateOf("") }
    val tipeProduksi = remember { mutableStateOf("IN_HOUSE") }
    val selectedRekananId = remember { mutableStateOf("") }
    val selectedRekananNama = remember { mutableStateOf("") }
    val tglKirim = remember { mutableStateOf("") }
    val tglTerima = remember { mutableStateOf("") }
    val kodeProduksi = remember { mutableStateOf("") }
    val selectedLokasi = remember { mutableStateOf("") }
    val kodeProduk = remember { mutableStateOf("") }
    val qtyRencana = remember { mutableStateOf("") }
    val focusKodeProduk = remember { FocusRequester() }
    val newRekananNama = remember { mutableStateOf("") }
    val newRekananJenisProses = remember { mutableStateOf("") }
    val newRekananAlamat = remember { mutableStateOf("") }
    val newRekananTelepon = remember { mutableStateOf("") }
    val showAddRekanan = remember { mutableStateOf(false) }
    // Start, cancel and complete
    val startItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showStartDialog = remember { mutableStateOf(false) }
    val cancelItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val completeItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCompleteDialog = remember { mutableStateOf(false) }
    val resultItems = remember { mutableStateOf(emptyList<ResultItem>()) }
    val qtySelesai = remember { mutableStateOf("") }
    val qtyGagal = remember { mutableStateOf("") }
    // The material editor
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
    val focusQty = remember { FocusRequester() }
    val addMatNamaBarang = remember { mutableStateOf("") }
    val addMatSatuanBarang = remember { mutableStateOf("") }
    val addMatTambahBlock = remember { mutableStateOf<() -> Unit>({}) }
    val showAddBahan = remember { mutableStateOf(false) }
    // The overhead editor
    val overheadItems = remember { mutableStateOf(emptyList<OverheadItem>()) }
    val editOverheadItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showAddOverhead = remember { mutableStateOf(false) }
    val lastAddedOverhead = remember { mutableStateOf("") }

    val loadData: suspend () -> Unit = {
        val db = DatabaseHelper.database
        orders.value = db.productionOrderDao().selectAllList().filter { it.isDeleted == 0 }.sortedWith(TanggalDescComparator1<Unit>())
        rekananList.value = db.rekananDao().selectAllList().filter { it.isDeleted == 0 }
    }
    // An OPEN order is edited in the form: saveSpk keeps its number and replaces its plans and overhead.
    fun edit(o: ProductionOrderEntity) = scope.launch {
        editItem.value = o
        plannedProducts.value = DatabaseHelper.database.productionPlanDao().selectByNoSpk(o.noSpk)
            .map { PlannedProduct(it.kode, it.qtyRencana.toString(), it.varianId, it.kodeBom ?: "") }.ifEmpty { listOf(PlannedProduct(o.kode, o.qtyRencana.toString())) }
        overheadItems.value = overheadDao.selectByNoSpk(o.noSpk).map { OverheadItem(nama = it.namaBiaya, biaya = it.jumlah.toString(), kodeAkunBayar = it.kodeAkunBayar) }
        keterangan.value = o.keterangan ?: ""; tipeProduksi.value = o.tipeProduksi; kodeProduksi.value = o.kodeProduksi ?: ""
        selectedRekananId.value = o.rekananId ?: ""; selectedRekananNama.value = rekananList.value.firstOrNull { it.id == o.rekananId }?.nama ?: ""
        tglKirim.value = o.tglKirim ?: ""; tglTerima.value = o.tglTerima ?: ""; selectedLokasi.value = o.lokasi ?: ""
        showForm.value = true
    }
    LaunchedEffect(Unit) {
        loadData()
        lokasiList.value = RepositoryHelper.lokasiRepository.getLokasiList().map { it.kode }
    }
    LaunchedEffect(showCompleteDialog.value) { if (showCompleteDialog.value) fillResultItems(completeItem, resultItems) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = labels.topBarTitle, subtitle = labels.subtitle, onBack = onBack) {
                CustomButton(text = "${labels.spk} Baru", icon = Icons.Default.Add, onClick = { if (!showForm.value) { overheadItems.value = emptyList(); editItem.value = null }; showForm.value = !showForm.value })
            }
            Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                if (showForm.value) CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        plannedProducts.value.forEachIndexed { idx, p ->
                            fun update(np: PlannedProduct) { plannedProducts.value = plannedProducts.value.toMutableList().also { it[idx] = np } }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                                CustomInput(p.kode, { update(p.copy(kode = it)) }, "Kode ${labels.tipeProdukJadi}",
                                    Modifier.weight(2f).let { m -> if (idx == 0) m.focusRequester(focusKodeProduk) else m },
                                    trailingIcon = { CustomIconButton(icon = Icons.Default.Search, tooltip = "Cari", onClick = { cariTarget.value = idx }) })
                                CustomInput(p.qty, { update(p.copy(qty = it)) }, "Qty Rencana", Modifier.weight(1f))
                                if (plannedProducts.value.size > 1) CustomIconButton(icon = Icons.Default.Close, tooltip = "Hapus baris",
                                    onClick = { plannedProducts.value = plannedProducts.value.filterIndexed { i, _ -> i != idx } })
                            }
                        }
                        CustomButton(text = "Tambah Produk", icon = Icons.Default.Add, onClick = { plannedProducts.value = plannedProducts.value + PlannedProduct() })
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomExposedDropdown(tipeProduksi.value, "Tipe", listOf("IN_HOUSE", "TITIP"), { tipeProduksi.value = it }, Modifier.weight(1f))
                            CustomExposedDropdown(selectedLokasi.value.ifBlank { sessionManager.getLokasi() }, "Lokasi", lokasiList.value, { selectedLokasi.value = it }, Modifier.weight(1f))
                            CustomInput(kodeProduksi.value, { kodeProduksi.value = it }, "Kode Produksi", Modifier.weight(1f))
                        }
                        if (tipeProduksi.value == "TITIP") Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomExposedDropdown(selectedRekananNama.value, labels.rekanan, rekananList.value.map { it.nama }, { nama ->
                                selectedRekananNama.value = nama; selectedRekananId.value = rekananList.value.firstOrNull { it.nama == nama }?.id ?: ""
                            }, Modifier.weight(1f))
                            CustomIconButton(icon = Icons.Default.PersonAdd, tooltip = "Rekanan baru", onClick = { showAddRekanan.value = true })
                            CustomDateInput(tglKirim.value, { tglKirim.value = it }, "Tgl Kirim", Modifier.weight(1f))
                            CustomDateInput(tglTerima.value, { tglTerima.value = it }, "Tgl Terima", Modifier.weight(1f))
                        }
                        CustomInput(keterangan.value, { keterangan.value = it }, "Keterangan", Modifier.fillMaxWidth())
                        overheadItems.value.forEachIndexed { idx, ovh ->
                            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                                CustomInput(ovh.nama, OverheadNameUpdate(overheadItems, idx, ovh), labels.biayaProduksi, Modifier.weight(2f))
                                CustomInput(ovh.biaya, OverheadAmountUpdate(overheadItems, idx, ovh), "Biaya", Modifier.weight(1f))
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomButton(text = "Simpan", icon = Icons.Default.Save, onClick = {
                                scope.launch {
                                    saveSpk(snackbarHostState, ::generateNoSpk, sessionManager, spkRepo, overheadDao, scope, loadData, focusKodeProduk,
                                        plannedProducts, toastLevel, overheadItems, editItem, keterangan, tipeProduksi, selectedRekananId, tglKirim, tglTerima,
                                        kodeProduksi, selectedLokasi, labels, showForm, kodeProduk, qtyRencana, selectedRekananNama)
                                    if (!showForm.value) plannedProducts.value = listOf(PlannedProduct())
                                }
                            })
                            CustomButton(text = labels.biayaProduksi, icon = Icons.Default.Add, onClick = AddOverheadAction(overheadItems, lastAddedOverhead))
                            CustomButton(text = "Batal", containerColor = MaterialTheme.colorScheme.outline, onClick = { showForm.value = false; editItem.value = null })
                        }
                    }
                }
                if (showAddBahan.value && editMaterialItem.value != null) CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        CustomInput(addMatNamaBarang.value.ifBlank { addMatKode.value }, {}, "Bahan (${editMaterialItem.value?.noSpk})",
                            Modifier.weight(2f).clickable { cariTarget.value = -1 }, readOnly = true,
                            trailingIcon = { CustomIconButton(icon = Icons.Default.Search, tooltip = "Cari bahan", onClick = { cariTarget.value = -1 }) })
                        CustomInput(addMatQty.value, { addMatQty.value = it }, "Qty ${addMatSatuanBarang.value}", Modifier.weight(1f).focusRequester(focusQty))
                        if (addMatHasBatchStock.value) CustomInput(addMatNoBatch.value, { addMatNoBatch.value = it }, "No Batch", Modifier.weight(1f))
                        CustomButton(text = "Tambah", icon = Icons.Default.Add, onClick = { addMatTambahBlock.value() })
                        CustomIconButton(icon = Icons.Default.Close, tooltip = "Tutup", onClick = { showAddBahan.value = false })
                    }
                }
                CustomInput(search.value, { search.value = it }, "Cari ${labels.spk}", Modifier.fillMaxWidth(), leadingIcon = ComposableSingletonsSPKScreen.lambda_1761066097)
                val shown = orders.value.filter { o -> search.value.isBlank() || listOf(o.noSpk, o.kode, o.keterangan ?: "").any { it.contains(search.value, true) } }
                val row = SpkListItemContent(shown, scope, overheadDao, startItem, showStartDialog, cancelItem, showCancelDialog, materialItems, editMaterialItem,
                    addMatKode, addMatQty, addMatNoBatch, addMatVarianId, addMatVarianLabel, addMatSelectedUnit, addMatHasBatchStock, showAddBahan,
                    showAddOverhead, overheadItems, editOverheadItem, completeItem, showCompleteDialog, addMatVarianList, showMatVarian, addMatUnitList,
                    showMatUnitSheet, snackbarHostState, focusQty, addMatNamaBarang, addMatSatuanBarang, toastLevel, addMatTambahBlock, lastAddedOverhead,
                    spkRepo, loadData)
                LazyColumn(Modifier.weight(1f)) {
                    items(shown.size, key = { shown[it].id }, contentType = ItemContentTypeAt(NullItemKey, shown)) { i ->
                        val o = shown[i]
                        val itemScope = this
                        Box(if (o.status == "OPEN") Modifier.clickable { edit(o) } else Modifier) { row.invoke(itemScope, i) }
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    cariTarget.value?.let { target ->
        val lokasi = editMaterialItem.value?.lokasi ?: sessionManager.getLokasi()
        CommonResponsiveSheet(true, { cariTarget.value = null }, rememberModalBottomSheetState(true)) {
            CariBarang(withStock = target < 0, currentLokasi = lokasi, onClose = { cariTarget.value = null }, onItemSelected = { v ->
                cariTarget.value = null
                if (target >= 0) plannedProducts.value = plannedProducts.value.toMutableList().also { if (target < it.size) it[target] = it[target].copy(kode = v.kode) }
                else scope.launch {
                    val db = DatabaseHelper.database
                    addMatKode.value = v.kode; addMatNamaBarang.value = v.nama ?: v.kode; addMatSatuanBarang.value = v.satuan ?: ""
                    addMatVarianId.value = null; addMatVarianLabel.value = ""; addMatSelectedUnit.value = null
                    addMatVarianList.value = loadBarangVarian(v.kode)
                    addMatUnitList.value = db.barangUnitDao().selectByBarangAndLokasi(v.kode, lokasi).filter { it.status == "TERSEDIA" }
                    addMatHasBatchStock.value = db.batchStockDao().selectByBarang(v.kode).any { it.lokasi == lokasi && it.stok > 0 }
                    runCatching { focusQty.requestFocus() }
                }
            })
        }
    }
    VarianListSheet(show = showMatVarian.value, onDismiss = { showMatVarian.value = false }, varianList = addMatVarianList.value, barangName = addMatNamaBarang.value,
        onVarianSelect = { v ->
            addMatVarianId.value = v.id; addMatVarianLabel.value = listOfNotNull(v.nilai1, v.nilai2).joinToString(" / "); showMatVarian.value = false
        })
    UnitListSheet(show = showMatUnitSheet.value, onDismiss = { showMatUnitSheet.value = false }, unitList = addMatUnitList.value,
        onUnitSelected = { addMatSelectedUnit.value = it; showMatUnitSheet.value = false })
    if (showStartDialog.value) startItem.value?.let { o ->
        CustomDialog(title = "Mulai ${labels.spk}", message = "Mulai ${o.noSpk}? Bahan menurut ${labels.bom} keluar dari stok.", dialogType = DialogType.QUESTION,
            buttonCount = 2, onConfirm = { scope.launch { startSpk(sessionManager, spkRepo, loadData, snackbarHostState, labels, scope, startItem, showStartDialog, toastLevel) } },
            onDeny = { showStartDialog.value = false; startItem.value = null })
    }
    if (showCancelDialog.value) cancelItem.value?.let { o ->
        CustomDialog(title = "Batalkan ${labels.spk}", message = "Batalkan ${o.noSpk}?", dialogType = DialogType.WARNING, buttonCount = 2,
            onConfirm = { scope.launch { cancelSpk(spkRepo, loadData, snackbarHostState, labels, cancelItem, showCancelDialog, toastLevel) } },
            onDeny = { showCancelDialog.value = false; cancelItem.value = null })
    }
    if (showCompleteDialog.value) completeItem.value?.let { o ->
        CustomDialog(title = "${labels.spk} Selesai", dialogType = DialogType.QUESTION, buttonCount = 2, confirmText = "Selesai",
            onConfirm = {
                val totalJadi = resultItems.value.sumOf { it.qtySelesai.toDoubleOrNull() ?: 0.0 }
                val totalGagal = resultItems.value.sumOf { it.qtyGagal.toDoubleOrNull() ?: 0.0 }
                scope.launch {
                    SpkCompleteFlow(spkRepo, totalJadi, totalGagal, loadData, snackbarHostState, labels, scope, completeItem, resultItems,
                        sessionManager, showCompleteDialog, qtySelesai, qtyGagal, toastLevel).invoke()
                }
            },
            onDeny = { showCompleteDialog.value = false; completeItem.value = null }) {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                Text("${o.noSpk} - rencana ${o.qtyRencana}")
                resultItems.value.forEachIndexed { idx, r ->
                    fun update(nr: ResultItem) { resultItems.value = resultItems.value.toMutableList().also { it[idx] = nr } }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Text(r.kodeProduk, Modifier.weight(1f))
                        CustomInput(r.qtySelesai, { update(r.copy(qtySelesai = it)) }, "Qty Jadi", Modifier.weight(1f))
                        CustomInput(r.qtyGagal, { update(r.copy(qtyGagal = it)) }, "Qty Gagal", Modifier.weight(1f))
                    }
                }
            }
        }
    }
    if (showAddRekanan.value) {
        CustomDialog(title = "Rekanan Baru", buttonCount = 2, confirmText = "Simpan",
            onConfirm = { scope.launch { saveNewRekanan(newRekananNama, newRekananJenisProses, newRekananAlamat, newRekananTelepon, rekananList, showAddRekanan) } },
            onDeny = { showAddRekanan.value = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomInput(newRekananNama.value, { newRekananNama.value = it }, "Nama")
                CustomInput(newRekananJenisProses.value, { newRekananJenisProses.value = it }, "Jenis Proses")
                CustomInput(newRekananAlamat.value, { newRekananAlamat.value = it }, "Alamat")
                CustomInput(newRekananTelepon.value, { newRekananTelepon.value = it }, "Telepon")
            }
        }
    }
}
