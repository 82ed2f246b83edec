/*
 * Implements the Master Barang screen and the suspend helpers behind it, which load items from the
 * database, search them, and save, delete and print them. Form and list state live in remembered
 * states inside BarangScreen. loadMasters fills the lists and then runs filterAndSortBarang, which
 * writes the visible list. Choosing a row or confirming a kode runs checkBarang, which refills the
 * form, the customer prices and the stock fields. saveAction checks the plan limit, calls
 * saveBarang, then resets the form and hands the saved item to the caller. Customer prices are
 * keyed by type name in the UI and turned back into type ids inside saveBarang.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.hardware.LabelSize
import snr.keikopos.hardware.barcodeLabelText
import snr.keikopos.hardware.printerManager
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.util.DateTimeUtils

/**
 * Writes the active customer types and this item's prices into the given states, reading the kode
 * from barang at call time. customerTypes is set first, so a failure while reading prices still
 * leaves the type list in place. In that case additionalPrices keeps its previous value and the
 * error is only printed.
 */
private suspend fun loadCustomerPrices(
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    barang: MutableState<BarangModel>,
    additionalPrices: MutableState<Map<String, Double>>
) {
    try {
        val db = DatabaseHelper.getDatabase()

        // Load all active customer types
        val customerTypeDao = db.customerTypeDao()
        // The price fields in the form are built from this list, so inactive types get no input
        // field.
        customerTypes.value = customerTypeDao.selectAllActive()

        val barangHargaCustomerDao = db.barangHargaCustomerDao()
        val prices = barangHargaCustomerDao.selectByBarang(barang.value.kode)

        // Create map customerTypeId -> customerTypeName for easier lookup
        val customerTypeMap =
            customerTypes.value.associate { it.id to it.nama }

        // Populate additional prices with customer type names as keys, falling back to the id
        val priceMap = prices.associate { (customerTypeMap[it.customerTypeId] ?: it.customerTypeId) to it.harga }
        // If two stored prices resolve to the same name key, associate keeps the last one.
        additionalPrices.value = priceMap
    } catch (e: Exception) {
        System.out.println("Error loading customer prices: ${e.message}")
    }
}

/**
 * Builds the visible list from the loaded items: it drops duplicate kodes, filters by the search
 * text and sorts by name.
 */
private suspend fun filterAndSortBarang(
    listBarang: MutableState<List<v_BarangModel>>,
    searchBarangText: MutableState<String>,
    currentTipeUsaha: String,
    farmasiMap: MutableState<Map<String, snr.keikopos.db.entities.BarangFarmasiEntity>>,
    filteredBarang: MutableState<List<v_BarangModel>>
) {
    // Remove duplicates by kode, keeping the first row of each
    val uniqueBarang =
        listBarang.value.groupBy { it.kode }
            .map { (_, items) -> items.first() }

    // The search text is read once here, so a later change is handled by the next run started from
    // BarangScreen.
    val searchText = searchBarangText.value

    // A blank search keeps every unique item and skips all matching.
    val filtered = if (searchText.isBlank()) {
        uniqueBarang
    } else {
        // farmasiMap is looked up with the item kode, so an item whose kode has no entry can match
        // only on kode or nama.
        val farmasiData = farmasiMap.value
        uniqueBarang.filter { barang ->
            val matchesDefault =
                barang.kode.contains(searchText, ignoreCase = true) ||
                        (barang.nama?.contains(searchText, ignoreCase = true) ?: false)

            // Pharmacy fields are only searched for the APOTEK business type
            val apotekData = if (currentTipeUsaha == "APOTEK") farmasiData[barang.kode] else null

            // listOfNotNull drops missing fields, and with no pharmacy data the list is empty, so
            // any() returns false. For example, searching "para" matches nama "Paracetamol"
            // through matchesDefault alone.
            val matchesFarmasi = listOfNotNull(
                apotekData?.indikasi,
                apotekData?.komposisi,
                apotekData?.dosis,
                apotekData?.aturanPakai,
                apotekData?.noRegBpom,
                apotekData?.kategoriObat
            ).any { it.contains(searchText, ignoreCase = true) }

            matchesDefault || matchesFarmasi
        }
    }

    // Sort by name, case-insensitive
    val sorted = filtered.sortedBy { it.nama?.lowercase() ?: "" }

    // Update UI in main thread
    withContext(Dispatchers.Main) {
        filteredBarang.value = sorted
    }
}

