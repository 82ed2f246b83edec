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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository

/** Adds one material line to [produk]'s BOM; returns the reason it was refused, or null. */
suspend fun saveBomItem(bomRepo: BillOfMaterialsRepository, produk: BarangModel?, kodeBahan: String, qty: Double, satuan: String?, tipeBom: String?): String? {
    if (produk == null) return "Pilih produk jadi dahulu"
    if (kodeBahan.isBlank() || qty <= 0) return "Isi bahan dan qty"
    bomRepo.save(BillOfMaterialsEntity(UUID.randomUUID().toString(), produk.kode, kodeBahan, qty, satuan, tipeBom, System.currentTimeMillis()))
    return null
}

/** The bill of materials of a finished product: pick the product, add, remove or clear its material lines. */
@Composable
fun BOMScreen(onBack: () -> Unit) {
    val labels = ProductionLabels.get(LocalSessionManager.current.currentPerusahaan?.tipeUsaha)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val bomRepo = remember { BillOfMaterialsRepository() }
    val barangRepo = remember { RepositoryHelper.switcher.barangRepository }
    val selectedProduk = remember { mutableStateOf<BarangModel?>(null) }
    val bomItems = remember { mutableStateOf(emptyList<BillOfMaterialsEntity>()) }
    val showDeleteBomItem = remember { mutableStateOf<BillOfMaterialsEntity?>(null) }
    val showDeleteAll = remember { mutableStateOf(false) }
    val cariTarget: MutableState<String?> = remember { mutableStateOf(null) }
    val kodeBahan = remember { mutableStateOf("") }
    val namaBahan = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("") }
    val satuan = remember { mutableStateOf("") }
    val listMultiPrice = remember { mutableStateOf(emptyList<BarangMultiPriceModel>()) }
    val tipeBom = remember { mutableStateOf<String?>(null) }
    val showTipe = remember { mutableStateOf(false) }
    val names = remember { mutableStateOf(emptyMap<String, String>()) }
    val loadBOM: suspend (String) -> Unit = { kode ->
        bomItems.value = DatabaseHelper.database.billOfMaterialsDao().selectByProduk(kode)
        names.value = bomItems.value.associate { it.kodeBahan to (barangRepo.getBarangByKode(it.kodeBahan)?.nama ?: it.kodeBahan) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = labels.bom, subtitle = "Daftar bahan per ${labels.tipeProdukJadi}", onBack = onBack,
                actions = ComposableSingletonsBOMScreen.lambda_1167813977)
            Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            val p = selectedProduk.value
                            Text(p?.let { "${it.kode} - ${it.nama ?: ""}" } ?: "Belum ada produk dipilih", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            CustomButton(text = labels.tipeProdukJadi, icon = Icons.Default.Search, onClick = { cariTarget.value = "produk" })
                        }
                        if (selectedProduk.value != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomInput(namaBahan.value.ifBlank { kodeBahan.value }, {}, "Bahan", Modifier.weight(2f).clickable { cariTarget.value = "bahan" }, readOnly = true,
                                trailingIcon = { CustomIconButton(icon = Icons.Default.Search, tooltip = "Cari bahan", onClick = { cariTarget.value = "bahan" }) })
                            CustomInput(qty.value, { qty.value = it }, "Qty", Modifier.weight(1f))
                            CustomExposedDropdown(satuan.value, "Satuan", (listOfNotNull(satuan.value.ifBlank { null }) + listMultiPrice.value.mapNotNull { it.satuan }).distinct(),
                                { satuan.value = it }, Modifier.weight(1f))
                            Box {
                                CustomButton(text = tipeBom.value ?: "Default", onClick = { showTipe.value = true })
                                DropdownMenu(showTipe.value, { showTipe.value = false }) {
                                    DropdownMenuItem(text = ComposableSingletonsBOMScreen.lambda275796969, onClick = { tipeBom.value = null; showTipe.value = false })
                                    listOf("IN_HOUSE", "TITIP").forEach { t -> DropdownMenuItem(text = { Text(t) }, onClick = { tipeBom.value = t; showTipe.value = false }) }
                                }
                            }
                            CustomButton(text = "Tambah", icon = Icons.Default.Add, onClick = {
                                scope.launch {
                                    val error = saveBomItem(bomRepo, selectedProduk.value, kodeBahan.value, qty.value.toDoubleLocale(), satuan.value.ifBlank { null }, tipeBom.value)
                                    if (error != null) { toastLevel.value = ToastLevel.Warning; snackbar.showSnackbar(error); return@launch }
                                    kodeBahan.value = ""; namaBahan.value = ""; qty.value = ""; satuan.value = ""
                                    loadBOM(selectedProduk.value!!.kode)
                                    toastLevel.value = ToastLevel.Success; snackbar.showSnackbar("Bahan ditambahkan")
                                }
                            })
                        }
                    }
                }
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Bahan (${bomItems.value.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            if (bomItems.value.isNotEmpty()) CustomIconButton(icon = Icons.Default.DeleteSweep, tooltip = "Hapus semua", onClick = { showDeleteAll.value = true })
                        }
                        LazyColumn {
                            items(bomItems.value, key = { it.id }) { b ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("${b.kodeBahan}  ${names.value[b.kodeBahan] ?: ""}", Modifier.weight(2f))
                                    Text("${formatThousandSeparator(b.qty)} ${b.satuan ?: ""}", Modifier.weight(1f))
                                    Text(b.tipeBom ?: "Default", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                    CustomIconButton(icon = Icons.Default.Delete, tooltip = "Hapus", onClick = { showDeleteBomItem.value = b })
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    cariTarget.value?.let { target ->
        CommonResponsiveSheet(true, { cariTarget.value = null }, rememberModalBottomSheetState(true)) {
            CariBarang(withStock = false, onClose = { cariTarget.value = null }, onItemSelected = { v ->
                cariTarget.value = null
                scope.launch {
                    if (target == "produk") {
                        selectedProduk.value = barangRepo.getBarangByKode(v.kode)
                        loadBOM(v.kode)
                    } else {
                        kodeBahan.value = v.kode; namaBahan.value = v.nama ?: v.kode; satuan.value = v.satuan ?: ""
                        loadMultiPrices(barangRepo, v, listMultiPrice)
                    }
                }
            })
        }
    }
    showDeleteBomItem.value?.let { b ->
        CustomDialog(title = "Hapus Bahan", message = "Hapus ${b.kodeBahan} dari ${labels.bom}?", dialogType = DialogType.WARNING, buttonCount = 2,
            onConfirm = { val item = mutableStateOf<BillOfMaterialsEntity?>(b); showDeleteBomItem.value = null
                scope.launch { deleteSelectedBom(snackbar, bomRepo, item, selectedProduk, loadBOM, toastLevel) } },
            onDeny = { showDeleteBomItem.value = null })
    }
    if (showDeleteAll.value) {
        CustomDialog(title = "Hapus Semua", message = "Hapus semua bahan ${labels.bom} ini?", dialogType = DialogType.WARNING, buttonCount = 2,
            onConfirm = { showDeleteAll.value = false; scope.launch { deleteAllBomItems(snackbar, bomItems, bomRepo, toastLevel) } },
            onDeny = { showDeleteAll.value = false })
    }
}
