/*
 * Keeps the bill of materials of one finished product. The left card picks the product and builds
 * one material line: code, quantity per product unit, an optional unit from the material's
 * multi-price units and an optional BOM type. The right card lists the product's lines with single
 * and delete-all actions. One CariBarang sheet serves both pickers, routed by pickFor. Adds go
 * through saveBomItem, which validates and returns an error text or null. After each change the
 * list is replaced with loadBomItems for the selected product, and deletes are confirmed in
 * dialogs before being handed to deleteSelectedBom or deleteAllBomItems.
 */
package snr.keikopos.feature.produksi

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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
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
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository
import snr.keikopos.db.RepositoryHelper

/** The material lines of [produkJadi]. */
suspend fun loadBomItems(produkJadi: String): List<BillOfMaterialsEntity> =
    DatabaseHelper.database.billOfMaterialsDao().selectByProduk(produkJadi)

/** Adds one material to a product's BOM; returns the reason it was refused, or null. */
suspend fun saveBomItem(bomRepo: BillOfMaterialsRepository, produkJadi: String, kodeBahan: String, qty: Double, satuan: String?, tipeBom: String?): String? {
    // Checks run in order and the first failure is returned. A blank product means none was chosen
    // on the screen.
    if (produkJadi.isBlank()) return "Pilih produk jadi terlebih dahulu"
    if (kodeBahan.isBlank()) return "Pilih bahan terlebih dahulu"
    if (kodeBahan == produkJadi) return "Bahan tidak boleh sama dengan produk jadi"
    // Zero and negative quantities are refused, for example a qty typed as 0 or -1.
    if (qty <= 0.0) return "Qty harus lebih dari 0"
    // Each call gets a fresh random id, so adding the same material twice gives two lines, not
    // one. A blank satuan or tipeBom is stored as null.
    bomRepo.save(BillOfMaterialsEntity(UUID.randomUUID().toString(), produkJadi, kodeBahan, qty, satuan?.ifBlank { null },
        tipeBom?.ifBlank { null }, System.currentTimeMillis()))
    return null
}