/**
 * Master Barang: list and search (F5), add (Enter on an empty kode gives the next kode), edit,
 * delete, prices per customer type, opening stock and batch at a lokasi, units and multi prices.
 * From a purchase it adds a new item: the initial values fill the form and [onItemSaved] gets
 * the saved item; [isFullScreen] is false inside a sheet.
 */
@Composable
fun BarangScreen(
    onClose: () -> Unit,
    onItemSaved: ((v_BarangModel) -> Unit)? = null,
    initialKode: String? = null,
    initialNama: String? = null,
    initialHpp: Double? = null,
    initialSatuan: String? = null,
    initialBarcode: String? = null,
    isFullScreen: Boolean = true,
) {
    // Click handlers launch their suspend work in this scope, which is tied to the composable.
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    // This value is rebuilt on every recomposition, but remember below keeps only the first one,
    // so later changes to the initial parameters do not refill the form.
    val initial = BarangModel(kode = initialKode ?: "", nama = initialNama, hpp = initialHpp, satuan = initialSatuan, barcode = initialBarcode)
    val barang = remember { mutableStateOf(initial) }
    // True when the kode in the form exists in the database. It chooses between update and insert
    // in saveBarang and skips the plan-limit check.
    val isEdit = remember { mutableStateOf(false) }
    val listBarang = remember { mutableStateOf(emptyList<v_BarangModel>()) }
    val filteredBarang = remember { mutableStateOf(emptyList<v_BarangModel>()) }
    val searchBarangText = remember { mutableStateOf("") }
    val farmasiMap = remember { mutableStateOf(emptyMap<String, BarangFarmasiEntity>()) }
    val customerTypes = remember { mutableStateOf(emptyList<CustomerTypeEntity>()) }
    // Keyed by customer type name, not id, to match the per-type fields in the form.
    val additionalPrices = remember { mutableStateOf(emptyMap<String, Double>()) }
    val showAdditionalPrices = remember { mutableStateOf(false) }
    val showAddTypeDialog = remember { mutableStateOf(false) }
    val newTypeName = remember { mutableStateOf("") }
    val jenisList = remember { mutableStateOf(emptyList<JenisModel>()) }
    val lokasiList = remember { mutableStateOf(emptyList<String>()) }
    val showAddJenis = remember { mutableStateOf(false) }
    val newJenis = remember { mutableStateOf(JenisModel()) }
    // Stays empty until loadMasters picks the first lokasi, and reset does not clear it, so the
    // user's choice survives a save.
    val lokasi = remember { mutableStateOf("") }
    // The opening stock typed for the selected lokasi; saveBarang moves the stored stock by how
    // much this figure changes.
    val stokAwal = remember { mutableDoubleStateOf(0.0) }
    val batchNoBatch = remember { mutableStateOf("") }
    val batchTglExpired = remember { mutableStateOf("") }
    val batchStok = remember { mutableDoubleStateOf(0.0) }
    val showCariDialog = remember { mutableStateOf(false) }
    val showUnitSheet = remember { mutableStateOf(false) }
    val showLabelDialog = remember { mutableStateOf(false) }
    val showMultiPrice = remember { mutableStateOf(false) }
    val focusNama = remember { FocusRequester() }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val currentTipeUsaha = remember { mutableStateOf("") }

    // The order matters: the items, pharmacy data and business type must be loaded before
    // filterAndSortBarang reads them at the end.
    val loadMasters: suspend () -> Unit = {
        val db = DatabaseHelper.getDatabase()
        listBarang.value = db.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }.map { it.toVBarangModel() }
        farmasiMap.value = db.barangFarmasiDao().selectAllList().filter { it.isDeleted == 0 }.associateBy { it.id }
        jenisList.value = loadJenis()
        lokasiList.value = loadLokasi().map { it.kode }
        currentTipeUsaha.value = db.perusahaanDao().getPerusahaan()?.tipeUsaha ?: ""
        if (lokasi.value.isEmpty()) lokasi.value = lokasiList.value.firstOrNull() ?: ""
        loadCustomerPrices(customerTypes, barang, additionalPrices)
        filterAndSortBarang(listBarang, searchBarangText, currentTipeUsaha.value, farmasiMap, filteredBarang)
    }
    // Builds a new kode from the current jenis and clears isEdit, so the next save inserts.
    val getNum: suspend () -> Unit = { barang.value = barang.value.copy(kode = nextBarangKode(barang.value.jenis)); isEdit.value = false }
    // If the kode is found, the whole form is replaced with the stored item, and its prices and
    // stock at the current lokasi are loaded. If it is not found, the typed values stay and the
    // form is treated as a new item.
    val checkBarang: suspend () -> Unit = {
        val db = DatabaseHelper.getDatabase()
        val found = db.barangDao().selectByKode(barang.value.kode)
        isEdit.value = found != null
        if (found != null) {
            barang.value = found.toBarangModel()
            loadCustomerPrices(customerTypes, barang, additionalPrices)
            // Only the kode is set on the v_BarangModel passed here.
            loadSelectedBarang(db, v_BarangModel(kode = found.kode), lokasi, stokAwal, batchNoBatch, batchTglExpired, batchStok)
        }
    }
    // Clears the item, prices and stock fields but keeps lokasi and the search text, then reloads
    // the masters so the list shows the saved change.
    val reset: suspend () -> Unit = {
        barang.value = BarangModel(); isEdit.value = false; additionalPrices.value = emptyMap()
        stokAwal.doubleValue = 0.0; batchNoBatch.value = ""; batchTglExpired.value = ""; batchStok.doubleValue = 0.0
        loadMasters()
    }
    val saveAction: suspend () -> Unit = saveAction@{
        // Only new items are checked against the plan limit, so existing items can still be edited
        // when the limit is reached.
        if (!isEdit.value && planLimitReached()) {
            toastLevel.value = ToastLevel.Warning
            return@saveAction showUpgradeHint(snackbarHostState)
        }
        val r = saveBarang(barang.value, isEdit.value, additionalPrices.value, lokasi.value, stokAwal.doubleValue,
            batchNoBatch.value, batchTglExpired.value, batchStok.doubleValue)
        if (r.ok) {
            // The item is captured before reset(), because reset() clears barang and stokAwal. Its
            // stok is the opening stock typed for the chosen lokasi.
            val saved = v_BarangModel(kode = barang.value.kode, nama = barang.value.nama, satuan = barang.value.satuan,
                jenis = barang.value.jenis, hpp = barang.value.hpp, harga = barang.value.harga, barcode = barang.value.barcode,
                lokasi = lokasi.value, stok = stokAwal.doubleValue)
            reset()
            onItemSaved?.invoke(saved)
        }
        // The toast is shown for success and failure alike, with the level and message from the
        // outcome.
        toast(snackbarHostState, toastLevel, r.level, r.message)
    }
    // Loads the masters once, on the first composition.
    LaunchedEffect(Unit) { loadMasters() }
    // Runs again on every change of the search text, using the lists already loaded; a new key
    // cancels the run still in progress.
    LaunchedEffect(searchBarangText.value) { filterAndSortBarang(listBarang, searchBarangText, currentTipeUsaha.value, farmasiMap, filteredBarang) }
    val shown = filteredBarang.value
    // Multi Harga opens in place of the form, so Back returns to the item shown
    if (showMultiPrice.value) return BarangMultiPriceScreen(barang.value.kode, barang.value.harga ?: 0.0) { showMultiPrice.value = false }

    // The wide layout is used only when the screen is wide and the screen is shown full screen,
    // not inside a sheet.
    MasterScaffold(
        title = "Master Barang", onBack = onClose, isWideScreen = isWideScreen.value && isFullScreen,
        showListDialog = showCariDialog, search = searchBarangText, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launch { try { saveBarang(saveAction) } catch (e: Exception) { toast(snackbarHostState, toastLevel, ToastLevel.Danger, "Error Save: ${e.message}") } } },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); deleteBarang { r = deleteBarang(barang.value) }; r }, reset) },
        onNew = { scope.launch { reset() } },
        onKey = { f5OpensCariDialog(it, showCariDialog) },
        list = {
            items(shown.size, BarangListSectionItemKey({ (it as v_BarangModel).kode }, shown), BarangListSectionContentType(BarangListSectionDefaultKey, shown)) { i ->
                val item = shown[i]
                // The subtitle shows "-" for a missing jenis and 0 for a missing harga.
                MasterListRow("${item.kode} - ${item.nama ?: ""}", "${item.jenis ?: "-"} | Rp ${formatThousandSeparator(item.harga ?: 0.0)}") {
                    scope.launch {
                        // Only the kode is set before checkBarang fills in the rest; on narrow
                        // screens the search dialog is then closed.
                        barang.value = BarangModel(kode = item.kode); checkBarang()
                        if (!isWideScreen.value) showCariDialog.value = false
                    }
                }
            }
        }
    ) {
        // Every edit is upper-cased, so kodes are stored and looked up in upper case.
        CustomInput(value = barang.value.kode, onValueChange = { barang.value = barang.value.copy(kode = it.uppercase()) },
            label = "Kode Barang (Enter: kode baru / cari)", modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { scope.launch { checkBarangAndFocus(getNum, checkBarang, focusNama, barang) } }))
        CustomInput(value = barang.value.nama ?: "", onValueChange = { barang.value = barang.value.copy(nama = it) },
            label = "Nama Barang", modifier = Modifier.fillMaxWidth().focusRequester(focusNama))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomExposedDropdown(value = barang.value.jenis ?: "", label = "Jenis", options = jenisList.value.map { it.kode },
                onValueChange = { barang.value = barang.value.copy(jenis = it) }, modifier = Modifier.weight(1f))
            CustomButton(text = "+ Jenis", onClick = { newJenis.value = JenisModel(); showAddJenis.value = true })
        }
        SupplierField("Satuan", barang.value.satuan) { barang.value = barang.value.copy(satuan = it) }
        SupplierField("Barcode", barang.value.barcode) { barang.value = barang.value.copy(barcode = it) }
        NumberField("HPP", barang.value.hpp) { barang.value = barang.value.copy(hpp = it) }
        NumberField("Harga Jual", barang.value.harga) { barang.value = barang.value.copy(harga = it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // bkp is stored as 1 for taxable and 0 otherwise.
            Checkbox(barang.value.bkp == 1, { barang.value = barang.value.copy(bkp = if (it) 1 else 0) })
            Text("Kena PPN (BKP)")
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Harga per tipe customer", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            CustomButton(text = if (showAdditionalPrices.value) "Sembunyikan" else "Tampilkan", onClick = { showAdditionalPrices.value = !showAdditionalPrices.value })
            CustomButton(text = "+ Tipe", onClick = { newTypeName.value = ""; showAddTypeDialog.value = true })
        }
        // One field is shown per active type. Clearing a field removes its key, and saveBarang
        // writes only the keys present, so a price already stored for that type is left as it is.
        if (showAdditionalPrices.value) customerTypes.value.forEach { type ->
            NumberField("Harga ${type.nama}", additionalPrices.value[type.nama]) { v ->
                additionalPrices.value = if (v == null) additionalPrices.value - type.nama else additionalPrices.value + (type.nama to v)
            }
        }

        Text("Stok awal", style = MaterialTheme.typography.titleSmall)
        // For an existing item, choosing another lokasi reloads its opening stock and batch fields
        // there. For a new item, the typed values are kept.
        CustomExposedDropdown(value = lokasi.value, label = "Lokasi", options = lokasiList.value,
            onValueChange = { lokasi.value = it
                if (isEdit.value) scope.launch { loadSelectedBarang(DatabaseHelper.getDatabase(), v_BarangModel(kode = barang.value.kode), lokasi, stokAwal, batchNoBatch, batchTglExpired, batchStok) }
            }, modifier = Modifier.fillMaxWidth())
        // An empty field counts as 0.0.
        NumberField("Stok Awal", stokAwal.doubleValue) { stokAwal.doubleValue = it ?: 0.0 }
        SupplierField("No. Batch", batchNoBatch.value) { batchNoBatch.value = it }
        SupplierField("Tgl Expired (yyyy-MM-dd)", batchTglExpired.value) { batchTglExpired.value = it }
        NumberField("Stok Batch", batchStok.doubleValue) { batchStok.doubleValue = it ?: 0.0 }

        // These actions work on the stored kode, so they are offered only for an item that exists
        // in the database.
        if (isEdit.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomButton(text = "Multi Harga", onClick = { showMultiPrice.value = true })
            CustomButton(text = "Unit / IMEI / Batch", onClick = { showUnitSheet.value = true })
            CustomButton(text = "Cetak Label", onClick = { showLabelDialog.value = true })
        }
    }

    if (showAddTypeDialog.value) CustomDialog(
        title = "Tambah Tipe Customer", onConfirm = {
            scope.launch { addCustomerType(snackbarHostState, newTypeName, customerTypes, showAdditionalPrices, additionalPrices, barang, showAddTypeDialog) }
        }, onDeny = { showAddTypeDialog.value = false }, confirmText = "Simpan", denyText = "Batal", buttonCount = 2
    ) { CustomInput(value = newTypeName.value, onValueChange = { newTypeName.value = it }, label = "Nama Tipe") }

    // The jenis is saved as new (isEdit false), and on success applyNewJenis gets loadMasters, the
    // new jenis, a callback that closes the dialog, and the form state.
    if (showAddJenis.value) CustomDialog(
        title = "Tambah Jenis", onConfirm = {
            scope.launchAction(snackbarHostState, toastLevel, { saveJenis(newJenis.value, false) }) {
                applyNewJenis(loadMasters, newJenis.value, { showAddJenis.value = false }, barang)
            }
        }, onDeny = { showAddJenis.value = false }, confirmText = "Simpan", denyText = "Batal", buttonCount = 2
    ) {
        androidx.compose.foundation.layout.Column {
            // Upper-cased like item kodes; nextBarangKode also upper-cases the jenis it uses as a
            // prefix.
            CustomInput(value = newJenis.value.kode, onValueChange = { newJenis.value = newJenis.value.copy(kode = it.uppercase()) }, label = "Kode Jenis")
            CustomInput(value = newJenis.value.nama ?: "", onValueChange = { newJenis.value = newJenis.value.copy(nama = it) }, label = "Nama Jenis")
        }
    }

    BarcodeLabelPrintDialog(showLabelDialog.value, { showLabelDialog.value = false }, { withHarga, size ->
        scope.launch {
            try {
                // Prints from the values in the form, including edits that are not saved yet.
                printBarangLabel(barang.value, withHarga, size)
                // The level is set before the snackbar so it shows with the success styling.
                toastLevel.value = ToastLevel.Success
                showPrinterSnackbar(snackbarHostState)
            } catch (e: Exception) { toast(snackbarHostState, toastLevel, ToastLevel.Danger, "Gagal cetak label: ${e.message}") }
        }
    }, 1, isWideScreen.value)

    // The unit sheet works on whatever kode is currently in the form.
    BarangUnitSheet(showUnitSheet.value, { showUnitSheet.value = false }, barang.value.kode, snackbarHostState, null)
}

