/*
 * Runs the sales (penjualan) cashier screen on one Compose PenjualanState that handlers replace by
 * copy. Most repository and database work runs inside runBlocking, so a handler returns only after
 * its query or save is done. An item goes from addFromKodeInput or a picker through selectBarang,
 * which loads its unit prices, varian or unit choices and price levels, and then into
 * addItemToCart. saveTransaction checks payment and plan quota, and doSave writes head and lines,
 * syncs stock, prints and starts a fresh state with a new number. Two private fields live outside
 * state and must follow it: selectBarang refills activeMultiPrices, and addSelectedCustomer sets
 * customerTipeHarga, which saves and resets clear. Edits, deletes and large voids wait for a
 * password through checkAuthorization and confirmAuth.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.feature.transaksi.resep.ResepDetailSelected
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.toEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.PasswordHash
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/** A void above this total needs a supervisor's user name and password. */
const val VOID_SUPERVISOR_LIMIT = 200000.0

class PenjualanViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    val sessionManager: SessionManager,
    private val receiptService: ReceiptService,
    private val ppobService: PpobService = PpobService(),
) {
    /**
     * The class owns this scope, built on Dispatchers.Default with a SupervisorJob so that one
     * failed child does not cancel the others. This class never cancels it.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * A getter, so each use follows whichever repository repositorySwitcher returns at that
     * moment.
     */
    val jualRepository: JualRepository get() = repositorySwitcher.jualRepository

    var state by mutableStateOf(PenjualanState())

    /**
     * The action waiting for the password dialog. checkAuthorization and confirmSupervisorPin set
     * it, and closeAuth clears it.
     */
    private var pendingAuthAction: (() -> Unit)? = null
    // Base price per satuan of the item being entered (multi price or the master price).
    private var activeMultiPrices: List<BarangMultiPriceModel> = emptyList()
    // The chosen customer's price type, its name as Master Customer stores it.
    private var customerTipeHarga: String? = null

    init {
        // Construction blocks until the locations, the first sale number and the held carts have
        // been read.
        runBlocking {
            // A failing location query leaves an empty list instead of failing construction.
            val lokasi = try { repositorySwitcher.lokasiRepository.getLokasiList().map { it.kode } } catch (_: Exception) { emptyList() }
            val own = sessionManager.lokasi
            // The selected location is the session's when non-blank, else the first location code,
            // else "TK". Held carts that fail to load start as an empty list.
            state = state.copy(
                availableLokasi = lokasi,
                selectedLokasi = own.takeIf { it.isNotBlank() } ?: lokasi.firstOrNull() ?: "TK",
                noTrx = nextNoTrx(),
                ppnRate = ppnRateSetting(),
                pendingList = try { loadPendingCarts() } catch (_: Exception) { emptyList() },
            )
        }
    }

    /**
     * A fresh PENJUALAN number from IdGenerator. It is drawn at start, after each save and when an
     * edit is abandoned.
     */
    private suspend fun nextNoTrx(): String = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)

    fun notify(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    // ---------------- focus / toast ----------------
    fun updateFocusTarget(target: PenjualanState.FocusTarget) { state = state.copy(focusRequesterTarget = target) }
    /**
     * None tells the screen that no field needs focus.
     */
    fun consumeFocus() { state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.None) }
    fun consumeToast() { state = state.copy(toastMessage = null) }
    /**
     * Entering qty, price or discount by hand turns autoQty off. The next item found then waits
     * for input instead of going straight into the cart.
     */
    fun focusQtyInput() { state = state.copy(autoQty = false) }
    fun focusHargaInput() { state = state.copy(autoQty = false) }
    fun focusDiscInput() { state = state.copy(autoQty = false) }
    fun setAutoQty(value: Boolean) { state = state.copy(autoQty = value) }
    /**
     * Only the pickers close; the active item stays.
     */
    fun dismissTransientPopups() {
        state = state.copy(showVarianSelector = false, showUnitSelector = false, isFindBarangVisible = false)
    }

    // ---------------- item entry ----------------
    fun onLokasiChange(lokasi: String) { state = state.copy(selectedLokasi = lokasi) }
    fun onKodeInputChange(value: String) { state = state.copy(kodeInput = value) }
    fun onQtyInputChange(value: String) { state = state.copy(qtyInput = value) }
    fun onHargaInputChange(value: String) { state = state.copy(hargaInput = value) }
    fun onItemDiscInputChange(value: String) { state = state.copy(itemDiscInput = value) }
    fun openSearchDialog() { state = state.copy(isFindBarangVisible = true) }
    fun closeFindBarang() { state = state.copy(isFindBarangVisible = false) }
    /**
     * The visible flag is not read. With autoQty on, a scanned item goes straight to the cart
     * unless a varian or unit picker opened.
     */
    fun onScannerResult(visible: Boolean, code: String) {
        onKodeInputChange(code)
        addFromKodeInput()
        if (state.autoQty) addItemToCart()
    }

    /** Resolves the typed code (item code, varian barcode or unit barcode) into the active item. */
    fun addFromKodeInput() {
        val kode = state.kodeInput.trim()
        // Blank input does nothing.
        if (kode.isEmpty()) return
        // The lookup blocks the caller until the database answers.
        runBlocking {
            val db = DatabaseHelper.database
            var varian: BarangVarianEntity? = null
            var unit: BarangUnitEntity? = null
            // The first try reads the code as an item code at the selected location.
            var barang = repositorySwitcher.barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
            if (barang == null) {
                // Otherwise the code is tried as a varian barcode, and only when no varian
                // matches, as a unit barcode. A match pins that varian or unit.
                varian = db.barangVarianDao().selectByBarcode(kode)
                unit = if (varian == null) db.barangUnitDao().selectByBarcode(kode) else null
                val kodeBarang = varian?.kodeBarang ?: unit?.kodeBarang
                if (kodeBarang != null) barang = repositorySwitcher.barangRepository.getVBarangByKodeAndLokasi(kodeBarang, state.selectedLokasi)
            }
            if (barang == null) {
                // kodeInputRefresh is bumped so the field clears even when its text has not
                // changed.
                state = state.copy(kodeInput = "", kodeInputRefresh = state.kodeInputRefresh + 1, activeBarang = null)
                notify("Barang dengan kode $kode tidak ditemukan", ToastLevel.Danger)
                return@runBlocking
            }
            // A varian or unit found by barcode is passed along, so no picker opens for it.
            selectBarang(barang, varian?.id, unit?.id)
        }
    }

    private suspend fun selectBarang(barang: v_BarangModel, varianId: String? = null, unitId: String? = null) {
        val db = DatabaseHelper.database
        // The master satuan at konversi 1 with the master price always leads the list.
        val base = BarangMultiPriceModel(satuan = barang.satuan, qty = 1.0, harga = barang.harga)
        val multi = try { repositorySwitcher.barangRepository.getMultiPriceByBarang(barang.kode).filter { it.isDeleted == 0 } } catch (_: Exception) { emptyList() }
        // Multi prices for the master satuan are dropped so the base is listed once. Example:
        // master PCS at 5,000 plus multi prices PCS and BOX (qty 12, 55,000) give PCS 5,000 then
        // BOX 55,000. A failed query or only deleted rows leave just the base.
        activeMultiPrices = listOf(base) + multi.filter { it.satuan != barang.satuan }
        // Varians are looked up only when the code did not already pin a varian or a unit.
        val varians = if (varianId == null && unitId == null) db.barangVarianDao().selectByBarang(barang.kode).filter { it.isDeleted == 0 } else emptyList()
        // Units are looked up only when no unit is pinned and the item has no varians, and only
        // those with status TERSEDIA at the selected location. So the unit picker appears only for
        // items without varians.
        val units = if (unitId == null && varians.isEmpty()) db.barangUnitDao().selectByBarangAndLokasi(barang.kode, state.selectedLokasi).filter { it.status == "TERSEDIA" } else emptyList()
        state = state.copy(
            activeBarang = barang,
            activeVarianId = varianId,
            activeUnitId = unitId,
            availableSatuan = activeMultiPrices,
            selectedSatuan = barang.satuan ?: "",
            qtyInput = if (state.autoQty) "1" else state.qtyInput,
            itemDiscInput = "0",
            showVarianSelector = varians.size > 1,
            varianOptions = varians,
            showUnitSelector = varians.size <= 1 && units.isNotEmpty(),
            unitOptions = units,
        )
        // A single varian is chosen without asking.
        if (varians.size == 1) state = state.copy(activeVarianId = varians.first().id)
        // Prices start from the master price, since the master satuan is selected.
        applyPriceOptions(barang.harga ?: 0.0)
    }

    /** Price levels of the active item for the chosen satuan: the master price and the customer-type prices. */
    private fun applyPriceOptions(basePrice: Double) {
        // Nothing happens without an active item.
        val barang = state.activeBarang ?: return
        val options = mutableListOf("Harga Jual" to basePrice)
        // Customer-type prices exist only for the master satuan; any other unit offers just its
        // own price.
        if (state.selectedSatuan == barang.satuan) runBlocking {
            val db = DatabaseHelper.database
            val types = db.customerTypeDao().selectAllActive().associateBy { it.id }
            // Deleted price rows, and rows whose customer type is not among the active ones, are
            // left out.
            db.barangHargaCustomerDao().selectByBarang(barang.kode).filter { it.isDeleted == 0 }.forEach { p ->
                types[p.customerTypeId]?.let { options += it.nama to p.harga }
            }
        }
        // The customer's price type wins when its name is among the options; otherwise the master
        // price is used. Example: master 10,000 and a type named A at 9,000, with
        // customerTipeHarga A, fill in 9,000 under label A.
        val chosen = options.firstOrNull { it.first == customerTipeHarga } ?: options.first()
        // With one option the price picker is hidden and the label left blank.
        state = state.copy(
            availableHargaOptions = if (options.size > 1) options else emptyList(),
            selectedHargaLabel = if (options.size > 1) chosen.first else "",
            hargaInput = formatInputNumber(chosen.second),
        )
    }

    fun onSatuanChange(satuan: String) {
        // A satuan not in the list is ignored.
        val price = activeMultiPrices.firstOrNull { it.satuan == satuan } ?: return
        state = state.copy(selectedSatuan = satuan)
        applyPriceOptions(price.harga ?: 0.0)
    }

    fun onHargaIdChange(label: String) {
        // A label may carry a description after the dash separator; only the name before it is
        // matched.
        val name = label.substringBefore(" \u2014 ")
        state.availableHargaOptions.firstOrNull { it.first == name }?.let { onHargaOptionSelected(it.first, it.second) }
    }

    fun onHargaOptionSelected(kode: String, harga: Double) {
        state = state.copy(selectedHargaLabel = kode, hargaInput = formatInputNumber(harga))
    }

    /** Adds the active item with the entered qty, satuan, price and line discount. */
    fun addItemToCart() {
        val barang = state.activeBarang ?: return
        // Returns silently while a picker is open; the line is added once the choice is made.
        if (state.showVarianSelector || state.showUnitSelector) return
        val qty = state.qtyInput.toDoubleLocale()
        // A qty of 0 or below is refused, and focus goes back to the qty field.
        if (qty <= 0) {
            notify("Qty harus lebih dari 0", ToastLevel.Warning)
            updateFocusTarget(PenjualanState.FocusTarget.Qty)
            return
        }
        val harga = state.hargaInput.toDoubleLocale()
        val disc = state.itemDiscInput.toDoubleLocale()
        // konv records how many base units one chosen unit holds; doSave multiplies qty by it for
        // stock.
        val konversi = activeMultiPrices.firstOrNull { it.satuan == state.selectedSatuan }?.qty ?: 1.0
        // no is size + 1 here, but doSave renumbers every line before saving. subTotal is qty
        // times price less the discount amount: qty 3 at 5,000 with discount 1,000 gives 14,000.
        // hargaOri keeps the price of the chosen level, else the unit's multi price, else the
        // master price, next to the price typed.
        val line = JualDetailModel(
            no = state.cartItems.size + 1,
            nborder = state.noTrx,
            namaBarang = barang.nama,
            qty = qty,
            satuan = state.selectedSatuan.ifBlank { barang.satuan ?: "" },
            harga = harga,
            subTotal = qty * harga - disc,
            subDiscount = disc,
            kodeBarang = barang.kode,
            hargaOri = state.availableHargaOptions.firstOrNull { it.first == state.selectedHargaLabel }?.second
                ?: activeMultiPrices.firstOrNull { it.satuan == state.selectedSatuan }?.harga ?: barang.harga,
            bkp = barang.bkp,
            jabom = null,
            kat = null,
            skp = null,
            konv = konversi,
            oritemdiskon = null,
        ).copy(varianId = state.activeVarianId, unitId = state.activeUnitId, lokasi = state.selectedLokasi, satuan2 = barang.satuan)
        // Clears the entry fields, turns autoQty back on and sends focus to the code field for the
        // next item.
        state = state.copy(
            cartItems = state.cartItems + line,
            activeBarang = null, activeVarianId = null, activeUnitId = null,
            kodeInput = "", kodeInputRefresh = state.kodeInputRefresh + 1,
            qtyInput = "1", hargaInput = "0", itemDiscInput = "0",
            availableSatuan = emptyList(), selectedSatuan = "", availableHargaOptions = emptyList(), selectedHargaLabel = "",
            autoQty = true,
            focusRequesterTarget = PenjualanState.FocusTarget.Kode,
        )
    }

    fun onBarangSelectedFromModal(barang: v_BarangModel) {
        state = state.copy(isFindBarangVisible = false)
        // selectBarang suspends, so it runs inside runBlocking.
        runBlocking { selectBarang(barang) }
        // With autoQty the item goes in at once unless a picker opened; otherwise focus moves to
        // qty.
        if (state.autoQty) addItemToCart() else updateFocusTarget(PenjualanState.FocusTarget.Qty)
    }

    fun onMultipleBarangSelected(items: Map<String, Pair<v_BarangModel, Double>>) {
        state = state.copy(isFindBarangVisible = false)
        // Items that need a varian or unit choice are skipped, and only the first of them is kept
        // in held.
        var held: Pair<v_BarangModel, Double>? = null
        items.values.forEach { (barang, qty) ->
            runBlocking { selectBarang(barang) }
            if (state.showVarianSelector || state.showUnitSelector) { if (held == null) held = barang to qty; return@forEach }
            // The qty is written as text because addItemToCart reads it back from qtyInput.
            state = state.copy(qtyInput = formatInputNumber(qty))
            addItemToCart()
        }
        // The first item needing a varian or unit choice is selected last, so its selector stays open.
        held?.let { (barang, qty) -> runBlocking { selectBarang(barang) }; state = state.copy(qtyInput = formatInputNumber(qty)) }
    }

    fun searchBarang(query: String, category: String) {
        // The category is not read; the query fills the code field and the finder opens.
        state = state.copy(kodeInput = query, isFindBarangVisible = true)
    }

    /** Prescription lines (F8) go into the cart at the quantity served. */
    fun addResepDetails(details: List<ResepDetailSelected>) {
        // An item missing at the selected location gives a toast, and the loop moves on to the
        // next line.
        details.forEach { d ->
            val barang = runBlocking { repositorySwitcher.barangRepository.getVBarangByKodeAndLokasi(d.kodeBarang, state.selectedLokasi) }
                ?: return@forEach notify("Barang ${d.kodeBarang} tidak ditemukan", ToastLevel.Danger)
            runBlocking { selectBarang(barang) }
            // Pickers are forced shut so addItemToCart does not stop. The line gets a varian only
            // when selectBarang chose a single one itself.
            state = state.copy(showVarianSelector = false, showUnitSelector = false, qtyInput = formatInputNumber(d.qty))
            addItemToCart()
        }
        // Each prescription number is kept once; doSave links each of them to the sale number.
        state = state.copy(noResepList = (state.noResepList + details.map { it.noResep }).distinct())
    }

    // ---------------- varian / unit ----------------
    fun dismissVarian() { state = state.copy(showVarianSelector = false, activeBarang = null) }
    fun onVarianSelected(varian: BarangVarianEntity) {
        state = state.copy(showVarianSelector = false, activeVarianId = varian.id)
        // Same as a code entry: the item is added at once with autoQty, else the screen waits for
        // qty.
        if (state.autoQty) addItemToCart() else updateFocusTarget(PenjualanState.FocusTarget.Qty)
    }
    fun dismissUnit() { state = state.copy(showUnitSelector = false, activeBarang = null) }
    fun onUnitSelected(unit: BarangUnitEntity) = onUnitsSelected(listOf(unit))
    fun onUnitsSelected(units: List<BarangUnitEntity>) {
        // Closed first, because addItemToCart refuses while a picker shows.
        state = state.copy(showUnitSelector = false)
        val barang = state.activeBarang ?: return
        // A snapshot of the entry fields, needed because addItemToCart clears price, satuan and
        // options after each line.
        val saved = state
        // Each unit becomes its own qty-1 line at the same price. The cart is read from the
        // current state, so earlier lines stay; three units give three lines.
        units.forEach { unit ->
            state = saved.copy(cartItems = state.cartItems, activeBarang = barang, activeUnitId = unit.id, qtyInput = "1")
            addItemToCart()
        }
    }
    fun selectVarian(varian: BarangVarianEntity) = onVarianSelected(varian)
    fun selectUnit(unit: BarangUnitEntity) = onUnitSelected(unit)
    fun selectMultipleUnits(units: List<BarangUnitEntity>) = onUnitsSelected(units)

    // ---------------- cart lines ----------------
    fun removeItem(index: Int) {
        val line = state.cartItems.getOrNull(index) ?: return
        // An index out of range does nothing.
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
        // Each removal is logged as REMOVE, with the line subtotal, one item, and the item name as
        // reason.
        logVoid(VoidPreviewData("REMOVE", state.noTrx, line.subTotal, 1, state.customerNama), line.namaBarang)
    }

    /** One row of the void log read by the cashier recap: VOID (cancelled sale), ABANDON (dropped held cart), REMOVE (line). */
    private fun logVoid(vp: VoidPreviewData, alasan: String?) = runBlocking {
        try {
            DatabaseHelper.database.jualVoidDao().upsert(JualVoidEntity(
                id = UUID.randomUUID().toString(), noTrx = vp.noTrx, voidType = vp.voidType, total = vp.total,
                userId = sessionManager.userId, alasan = alasan, createdAt = DateTimeUtils.getCurrentDateTimeString()))
        } catch (_: Exception) {
        }
    }

    fun openEditItem(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        // These are the varian choices for the line's item, and a line without an item code gets
        // none.
        val varians = item.kodeBarang?.let { k -> runBlocking { DatabaseHelper.database.barangVarianDao().selectByBarang(k) } } ?: emptyList()
        // Lines without a location fall back to the selected one.
        state = state.copy(
            isEditItemVisible = true, editItemIndex = index,
            editQtyInput = formatInputNumber(item.qty), editHargaInput = formatInputNumber(item.harga),
            editDiscountInput = formatInputNumber(item.subDiscount ?: 0.0),
            editSatuanInput = item.satuan ?: "", editLokasiInput = item.lokasi ?: state.selectedLokasi,
            editVarianList = varians,
        )
    }
    fun onEditQtyChange(v: String) { state = state.copy(editQtyInput = v) }
    fun onEditHargaChange(v: String) { state = state.copy(editHargaInput = v) }
    fun onEditDiscountChange(v: String) { state = state.copy(editDiscountInput = v) }
    fun onEditSatuanChange(v: String) { state = state.copy(editSatuanInput = v) }
    fun onEditLokasiChange(v: String) { state = state.copy(editLokasiInput = v) }
    /**
     * Opens only when the item has varians.
     */
    fun openEditItemVarian(index: Int) { if (state.editVarianList.isNotEmpty()) state = state.copy(showEditVarian = true) }
    /**
     * An empty id closes the picker without change. Otherwise the varian is written straight into
     * the line, without waiting for saveEditItem.
     */
    fun onEditVarianChange(id: String, label: String) {
        val index = state.editItemIndex
        state = if (id.isEmpty()) state.copy(showEditVarian = false) else state.copy(
            showEditVarian = false,
            cartItems = state.cartItems.mapIndexed { i, it -> if (i == index) it.copy(varianId = id) else it },
        )
    }
    fun closeEditItem() { state = state.copy(isEditItemVisible = false, editItemIndex = -1) }
    fun saveEditItem() {
        val index = state.editItemIndex
        // An index that no longer exists just closes the editor.
        val item = state.cartItems.getOrNull(index) ?: return closeEditItem()
        val qty = state.editQtyInput.toDoubleLocale()
        // A qty of 0 or below keeps the editor open with a warning.
        if (qty <= 0) return notify("Qty harus lebih dari 0", ToastLevel.Warning)
        val harga = state.editHargaInput.toDoubleLocale()
        val disc = state.editDiscountInput.toDoubleLocale()
        // subTotal is recomputed as qty times price less discount. A blank satuan or location
        // keeps the line's own.
        val updated = item.copy(qty = qty, harga = harga, subDiscount = disc, subTotal = qty * harga - disc,
            satuan = state.editSatuanInput.ifBlank { item.satuan }, lokasi = state.editLokasiInput.ifBlank { item.lokasi })
        state = state.copy(cartItems = state.cartItems.mapIndexed { i, it -> if (i == index) updated else it })
        closeEditItem()
    }

    // ---------------- batch ----------------
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        // Offered batches are this item's rows that are not deleted and have stock above 0. When
        // the line has a location, they must also be at it.
        val available = runBlocking { DatabaseHelper.database.batchStockDao().selectByBarang(item.kodeBarang ?: "") }
            .filter { it.isDeleted == 0 && it.stok > 0 && (item.lokasi == null || it.lokasi == item.lokasi) }
        state = state.copy(showBatchDialog = true, batchDialogIndex = index, batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = "", batchDialogAvailable = available)
    }
    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val index = state.batchDialogIndex
        // Only the batch number is stored; a blank one clears it.
        state = state.copy(cartItems = state.cartItems.mapIndexed { i, it -> if (i == index) it.copy(noBatch = noBatch.ifBlank { null }) else it })
        closeBatchDialog()
    }
    fun closeBatchDialog() { state = state.copy(showBatchDialog = false, batchDialogIndex = -1) }

    // ---------------- customer ----------------
    fun onCustomerKodeChange(v: String) { state = state.copy(customerKodeInput = v) }
    fun addCustomerFromKodeInput() {
        val kode = state.customerKodeInput.trim()
        if (kode.isEmpty()) return
        // The customer is found by exact code.
        val customer = runBlocking { repositorySwitcher.customerRepository.getCustomerByKode(kode) }
        if (customer == null) notify("Customer $kode tidak ditemukan", ToastLevel.Danger) else addSelectedCustomer(customer)
    }
    fun onCustomerScannerResult(visible: Boolean, code: String) { onCustomerKodeChange(code); addCustomerFromKodeInput() }
    fun openFindCustomer() { state = state.copy(isFindCustomerVisible = true) }
    fun closeFindCustomer() { state = state.copy(isFindCustomerVisible = false) }
    fun addSelectedCustomer(customer: CustomerModel) {
        // The price type applies to items selected from now on; lines already in the cart keep
        // their prices.
        customerTipeHarga = customer.tipeHarga
        state = state.copy(customerKode = customer.kode, customerNama = customer.nama ?: customer.kode,
            customerKodeInput = customer.kode, isFindCustomerVisible = false)
    }
    fun openAddCustomer() { state = state.copy(isAddCustomerVisible = true) }
    fun closeAddCustomer() { state = state.copy(isAddCustomerVisible = false) }
    fun closeCustomerSheet() = closeAddCustomer()

    // ---------------- payment ----------------
    fun onDiscAkhirInputChange(v: String) { state = state.copy(discAkhirInput = v) }
    fun onCashInputChange(v: String) { state = state.copy(cashInput = v) }
    fun onCardInputChange(v: String) { state = state.copy(cardInput = v) }
    fun onBankInputChange(v: String) { state = state.copy(bankInput = v) }
    fun onNoKartuInputChange(v: String) { state = state.copy(noKartuInput = v) }
    fun toggleCardPayment(enabled: Boolean) {
        // Turning card on fills it with what cash leaves unpaid, never below 0: a total of 100,000
        // with cash 60,000 gives card 40,000. Turning it off puts the whole total on cash.
        state = if (enabled) state.copy(isCardPayment = true, cardInput = formatInputNumber(maxOf(0.0, state.totalBayar - state.cash)))
        else state.copy(isCardPayment = false, cardInput = "0", cashInput = formatInputNumber(state.totalBayar))
    }

    /** Simpan (F4) / Cetak: checks the cart and the payment, asks when underpaid, then saves. */
    fun saveTransaction(print: Boolean = false) {
        // A save already running ignores the key.
        if (state.isSaving) return
        if (state.cartItems.isEmpty()) return notify("Keranjang masih kosong", ToastLevel.Warning)
        // The final discount may not exceed the subtotal.
        if (state.discAkhir > state.subtotal) return notify("Diskon akhir melebihi subtotal", ToastLevel.Warning)
        // Kept in state so that the underpaid dialog's answer still knows whether to print.
        state = state.copy(printAfterSave = print)
        // Checked before any question about underpayment.
        if (planLimitReached()) return
        // Paying less than the total asks first; handleUnderpaidNo then saves anyway as credit.
        if (state.cash + state.card < state.totalBayar) {
            state = state.copy(showUnderpaidConfirmation = true)
            return
        }
        doSave()
    }
    /** The plan's transaction quota (sales, goods in, transfers, opnames together), as the main screen counts it. */
    private fun planLimitReached(): Boolean = runBlocking {
        // A quota of 0 or below means no limit.
        val max = RepositoryHelper.multiTabelRepository.getMmTransaksi()
        // Editing a saved sale replaces it, so an edit is never blocked.
        if (max <= 0 || state.editingNoTrx != null) return@runBlocking false
        val used = RepositoryHelper.jualRepository.getAllJualCount() + RepositoryHelper.masukRepository.getAllMasukCount() +
            RepositoryHelper.moveRepository.getAllMoveCount() + RepositoryHelper.operRepository.getAllOperCount()
        // Example: a quota of 500 with the four counts summing to 500 blocks the save, while 499
        // lets it pass.
        if (used < max) return@runBlocking false
        state = state.copy(showUpgradeDialog = true, upgradeMessage = "Batas $max transaksi untuk paket Anda tercapai.")
        true
    }

    fun handleUnderpaidYes() {
        // Yes moves the shortfall onto card and focuses it. Nothing is saved until the user saves
        // again.
        state = state.copy(showUnderpaidConfirmation = false, isCardPayment = true,
            cardInput = formatInputNumber(state.totalBayar - state.cash), focusRequesterTarget = PenjualanState.FocusTarget.Card)
    }
    fun handleUnderpaidNo() {
        state = state.copy(showUnderpaidConfirmation = false)
        // No saves as entered, leaving the rest as receivable.
        doSave()
    }
    fun handleUnderpaidCancel() { state = state.copy(showUnderpaidConfirmation = false) }
    fun closeChangeModal() { state = state.copy(showChangeModal = false, focusRequesterTarget = PenjualanState.FocusTarget.Kode) }

    private fun buildHead(s: PenjualanState): JualHeadModel {
        // Example for the cash kept below: a total of 100,000, card 30,000 and 100,000 handed over
        // give tunai min(100,000, 70,000) = 70,000.
        val paid = s.cash + s.card
        // The remaining debt is what cash and card leave unpaid, never below 0. A total of 100,000
        // with 80,000 paid gives sisa 20,000 and lunas 0.
        val sisa = maxOf(0.0, s.totalBayar - paid)
        // An edit reuses the original row's id and date from the history list, so the replacement
        // keeps both. A new sale gets a random id and the current time.
        return JualHeadModel(
            id = s.editingNoTrx?.let { no -> s.historyList.firstOrNull { it.noTrx == no }?.id } ?: UUID.randomUUID().toString(),
            noTrx = s.noTrx,
            tanggal = s.editingNoTrx?.let { no -> s.historyList.firstOrNull { it.noTrx == no }?.tanggal } ?: DateTimeUtils.getCurrentDateTimeString(),
            customer = s.customerKode.ifBlank { null },
            namaCustomer = s.customerNama,
            userId = sessionManager.userId,
            discAkhir = s.discAkhir,
            total = s.totalBayar,
            // The cash kept is what stays in the drawer: the change goes back to the buyer.
            tunai = minOf(s.cash, maxOf(0.0, s.totalBayar - s.card)),
            nonTunai = s.card,
            change = maxOf(0.0, s.kembali),
            sisa = sisa,
            lunas = if (sisa <= 0.0) 1 else 0,
            // The EDC bank and card number belong to a card payment only.
            bank = if (s.card > 0) s.bankInput.ifBlank { null } else null,
            noKartu = if (s.card > 0) s.noKartuInput.ifBlank { null } else null,
        )
    }

    private fun doSave() {
        // The state is captured once, and every later step works from this snapshot.
        val s = state
        val head = buildHead(s)
        // Lines are renumbered from 1 and stamped with the sale number.
        val details = s.cartItems.mapIndexed { i, d -> d.copy(no = i + 1, nborder = s.noTrx) }
        state = state.copy(isSaving = true)
        runBlocking {
            try {
                // For an edit, the original head and lines are read before the delete so they can
                // be written back.
                val original = s.historyList.firstOrNull { it.noTrx == s.editingNoTrx && it.isDeleted == 0 }
                val originalLines = original?.let { jualRepository.getDetails(it.noTrx) }
                // The old sale is deleted before the new one is written under the same number.
                if (s.editingNoTrx != null) jualRepository.deleteTransaction(s.editingNoTrx)
                try {
                    jualRepository.saveTransaction(head, details)
                } catch (e: Exception) {
                    // The old lines are already replaced: the original sale is written back as it was.
                    if (original != null && originalLines != null) {
                        jualRepository.saveTransaction(original, originalLines)
                        syncStockAfterSale(originalLines)
                    }
                    throw e
                }
                // Stock moves in base units: a qty of 2 in a unit with konv 12 counts as 24.
                syncStockAfterSale(details.map { it.copy(qty = (it.qty ?: 0.0) * (it.konv ?: 1.0)) })
                // A printed receipt opens the drawer itself (ESC p at its start).
                if (s.cash > 0 && !s.printAfterSave) PeripheralManager.openCashDrawerIfConfigured(head.tunai ?: 0.0, sessionManager)
                // A print failure does not undo the save; it only turns the toast into a warning.
                val printError = if (s.printAfterSave) printReceipt(head, details, isReprint = false, ppn = s.ppnAmount) else null
                val resepDao = DatabaseHelper.database.resepHeadDao()
                // Each linked prescription is given this sale number.
                s.noResepList.forEach { no -> resepDao.selectByNoResep(no)?.let { resepDao.upsert(it.copy(noTrx = s.noTrx)) } }
                val next = nextNoTrx()
                // A fresh state keeps the location, held carts and PPN rate, shows the change
                // dialog and carries the new number. isSaving is false again.
                state = PenjualanState(
                    noTrx = next,
                    availableLokasi = s.availableLokasi,
                    selectedLokasi = s.selectedLokasi,
                    pendingList = s.pendingList,
                    ppnRate = s.ppnRate,
                    lastChange = maxOf(0.0, s.kembali),
                    showChangeModal = true,
                    toastMessage = (if (head.lunas == 1) "Transaksi ${s.noTrx} tersimpan" else "Transaksi ${s.noTrx} tersimpan sebagai piutang") +
                        (printError?.let { ", gagal mencetak: $it" } ?: ""),
                    toastLevel = if (printError == null) ToastLevel.Success else ToastLevel.Warning,
                )
                // Cleared so the next customer starts at the master price.
                customerTipeHarga = null
                // An open history list is refreshed to show the new sale.
                if (s.showHistory) loadTransactions()
            } catch (e: Exception) {
                // On failure the cart stays for a retry.
                state = state.copy(isSaving = false, toastMessage = "Gagal menyimpan: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /** Prints the sale's receipt; gives the error text when printing failed. */
    private fun printReceipt(head: JualHeadModel, details: List<JualDetailModel>, isReprint: Boolean, ppn: Double = 0.0): String? {
        return try {
            // dpp is the taxable (bkp 1) lines' share after the final discount. Example: subtotal
            // 200,000, taxable 100,000 and discount 20,000 give 100,000 * 180,000 / 200,000 =
            // 90,000.
            val subtotal = details.sumOf { it.subTotal ?: 0.0 }
            val disc = head.discAkhir ?: 0.0
            val dpp = details.filter { it.bkp == 1 }.sumOf { it.subTotal ?: 0.0 }.let { if (subtotal > 0) it * (subtotal - disc) / subtotal else 0.0 }
            // The cash printed is what was handed over, the cash kept plus the change.
            val cash = (head.tunai ?: 0.0) + (head.change ?: 0.0)
            // The rate is rounded from the amount: ppn 9,900 on dpp 90,000 prints 11. With no ppn,
            // as on reprints, dpp and rate print as 0.
            receiptService.printSalesReceipt(
                noTrx = head.noTrx,
                customerNama = head.namaCustomer ?: "UMUM",
                cartItems = details,
                subtotal = subtotal,
                discAkhir = disc,
                grandTotal = head.total ?: 0.0,
                cash = cash,
                card = head.nonTunai ?: 0.0,
                kembali = cash + (head.nonTunai ?: 0.0) - (head.total ?: 0.0),
                user = head.userId ?: "",
                isReprint = isReprint,
                dpp = if (ppn > 0) dpp else 0.0,
                ppnRate = if (ppn > 0 && dpp > 0) Math.round(ppn * 100 / dpp).toDouble() else 0.0,
                ppnAmount = ppn,
            )
            null
        } catch (e: Exception) {
            // An error is turned into its message, or into the exception text when it has no
            // message.
            e.message ?: e.toString()
        }
    }

    // ---------------- pending (hold) ----------------
    fun openPendingSave() {
        // An empty cart cannot be held.
        if (state.cartItems.isEmpty()) return notify("Keranjang masih kosong", ToastLevel.Warning)
        state = state.copy(isPendingSaveVisible = true)
    }
    fun closePendingSave() { state = state.copy(isPendingSaveVisible = false) }
    fun confirmPendingSave() {
        val s = state
        // A held cart keeps the customer, the discount text and the lines; payment entries are not
        // kept.
        val held = PendingCart(UUID.randomUUID().toString(), DateTimeUtils.getCurrentDateTimeString(), s.customerKode, s.customerNama, s.discAkhirInput, s.cartItems)
        // The number stays, since no sale was saved under it.
        state = PenjualanState(noTrx = s.noTrx, availableLokasi = s.availableLokasi, selectedLokasi = s.selectedLokasi,
            ppnRate = s.ppnRate, pendingList = s.pendingList + held, toastMessage = "Transaksi disimpan sebagai pending",
            toastLevel = ToastLevel.Info, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
        // The held list is written out after every change, and init reads it back through
        // loadPendingCarts.
        savePendingCarts(state.pendingList)
    }
    fun openPendingList() { state = state.copy(isPendingVisible = true) }
    fun closePendingList() { state = state.copy(isPendingVisible = false) }
    fun applyPending(item: PendingCart) {
        // A held cart can only be applied to an empty cart.
        if (state.cartItems.isNotEmpty()) return notify("Selesaikan atau pending transaksi aktif dulu", ToastLevel.Warning)
        // Lines are restamped with the current sale number, and the cart leaves the held list.
        state = state.copy(cartItems = item.items.map { it.copy(nborder = state.noTrx) }, customerKode = item.customerKode,
            customerNama = item.customerNama, customerKodeInput = item.customerKode, discAkhirInput = item.discAkhirInput,
            pendingList = state.pendingList.filter { it.id != item.id }, isPendingVisible = false, fromPending = true)
        // fromPending makes a later void of this cart log as ABANDON.
        savePendingCarts(state.pendingList)
    }

    // ---------------- history ----------------
    fun toggleHistory() {
        val show = !state.showHistory
        // Focus moves to the history, or back to the code field when it closes.
        state = state.copy(showHistory = show, focusRequesterTarget = if (show) PenjualanState.FocusTarget.History else PenjualanState.FocusTarget.Kode)
        if (show) loadTransactions()
    }
    fun closeHistory() { state = state.copy(showHistory = false) }

    fun loadTransactions() {
        runBlocking {
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            // The range bounds are cut to their first ten characters before the query.
            val (from, to) = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), today, state.historyStartDate, state.historyEndDate)
            val q = state.historySearchQuery.trim().lowercase()
            // Filtering is done in memory and ignores case. It matches the customer name, the
            // cashier user id, or otherwise the sale number, and empty text keeps every row.
            val list = jualRepository.getHistory(from.take(10), to.take(10)).filter { h ->
                q.isEmpty() || when (state.historySearchCategory) {
                    "Customer" -> (h.namaCustomer ?: "").lowercase().contains(q)
                    "Kasir" -> (h.userId ?: "").lowercase().contains(q)
                    else -> h.noTrx.lowercase().contains(q)
                }
            }
            // isLoading is cleared once the list is in.
            state = state.copy(historyList = list, isLoading = false)
        }
    }
    fun setHistorySource(server: Boolean) { state = state.copy(historySourceIsServer = server); loadTransactions() }
    fun onHistoryDateFilterChange(v: String) { state = state.copy(historyDateFilter = v); loadTransactions() }
    fun onHistoryStartDateChange(v: String) { state = state.copy(historyStartDate = v); if (state.historyDateFilter == "Custom") loadTransactions() }
    fun onHistoryEndDateChange(v: String) { state = state.copy(historyEndDate = v); if (state.historyDateFilter == "Custom") loadTransactions() }
    /**
     * Every change to the search text reloads the list.
     */
    fun onHistorySearchQueryChange(v: String) { state = state.copy(historySearchQuery = v); loadTransactions() }
    fun onHistorySearchCategoryChange(v: String) { state = state.copy(historySearchCategory = v); loadTransactions() }
    fun loadHistoryDetails(id: String) {
        // The head is found by id or sale number, and the details are stored under the key passed
        // in.
        val head = state.historyList.firstOrNull { it.id == id || it.noTrx == id } ?: return
        val details = runBlocking { jualRepository.getDetails(head.noTrx) }
        state = state.copy(historyDetails = state.historyDetails + (id to details))
    }
    /**
     * Cached details are used only under the head's id; otherwise they are read again and not
     * stored.
     */
    private fun historyDetailsOf(head: JualHeadModel): List<JualDetailModel> =
        state.historyDetails[head.id] ?: runBlocking { jualRepository.getDetails(head.noTrx) }

    fun reprintTransaction(index: Int) {
        val head = state.historyList.getOrNull(index) ?: return
        // Only a print failure is reported.
        printReceipt(head, historyDetailsOf(head), isReprint = true)?.let { notify("Gagal mencetak: $it", ToastLevel.Danger) }
    }

    /** Loads a saved sale back into the cart; saving it again replaces the old one. */
    fun editTransaction(index: Int) {
        val head = state.historyList.getOrNull(index) ?: return
        // Refused while the cart has items, before any authorization is asked.
        if (state.cartItems.isNotEmpty()) return notify("Keranjang masih berisi item", ToastLevel.Warning)
        checkAuthorization {
            // The sale's number is taken over and editingNoTrx set, so doSave deletes and rewrites
            // that sale. The cash field gets kept cash plus change, the amount handed over, so the
            // same change comes out.
            state = state.copy(noTrx = head.noTrx, editingNoTrx = head.noTrx, cartItems = historyDetailsOf(head),
                customerKode = head.customer ?: "", customerNama = head.namaCustomer ?: "UMUM",
                discAkhirInput = formatInputNumber(head.discAkhir ?: 0.0), showHistory = false,
                isCardPayment = (head.nonTunai ?: 0.0) > 0, cardInput = formatInputNumber(head.nonTunai ?: 0.0),
                cashInput = formatInputNumber((head.tunai ?: 0.0) + (head.change ?: 0.0)),
                bankInput = head.bank.orEmpty(), noKartuInput = head.noKartu.orEmpty())
        }
    }
    fun loadFromHistory(index: Int) = editTransaction(index)
    fun applyHistory(index: Int) = editTransaction(index)
    fun editHistory(index: Int) = editTransaction(index)

    fun cancelTransaction(index: Int) {
        val head = state.historyList.getOrNull(index) ?: return
        checkAuthorization {
            runBlocking {
                try {
                    // The list reloads only after a successful delete.
                    jualRepository.deleteTransaction(head.noTrx)
                    notify("Transaksi ${head.noTrx} dihapus", ToastLevel.Success)
                    loadTransactions()
                } catch (e: Exception) {
                    notify("Gagal menghapus: ${e.message}", ToastLevel.Danger)
                }
            }
        }
    }

    fun restoreTransaction(index: Int) { state.historyList.getOrNull(index)?.let { undeleteTransaction(it) } }

    fun undeleteTransaction(item: JualHeadModel) {
        // Undeleting also needs authorization before it runs.
        checkAuthorization { runBlocking { PenjualanHistoryActions.undeleteHistoryTransaction(this@PenjualanViewModel, item) } }
    }

    // ---------------- cancel / void ----------------
    fun confirmCancel(shouldClose: Boolean) { state = state.copy(isConfirmCancelVisible = true, confirmCancelShouldClose = shouldClose) }
    fun closeConfirmCancel() { state = state.copy(isConfirmCancelVisible = false) }
    fun resetTransaction() {
        val s = state
        // Abandoning an edit draws a new number, since the current one belongs to the saved sale;
        // otherwise the unused number is kept. pendingKasNavigation survives, so the navigation
        // asked for can still follow.
        state = PenjualanState(noTrx = if (s.editingNoTrx != null) runBlocking { nextNoTrx() } else s.noTrx,
            availableLokasi = s.availableLokasi, selectedLokasi = s.selectedLokasi, ppnRate = s.ppnRate,
            pendingList = s.pendingList, pendingKasNavigation = s.pendingKasNavigation, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
        customerTipeHarga = null
    }
    fun showVoidReason() {
        // A cart restored from the held list is logged as ABANDON, any other as VOID, with total
        // and item count taken from the cart.
        state = state.copy(showVoidReasonDialog = true, voidReason = "", voidPreview = VoidPreviewData(
            voidType = if (state.fromPending) "ABANDON" else "VOID", noTrx = state.noTrx, total = state.totalBayar, totalItem = state.cartItems.size, namaCustomer = state.customerNama))
    }
    fun closeVoidReason() { state = state.copy(showVoidReasonDialog = false, pendingKasNavigation = null) }
    fun onVoidReasonChange(v: String) { state = state.copy(voidReason = v) }
    fun confirmVoid() {
        val vp = state.voidPreview ?: return
        // The reason needs at least 3 characters after trimming.
        if (state.voidReason.trim().length < 3) return notify("Alasan pembatalan minimal 3 karakter", ToastLevel.Warning)
        // Example: a total of 250,000 goes to the supervisor dialog, while exactly 200,000 does
        // not.
        if (vp.total > VOID_SUPERVISOR_LIMIT) {
            state = state.copy(showSupervisorPinDialog = true, supervisorPinInput = "", supervisorPinError = null)
            return
        }
        recordVoid(vp, null)
    }
    fun onSupervisorPinChange(v: String) { state = state.copy(supervisorPinInput = v, supervisorPinError = null) }
    fun closeSupervisorPin() { state = state.copy(showSupervisorPinDialog = false) }
    fun confirmSupervisorPin() {
        val name = state.supervisorPinInput.trim()
        val spv = runBlocking {
            // A supervisor matches on the typed user name or user id, and only when the user's
            // level grants Editing.
            val levels = repositorySwitcher.hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
            repositorySwitcher.userRepository.getAllUsers().firstOrNull { (it.userName == name || it.userId == name) && (it.level ?: "") in levels }
        }
        if (spv == null) {
            state = state.copy(supervisorPinError = "Supervisor tidak dikenal atau tidak berhak")
            return
        }
        // The password dialog then offers only this supervisor. The void is recorded after
        // confirmAuth, with the name added to the reason.
        state = state.copy(showSupervisorPinDialog = false)
        val vp = state.voidPreview ?: return
        pendingAuthAction = { recordVoid(vp, name) }
        val user = spv.toEntity()
        state = state.copy(authState = state.authState.copy(availableAuthUsers = listOf(user), selectedAuthUser = user,
            showAuthDialog = true, authPasswordInput = "", authError = null))
    }
    private fun recordVoid(vp: VoidPreviewData, supervisor: String?) {
        // The reason gets " (spv: name)" added when a supervisor approved the void.
        logVoid(vp, state.voidReason.trim() + (supervisor?.let { " (spv: $it)" } ?: ""))
        // Runs before the copy below, because resetTransaction builds a new state that would
        // otherwise drop the toast.
        resetTransaction()
        state = state.copy(showVoidReasonDialog = false, toastMessage = "Transaksi dibatalkan", toastLevel = ToastLevel.Info)
    }
    /**
     * Opens the cancel confirmation. The target is kept until consumePendingKasNavigation reads
     * and clears it.
     */
    fun requestKasNavigation(target: String) { state = state.copy(pendingKasNavigation = target, isConfirmCancelVisible = true) }
    fun consumePendingKasNavigation(): String? = state.pendingKasNavigation.also { state = state.copy(pendingKasNavigation = null) }

    // ---------------- authorization ----------------
    private fun checkAuthorization(action: () -> Unit) {
        val level = sessionManager.getCurrentHakAkses()
        // A user with Editing runs the action at once.
        if (level != null && hasPermission(level, "Editing")) return action()
        pendingAuthAction = action
        // Blocks while loading the users whose level grants Editing, with the first one
        // preselected.
        runBlocking {
            val levels = repositorySwitcher.hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
            val users = repositorySwitcher.userRepository.getAllUsers().filter { (it.level ?: "") in levels }
                .map { it.toEntity() }
            state = state.copy(authState = state.authState.copy(availableAuthUsers = users, selectedAuthUser = users.firstOrNull(),
                showAuthDialog = true, authPasswordInput = "", authError = null))
        }
    }
    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(v: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = v)) }
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }
    fun confirmAuth() {
        val user = state.authState.selectedAuthUser ?: return
        if (!PasswordHash.matches(user.password, state.authState.authPasswordInput)) {
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
            return
        }
        // Taken before closeAuth, which clears pendingAuthAction.
        val action = pendingAuthAction
        closeAuth()
        action?.invoke()
    }

    // ---------------- PPOB ----------------
    fun onServiceSelect(value: String) { state = state.copy(selectedService = value) }
    fun openFindMopul() {
        if (state.selectedService.isBlank()) return notify("Isi nomor tujuan dulu", ToastLevel.Warning)
        state = state.copy(isFindMopulVisible = true)
    }
    fun closeFindMopul() { state = state.copy(isFindMopulVisible = false) }

    private fun ppob(action: () -> Unit) {
        // The action runs synchronously on the caller, and any exception becomes a toast. The busy
        // and fetching flags are cleared afterwards in every case, early returns included.
        state = state.copy(isMopulProcessing = true)
        try { action() } catch (e: Exception) { notify("PPOB gagal: ${e.message}", ToastLevel.Danger) }
        state = state.copy(isMopulProcessing = false, isFetchingPrepaidList = false, isFetchingPostpaidList = false)
    }

    /** Buys the chosen prepaid product for the number typed and prints its receipt. */
    fun onMopulSelectedFromModal(item: MoPulPricelistModel) = ppob {
        // The finder closes before the purchase is made.
        state = state.copy(isFindMopulVisible = false)
        val bought = ppobService.buyPrepaid(item.code, state.selectedService)
        // The newest purchase goes first, and the number field is cleared for the next one.
        state = state.copy(prepaidList = listOf(bought) + state.prepaidList, selectedService = "")
        receiptService.printPlnPrepaidReceipt(bought)
        notify("Transaksi ${item.code} ${bought.status ?: ""}: SN ${bought.sn ?: "-"}", ToastLevel.Success)
    }
    fun openPrepaidList() = ppob {
        // isFetchingPrepaidList shows while the history loads, and ppob clears it afterwards.
        state = state.copy(isPrepaidListVisible = true, isFetchingPrepaidList = true)
        state = state.copy(prepaidList = ppobService.prepaidHistory())
    }
    fun selectPrepaidItem(item: MopulPrepaidModel) { receiptService.printPlnPrepaidReceipt(item) }
    fun closePrepaidList() { state = state.copy(isPrepaidListVisible = false) }

    fun openPostpaidList() = ppob {
        // return@ppob still reaches the flag reset in ppob.
        if (state.selectedService.isBlank()) return@ppob notify("Isi ID pelanggan dulu", ToastLevel.Warning)
        state = state.copy(isPostpaidListVisible = true, isFetchingPostpaidList = true)
        state = state.copy(postpaidList = ppobService.postpaidProducts(state.selectedService))
    }
    fun onPostpaidSelected(p: MopulPostpaidModel) { state = state.copy(selectedPostpaidItem = p, isPostpaidDetailVisible = true) }
    fun closePostpaidList() { state = state.copy(isPostpaidListVisible = false) }
    fun checkPostpaidStatus(p: MopulPostpaidModel) = ppob { state = state.copy(selectedPostpaidItem = ppobService.inquiry(p)) }
    fun payPostpaid(p: MopulPostpaidModel) = ppob {
        // A null noref means the bill has not been checked yet.
        if (p.noref == null) return@ppob notify("Cek tagihan dulu", ToastLevel.Warning)
        val paid = ppobService.pay(p)
        state = state.copy(selectedPostpaidItem = paid)
        receiptService.printPostpaidReceipt(paid)
        notify("Tagihan ${paid.code} ${paid.hp} lunas", ToastLevel.Success)
    }
    fun closePostpaidDetail() { state = state.copy(isPostpaidDetailVisible = false, selectedPostpaidItem = null) }

    fun clearUpgradeDialog() { state = state.copy(showUpgradeDialog = false, upgradeMessage = null) }
}