/** Bill of materials: choose a finished product, then keep its material list (add, remove one, remove all). */
@Composable
fun BOMScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // One repository instance is kept for the screen's lifetime and shared by adds and deletes.
    val bomRepo = remember { BillOfMaterialsRepository() }
    // Null until a product is picked; until then the add button passes an empty code, which
    // saveBomItem refuses.
    val selectedProduk = remember { mutableStateOf<BarangModel?>(null) }
    val bomItems = remember { mutableStateOf(emptyList<BillOfMaterialsEntity>()) }
    val pickFor = remember { mutableStateOf<String?>(null) } // "produk" or "bahan" while the picker is open
    val kodeBahan = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("") }
    val satuan = remember { mutableStateOf("") }
    val tipeBom = remember { mutableStateOf("") }
    // Units of the material chosen through the picker; while this is empty the Satuan dropdown is
    // hidden.
    val listMultiPrice = remember { mutableStateOf(emptyList<BarangMultiPriceModel>()) }
    // The line waiting for delete confirmation; a non-null value shows the dialog.
    val showDeleteBomItem = remember { mutableStateOf<BillOfMaterialsEntity?>(null) }
    val showDeleteAll = remember { mutableStateOf(false) }
    // Replaces the whole list rather than merging.
    val loadBOM: suspend (String) -> Unit = { bomItems.value = loadBomItems(it) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "BOM", subtitle = "Daftar bahan per produk jadi", onBack = onBack,
                actions = BOMScreenSlots.helpAction)
            // The left card takes 40% of the width and the list 60%.
            Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(0.4f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Text(selectedProduk.value?.let { "${it.kode} - ${it.nama ?: ""}" } ?: "Belum ada produk jadi", style = MaterialTheme.typography.titleMedium)
                        CustomButton(text = "Pilih Produk Jadi", onClick = { pickFor.value = "produk" })
                        HorizontalDivider()
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            CustomInput(value = kodeBahan.value, onValueChange = { kodeBahan.value = it }, label = "Kode Bahan", modifier = Modifier.weight(1f), singleLine = true)
                            CustomButton(text = "Cari", onClick = { pickFor.value = "bahan" })
                        }
                        CustomInput(value = qty.value, onValueChange = { qty.value = it }, label = "Qty per 1 produk", modifier = Modifier.fillMaxWidth(), singleLine = true)
                        // Only a material picked through Cari loads multi-price units. A code
                        // typed by hand leaves the list empty and the dropdown hidden.
                        if (listMultiPrice.value.isNotEmpty()) {
                            CustomExposedDropdown(value = satuan.value, label = "Satuan", options = listMultiPrice.value.mapNotNull { it.satuan },
                                onValueChange = { satuan.value = it }, modifier = Modifier.fillMaxWidth())
                        }
                        CustomInput(value = tipeBom.value, onValueChange = { tipeBom.value = it }, label = "Tipe BOM", modifier = Modifier.fillMaxWidth(),
                            placeholder = "— Default (ikuti SPK)", singleLine = true)
                        CustomButton(text = "Tambah Bahan", modifier = Modifier.fillMaxWidth(), onClick = {
                            scope.launch {
                                val produk = selectedProduk.value?.kode ?: ""
                                // The material code is trimmed; satuan and tipeBom are passed as
                                // typed and turned to null when blank inside saveBomItem.
                                val error = saveBomItem(bomRepo, produk, kodeBahan.value.trim(), qty.value.toDoubleLocale(), satuan.value, tipeBom.value)
                                // On error the coroutine returns before the reset below, so the
                                // typed fields stay.
                                if (error != null) { toastLevel.value = ToastLevel.Warning; snackbar.showSnackbar(error); return@launch }
                                // Material fields are reset after a good save, but the product and
                                // tipeBom stay, so the next line reuses that type.
                                kodeBahan.value = ""; qty.value = ""; satuan.value = ""; listMultiPrice.value = emptyList()
                                loadBOM(produk)
                            }
                        })
                    }
                }
                CommonSurfaceCard(modifier = Modifier.weight(0.6f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Bahan (${bomItems.value.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                            // Disabled while the list is empty, so the delete-all dialog opens
                            // only for a product with lines.
                            CustomButton(text = "Hapus Semua", onClick = { showDeleteAll.value = true }, enabled = bomItems.value.isNotEmpty())
                        }
                        LazyColumn {
                            items(bomItems.value, key = { it.id }) { b ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // A line with kodeBahan BHN01, qty 2.5 and satuan KG reads
                                    // "BHN01  x2.5 KG" followed by its type, if any.
                                    Text("${b.kodeBahan}  x${b.qty} ${b.satuan ?: ""}  ${b.tipeBom ?: ""}", Modifier.weight(1f))
                                    CustomIconButton(icon = Icons.Default.Delete, tooltip = "Hapus", onClick = { showDeleteBomItem.value = b })
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
        // The toast colour follows toastLevel, which the add path sets to Warning before showing
        // an error.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    // The sheet exists only while pickFor is set. target is captured here because pickFor is
    // cleared before the coroutine reads it.
    pickFor.value?.let { target ->
        CommonResponsiveSheet(true, { pickFor.value = null }, rememberModalBottomSheetState(true)) {
            CariBarang(withStock = false, onClose = { pickFor.value = null }, onItemSelected = { barang ->
                pickFor.value = null
                scope.launch {
                    if (target == "produk") {
                        // Choosing a product switches the screen to it and reloads its lines;
                        // material fields already filled are kept.
                        selectedProduk.value = barang.toModel()
                        loadBOM(barang.kode)
                    } else {
                        kodeBahan.value = barang.kode
                        // The material's base unit is prefilled, then its multi-price units are
                        // loaded into listMultiPrice.
                        satuan.value = barang.satuan ?: ""
                        loadMultiPrices(RepositoryHelper.switcher.barangRepository, barang, listMultiPrice)
                    }
                }
            })
        }
    }
    if (showDeleteBomItem.value != null) {
        CustomDialog(title = "Hapus bahan?", message = showDeleteBomItem.value?.kodeBahan, buttonCount = 2,
            onConfirm = { scope.launch { deleteSelectedBom(snackbar, bomRepo, showDeleteBomItem, selectedProduk, loadBOM, toastLevel); showDeleteBomItem.value = null } },
            onDeny = { showDeleteBomItem.value = null })
    }
    if (showDeleteAll.value) {
        CustomDialog(title = "Hapus semua bahan BOM ini?", buttonCount = 2,
            onConfirm = { showDeleteAll.value = false; scope.launch { deleteAllBomItems(snackbar, bomItems, bomRepo, toastLevel) } },
            onDeny = { showDeleteAll.value = false })
    }
}