/**
 * Copies the view row into the list model field by field; barcode is not copied, so list items
 * keep that field's default.
 */
private fun snr.keikopos.db.entities.VBarangEntity.toVBarangModel() = v_BarangModel(kode = kode, nama = nama, satuan = satuan,
    jenis = jenis, supplier = supplier, tipeProduk = tipeProduk, hpp = hpp, harga = harga, stok = stok, lastHpp = lastHpp,
    bkp = bkp, lokasi = lokasi, status = status, isDeleted = isDeleted)

/**
 * Copies only the item fields the form edits; stock and lokasi are loaded separately by
 * loadSelectedBarang.
 */
private fun BarangEntity.toBarangModel() = BarangModel(kode = kode, nama = nama, satuan = satuan, jenis = jenis,
    supplier = supplier, hpp = hpp, harga = harga, bkp = bkp, tipeProduk = tipeProduk, barcode = barcode)

/** Sends the barcode label of [item] to the label / receipt printer of the settings. */
internal suspend fun printBarangLabel(item: BarangModel, withHarga: Boolean, size: LabelSize) = withContext(Dispatchers.IO) {
    // The printer name is read from the settings on every print. The label name falls back to the
    // kode when nama is null, and the price is formatted only when withHarga is set.
    printerManager.printReceipt(AppSettingService().printerName,
        barcodeLabelText(item.nama ?: item.kode, item.kode, if (withHarga) formatCurrency(item.harga) else null, size))
}

/** True when the licence plan allows no more items (the "small" plan stops at its maxItems). */
internal suspend fun planLimitReached(): Boolean =
    DatabaseHelper.getDatabase().barangDao().countActive() >=
        TenantLimitService.getLimitsForType(SessionManager.getInstance().muType ?: "").maxItems

/** Next kode of an item: the jenis kode (or "BRG"), year and month, and a 3-digit counter. */
internal suspend fun nextBarangKode(jenis: String?): String {
    // The substrings assume the date-time string starts with a four-digit year, a separator and a
    // two-digit month. Characters 2–3 give the last two year digits and characters 5–6 give the
    // month, so a blank jenis gives "BRG" followed by yymm.
    val prefix = (jenis?.takeIf { it.isNotBlank() } ?: "BRG").uppercase() + DateTimeUtils.getCurrentDateTimeString().let { it.substring(2, 4) + it.substring(5, 7) }
    // nextKode gets the prefix, every kode returned by selectAllList, and a counter width of 3.
    return nextKode(prefix, DatabaseHelper.getDatabase().barangDao().selectAllList().map { it.kode }, 3)
}

/**
 * Saves an item with its prices per customer type (keyed by type name) and, when a lokasi is
 * given, its opening stock there (the stock moves by the change of the opening figure) and batch.
 */
internal suspend fun saveBarang(
    item: BarangModel, isEdit: Boolean, prices: Map<String, Double>, lokasi: String, stokAwal: Double,
    noBatch: String, tglExpired: String, batchStok: Double,
): Outcome {
    // Kode is checked before nama, so an item missing both reports only the kode warning.
    if (item.kode.isBlank()) return warn("Kode tidak boleh kosong")
    if (item.nama.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    val db = DatabaseHelper.getDatabase()
    val existing = db.barangDao().selectByKode(item.kode)
    // When adding, an existing kode is rejected. In edit mode with no stored row, a new row is
    // created instead.
    if (existing != null && !isEdit) return warn("Kode ${item.kode} sudah digunakan")
    val now = DateTimeUtils.getCurrentDateTimeString()
    val millis = System.currentTimeMillis()
    // A new row uses the kode as its id. copy keeps createdAt and other stored fields, supplier
    // and tipeProduk keep their old values when the form has none, isDeleted = 0 restores a
    // soft-deleted row, and isSynced = 0 marks the row as changed.
    db.barangDao().upsert((existing ?: BarangEntity(id = item.kode, kode = item.kode, createdAt = now)).copy(
        nama = item.nama, jenis = item.jenis, satuan = item.satuan, hpp = item.hpp, harga = item.harga, bkp = item.bkp, barcode = item.barcode,
        supplier = item.supplier ?: existing?.supplier, tipeProduk = item.tipeProduk ?: existing?.tipeProduk,
        updatedAt = now, changedAt = millis, isDeleted = 0, isSynced = 0))
    // Customer types are looked up by name; if two types share a name, the last one wins.
    val types = db.customerTypeDao().selectAllList().associateBy { it.nama }
    val old = db.barangHargaCustomerDao().selectByBarang(item.kode)
    prices.forEach { (nama, harga) ->
        val typeId = types[nama]?.id ?: nama
        // An old row matches by type id or by name, so rows stored under either key are updated
        // rather than duplicated. A new row gets the id "kode-typeId", for example "BRG001-T1".
        val row = old.firstOrNull { it.customerTypeId == typeId || it.customerTypeId == nama }
        db.barangHargaCustomerDao().upsert(row?.copy(harga = harga, updatedAt = millis, isSynced = 0)
            ?: BarangHargaCustomerEntity("${item.kode}-$typeId", item.kode, typeId, harga, millis))
    }
    // With a blank lokasi, no stock or batch row is written.
    if (lokasi.isNotBlank()) {
        val stock = db.stockDao().selectByKode(item.kode).firstOrNull { it.lokasi == lokasi }
        // For example, with a stored stok of 12 and awal of 10, a new stokAwal of 15 gives 12 + 15
        // − 10 = 17. A new row gives 0 + 15 − 0 = 15, and stokAkhir is set to the same value.
        val stok = (stock?.stok ?: 0.0) + stokAwal - (stock?.awal ?: 0.0)
        db.stockDao().upsert((stock ?: StockEntity(lokasi + item.kode, item.kode, lokasi)).copy(
            nama = item.nama, jenis = item.jenis, satuan = item.satuan, awal = stokAwal, stok = stok, stokAkhir = stok, changedAt = millis))
        // A batch is written only when a batch number is given, and it is matched on noBatch and
        // lokasi. Its stock is set directly rather than by difference, and a blank expiry is
        // stored as null.
        if (noBatch.isNotBlank()) db.batchStockDao().upsert((db.batchStockDao().selectByBarang(item.kode).firstOrNull { it.noBatch == noBatch && it.lokasi == lokasi }
            ?: BatchStockEntity("${item.kode}-$noBatch-$lokasi", item.kode, noBatch, lokasi = lokasi)).copy(tglExpired = tglExpired.ifBlank { null }, stok = batchStok, updatedAt = millis))
    }
    return done(if (isEdit) "Berhasil Memperbarui Data Barang" else "Berhasil Menyimpan Data Barang")
}

/** Soft delete of the item; its stock rows stay for the history. */
internal suspend fun deleteBarang(item: BarangModel): Outcome {
    val dao = DatabaseHelper.getDatabase().barangDao()
    // A kode that has no row returns a warning and writes nothing.
    val existing = dao.selectByKode(item.kode) ?: return warn("Data tidak ditemukan")
    // Only the item row is flagged; its price and batch rows are not touched here.
    dao.upsert(existing.copy(isDeleted = 1, changedAt = System.currentTimeMillis(), isSynced = 0))
    return done("Berhasil Menghapus Data Barang")
}
