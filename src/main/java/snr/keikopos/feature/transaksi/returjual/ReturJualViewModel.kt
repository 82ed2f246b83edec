/*
 * Drives the sales-return screen: item entry into a cart, payment fields, saving, history
 * browsing, and authorised delete or undelete of saved returns. All UI data lives in one Compose
 * state object, and every handler replaces it with a copy. Many handlers block on runBlocking, so
 * their results are already in state when they return. Entry runs from the code field to
 * cekBarcode, then selectBarang (which may open a varian or unit selector), then qty and price,
 * then addItem. saveTransaction hands the cart to saveTransactionBody and the sync helpers, then
 * starts a fresh transaction. Delete and undelete go through authorized, which may hold the action
 * until a password is confirmed.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.EdcDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.transaksi.returjual.deleteHistory as deleteHistoryBody
import snr.keikopos.feature.transaksi.penjualan.moveLineStock
import snr.keikopos.feature.transaksi.penjualan.ppnRateSetting
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.PasswordHash
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/** Keeps the return heads read for the history so repeated look-ups need no new query. */
class ReturJualInvoiceService {
    /**
     * Null means not loaded. An empty list counts as loaded, so only null triggers a new load.
     */
    private var heads: List<ReturJualHeadModel>? = null
    /**
     * The first get runs load once and keeps its list until clearCache, which the view model calls
     * after each save, delete and undelete.
     */
    fun get(load: () -> List<ReturJualHeadModel>): List<ReturJualHeadModel> = heads ?: load().also { heads = it }
    fun clearCache() { heads = null }
}

class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    val sessionManager: SessionManager,
) : ViewModel() {
    val scope: CoroutineScope get() = viewModelScope
    /**
     * These getters read repositorySwitcher on every access, so a repository switch takes effect
     * on the next call.
     */
    val returJualRepository get() = repositorySwitcher.returJualRepository
    val localReturJualRepository get() = repositorySwitcher.localReturJualRepository
    val userRepository get() = repositorySwitcher.userRepository
    val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    val invoiceSrv = ReturJualInvoiceService()

    /**
     * Handlers read and copy state one after another, so each assignment must build on the latest
     * value, not on a copy taken earlier.
     */
    var state by mutableStateOf(ReturJualState())
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Holds the delete or undelete waiting for authorisation. confirmAuth runs it once, and
     * closeAuth drops it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    init {
        // Locations and EDC banks load synchronously during construction. Each load falls back to
        // an empty list when it throws.
        runBlocking {
            val lokasi = try { repositorySwitcher.lokasiRepository.getLokasiList() } catch (_: Exception) { emptyList() }
            // The session location wins. Otherwise the first listed location's code is used, or
            // "TK" when the list is empty.
            state = state.copy(listLokasi = lokasi, selectedLokasi = sessionManager.lokasi.ifBlank { lokasi.firstOrNull()?.kode ?: "TK" })
            // Only EDC rows not marked deleted give banks, and rows with a null bank are skipped.
            availableBanks = try { EdcDao(DatabaseHelper.database).selectAllList().filter { it.isDeleted == 0 }.mapNotNull { it.bank } } catch (_: Exception) { emptyList() }
        }
        // newTransaction must come after the location load, because it copies listLokasi and
        // selectedLokasi from the current state.
        newTransaction()
    }

    // ---------------- view / focus ----------------
    fun newTransaction() {
        val no = runBlocking { IdGenerator.generateTrxNo(TransactionType.RETUR_JUAL) }
        // A fresh state keeps only the locations. Cart, payment and history fields return to their
        // defaults, and a new head gets a random id and the generated number. Focus goes to the
        // barcode field, and the tax rate is read from settings again.
        state = ReturJualState(listLokasi = state.listLokasi, selectedLokasi = state.selectedLokasi, showList = false,
            returHead = ReturJualHeadModel(UUID.randomUUID().toString(), no), focusRequesterTarget = ReturJualState.FocusTarget.Barcode,
            ppnRate = ppnRateSetting())
    }
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        // History reloads each time the list is shown, not when it is hidden.
        if (state.showList) loadHistory()
    }
    fun resetFocus() { state = state.copy(focusRequesterTarget = ReturJualState.FocusTarget.None) }
    fun updateFocusTarget(target: ReturJualState.FocusTarget) { state = state.copy(focusRequesterTarget = target) }
    fun consumeToast() { state = state.copy(toastMessage = null) }
    private fun toast(msg: String, level: ToastLevel) { state = state.copy(toastMessage = msg, toastLevel = level) }

    // ---------------- item entry ----------------
    fun openFindBarang() { state = state.copy(showFindBarangModal = true) }
    fun closeFindBarang() { state = state.copy(showFindBarangModal = false) }
    fun selectFindBarangItem(barang: v_BarangModel) { closeFindBarang(); onBarangSelected(barang) }
    /**
     * The first entry set to true, in the map's iteration order, becomes the selected location. If
     * none is set, the selection is unchanged.
     */
    fun onLokasiChanged(selected: Map<String, Boolean>) { selected.entries.firstOrNull { it.value }?.let { updateSelectedLokasi(it.key) } }
    fun updateSelectedLokasi(lokasi: String) { state = state.copy(selectedLokasi = lokasi) }
    fun onKodeInputChange(kode: String) { state = state.copy(inputKodeBrg = kode) }
    fun onScanBarcode(kode: String) = onKodeInputChange(kode)
    fun onBarcodeScanned(kode: String) = onKodeInputChange(kode)
    fun loadBarangs(query: String) { state = state.copy(inputKodeBrg = query) }
    fun onSearchQueryChanged(query: String) = onKodeInputChange(query)
    fun onSearchContextChanged(context: String) { state = state.copy(searchContext = context) }

    /** Enter in the code field checks the code (by name it opens the search); in qty it moves to the price; in price it adds. */
    fun onBarcodeKeyEvent(e: KeyEvent): Boolean = onEnter(e) { if (state.searchContext == "Nama") openFindBarang() else cekBarcode() }
    fun onQtyKeyEvent(e: KeyEvent): Boolean = onEnter(e) { updateFocusTarget(ReturJualState.FocusTarget.Harga) }
    fun onHargaKeyEvent(e: KeyEvent): Boolean = onEnter(e) { addItem() }
    private fun onEnter(e: KeyEvent, action: () -> Unit): Boolean {
        // Only key-down of Enter or numpad Enter is consumed. Anything else returns false, so the
        // field still handles the key.
        if (e.type != KeyEventType.KeyDown || (e.key != Key.Enter && e.key != Key.NumPadEnter)) return false
        action()
        return true
    }

    /** Resolves the typed code (item code, varian or unit barcode) into the item to return. */
    fun cekBarcode() {
        val kode = state.inputKodeBrg.trim()
        // An empty code opens the search dialog instead of looking anything up.
        if (kode.isEmpty()) return openFindBarang()
        runBlocking {
            val db = DatabaseHelper.database
            val barangRepo = repositorySwitcher.barangRepository
            var varian: BarangVarianEntity? = null
            var unit: BarangUnitEntity? = null
            // The item code is tried first at the selected location, then a varian barcode, then a
            // unit barcode, but only if no varian matched. A matched barcode is mapped back to its
            // item code for a second lookup.
            var barang = barangRepo.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
            if (barang == null) {
                varian = db.barangVarianDao().selectByBarcode(kode)
                unit = if (varian == null) db.barangUnitDao().selectByBarcode(kode) else null
                (varian?.kodeBarang ?: unit?.kodeBarang)?.let { barang = barangRepo.getVBarangByKodeAndLokasi(it, state.selectedLokasi) }
            }
            // Copying the var into a val lets the null check smart-cast.
            val found = barang
            if (found == null) {
                toast("Barang dengan kode $kode tidak ditemukan", ToastLevel.Danger)
                // The code field is cleared on a miss, so the next scan starts empty.
                state = state.copy(inputKodeBrg = "")
                return@runBlocking
            }
            // Passing the matched varian or unit id makes selectBarang skip the selector for it.
            selectBarang(found, varian?.id, unit?.id)
        }
    }
    fun checkBarang() = cekBarcode()

    private suspend fun selectBarang(barang: v_BarangModel, varianId: String? = null, unitId: String? = null) {
        val db = DatabaseHelper.database
        // A multi-price load failure just leaves none, and deleted price rows are dropped.
        val multi = try { repositorySwitcher.barangRepository.getMultiPriceByBarang(barang.kode).filter { it.isDeleted == 0 } } catch (_: Exception) { emptyList() }
        // Varians are listed only when the scan has not already picked a varian or unit.
        val varians = if (varianId == null && unitId == null) db.barangVarianDao().selectByBarang(barang.kode).filter { it.isDeleted == 0 } else emptyList()
        // Units are offered only when no unit was scanned and the item has no active varians. Only
        // units with status TERJUAL at the selected location are offered.
        val units = if (unitId == null && varians.isEmpty()) db.barangUnitDao().selectByBarangAndLokasi(barang.kode, state.selectedLokasi).filter { it.status == "TERJUAL" } else emptyList()
        // With three active varians, the varian selector opens with none chosen. With exactly one,
        // it is chosen silently. With none and two sold units, the unit selector opens. Entry
        // resets to the base unit with conversion 1, qty 1 and the item price, and focus moves to
        // qty.
        state = state.copy(selectedBarang = barang, listMultiPrice = multi, satuan2 = barang.satuan, konversi = 1.0,
            inputHarga = barang.harga ?: 0.0, inputQty = 1.0, inputKodeBrg = barang.kode,
            selectedVarianId = varianId ?: varians.singleOrNull()?.id, selectedUnitId = unitId,
            showVarianSelector = varians.size > 1, varianOptions = varians,
            showUnitSelector = varians.size <= 1 && units.isNotEmpty(), unitOptions = units,
            focusRequesterTarget = ReturJualState.FocusTarget.Qty)
    }
    fun onBarangSelected(barang: v_BarangModel) = runBlocking { selectBarang(barang) }
    fun addItemFromSearch(qty: Double) {
        // The typed code is resolved again. The add happens only when an item was found and no
        // selector is open; otherwise the selector waits for the user.
        cekBarcode()
        if (state.selectedBarang == null || state.showVarianSelector || state.showUnitSelector) return
        state = state.copy(inputQty = qty)
        addItem()
    }
    fun addMultipleBarangs(items: Map<v_BarangModel, Int>) {
        // Items go one by one through the normal entry path, and held remembers the first item
        // that needs a selector.
        var held: Pair<v_BarangModel, Int>? = null
        items.forEach { (barang, qty) ->
            onBarangSelected(barang)
            // Items after the first that need a selector are skipped entirely, not queued.
            if (state.showVarianSelector || state.showUnitSelector) { if (held == null) held = barang to qty; return@forEach }
            state = state.copy(inputQty = qty.toDouble())
            addItem()
        }
        // The first item needing a varian or unit choice is selected last, so its selector stays open.
        held?.let { (barang, qty) -> onBarangSelected(barang); state = state.copy(inputQty = qty.toDouble()) }
    }
    fun updateSatuan2(satuan: String) {
        val barang = state.selectedBarang ?: return
        val mp = state.listMultiPrice.firstOrNull { it.satuan == satuan }
        // Choosing the base unit, or a unit with no multi-price row, goes back to conversion 1 and
        // the item price. Otherwise konversi and the price come from the matching row, for example
        // a box of 12 at 60000.
        state = if (mp == null || satuan == barang.satuan) state.copy(satuan2 = barang.satuan, konversi = 1.0, inputHarga = barang.harga ?: 0.0)
        else state.copy(satuan2 = satuan, konversi = mp.qty ?: 1.0, inputHarga = mp.harga ?: 0.0)
    }
    fun updateInputQty(text: String) { state = state.copy(inputQty = text.toDoubleLocale()) }
    fun onQtyChange(qty: Double) { state = state.copy(inputQty = qty) }
    fun updateInputHarga(text: String) { state = state.copy(inputHarga = text.toDoubleLocale()) }
    fun onHargaChange(harga: Double) { state = state.copy(inputHarga = harga) }

    fun addItem() {
        // Each guard stops the add: no item, an open selector, or a qty of zero or less.
        val barang = state.selectedBarang ?: return toast("Pilih barang terlebih dahulu", ToastLevel.Warning)
        if (state.showVarianSelector || state.showUnitSelector) return
        if (state.inputQty <= 0) return toast("Qty harus lebih dari 0", ToastLevel.Warning)
        // Lines are stored in the base unit: qty is multiplied by konversi and harga divided by
        // it, while subHarga uses the entered qty and price. Two boxes of 12 at 60000 give qty 24,
        // harga 5000 and subHarga 120000.
        val line = ReturJualModel(
            id = UUID.randomUUID().toString(),
            noTrx = state.returHead.noTrx,
            kodeBarang = barang.kode,
            namaBarang = barang.nama,
            qty = state.inputQty * state.konversi,
            satuan = barang.satuan,
            harga = state.inputHarga / state.konversi,
            subHarga = state.inputQty * state.inputHarga,
            bkp = barang.bkp,
            lokasi = state.selectedLokasi,
            varianId = state.selectedVarianId,
            unitId = state.selectedUnitId,
        )
        // After adding, the entry fields reset and focus returns to the barcode field. The
        // location and the cart stay.
        state = state.copy(cartItems = state.cartItems + line, selectedBarang = null, inputKodeBrg = "", inputQty = 1.0,
            inputHarga = 0.0, listMultiPrice = emptyList(), satuan2 = null, konversi = 1.0, selectedVarianId = null,
            selectedUnitId = null, focusRequesterTarget = ReturJualState.FocusTarget.Barcode)
    }
    fun editItem(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        removeItem(index)
        onKodeInputChange(item.kodeBarang ?: "")
        cekBarcode()
        // The line was removed and looked up again, which resets satuan2 and konversi to the base
        // unit. Its stored base-unit qty and price therefore fit back in directly, and any
        // selector the lookup opened is closed.
        state = state.copy(inputQty = item.qty ?: 1.0, inputHarga = item.harga ?: 0.0, selectedVarianId = item.varianId,
            selectedUnitId = item.unitId, showVarianSelector = false, showUnitSelector = false)
    }
    fun removeItem(index: Int) { state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index }) }
    fun removeItem(produkId: String) { state = state.copy(cartItems = state.cartItems.filter { it.id != produkId }) }
    fun updateReturQty(produkId: String, qty: Double) {
        if (qty <= 0) return removeItem(produkId)
        // Changing qty recomputes subHarga from the stored per-base-unit price, and a qty of zero
        // or less removes the line.
        state = state.copy(cartItems = state.cartItems.map { if (it.id == produkId) it.copy(qty = qty, subHarga = qty * (it.harga ?: 0.0)) else it })
    }

    // ---------------- batch ----------------
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        // Only batches not marked deleted are offered. A line without a code queries with an empty
        // code.
        val rows = runBlocking { batchStocksByBarang(item.kodeBarang ?: "") }.filter { it.isDeleted == 0 }
        state = state.copy(showBatchDialog = true, batchDialogIndex = index, batchDialogNoBatch = item.noBatch ?: "", batchDialogAvailable = rows)
    }
    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val index = state.batchDialogIndex
        // The dialog index goes back to -1 after the choice, and a blank batch number is stored as
        // null.
        state = state.copy(showBatchDialog = false, batchDialogIndex = -1,
            cartItems = state.cartItems.mapIndexed { i, it -> if (i == index) it.copy(noBatch = noBatch.ifBlank { null }) else it })
    }
    fun closeBatchDialog() { state = state.copy(showBatchDialog = false, batchDialogIndex = -1) }

    // ---------------- varian / unit ----------------
    fun dismissVarian() { state = state.copy(showVarianSelector = false, selectedBarang = null) }
    fun onVarianSelected(varian: BarangVarianEntity) { state = state.copy(showVarianSelector = false, selectedVarianId = varian.id, selectedVarianLabel = varian.nilai1 ?: "") }
    fun selectVarian(varian: BarangVarianEntity) = onVarianSelected(varian)
    fun dismissUnit() { state = state.copy(showUnitSelector = false, selectedBarang = null) }
    /**
     * Choosing a unit sets qty back to 1.
     */
    fun onUnitSelected(unit: BarangUnitEntity) { state = state.copy(showUnitSelector = false, selectedUnitId = unit.id, inputQty = 1.0) }
    fun selectUnit(unit: BarangUnitEntity) = onUnitSelected(unit)

    // ---------------- customer ----------------
    fun onCustomerChange(kode: String) {
        // An unknown code leaves the head's customer unchanged and shows an error toast.
        val customer = runBlocking { repositorySwitcher.customerRepository.getCustomerByKode(kode) }
            ?: return toast("Customer $kode tidak ditemukan", ToastLevel.Danger)
        state = state.copy(returHead = state.returHead.copy(customer = customer.kode, namaCustomer = customer.nama))
    }
    fun onCustomerBarcodeScanned(kode: String) = onCustomerChange(kode)
    fun onCustomerInfoExpandedChange(expanded: Boolean) { state = state.copy(isCustomerInfoExpanded = expanded) }
    fun toggleCustomerInfo() = onCustomerInfoExpandedChange(!state.isCustomerInfoExpanded)

    // ---------------- payment ----------------
    fun toggleCardPayment(enabled: Boolean) {
        // Card mode and metodeBayar move together: enabling sets non_tunai, disabling sets tunai.
        state = state.copy(isCardPayment = enabled, metodeBayar = if (enabled) "non_tunai" else "tunai")
    }
    fun onTabSelected(key: String, cash: String = "tunai", card: String = "non_tunai") {
        // isCardPayment is true only when the chosen key equals card, so choosing "bg" turns it
        // off.
        state = state.copy(metodeBayar = key, isCardPayment = key == card)
    }
    fun onBgFieldChanged(noBG: String? = null, bankBG: String? = null, tglBG: String? = null, jatuhTempoBG: String? = null) {
        // A null argument keeps the field's current value, so each single-field handler changes
        // only its own field.
        state = state.copy(noBG = noBG ?: state.noBG, bankBG = bankBG ?: state.bankBG, tglBG = tglBG ?: state.tglBG,
            jatuhTempoBG = jatuhTempoBG ?: state.jatuhTempoBG)
    }
    fun onNoBGChange(v: String) = onBgFieldChanged(noBG = v)
    fun onBankBGChange(v: String) = onBgFieldChanged(bankBG = v)
    fun onTglBGChange(v: String) = onBgFieldChanged(tglBG = v)
    fun onJatuhTempoBGChange(v: String) = onBgFieldChanged(jatuhTempoBG = v)
    fun onBankChange(v: String) = updateBankEdc(v)
    fun updateBankEdc(bank: String) { state = state.copy(returHead = state.returHead.copy(bank = bank)) }

    /** Saves the return: repository write, BG record, cash drawer, stock and batches back in. */
    fun saveTransaction() {
        // isSaving blocks a second save while one is running.
        if (state.isSaving) return
        if (state.cartItems.isEmpty()) return toast("Keranjang retur masih kosong", ToastLevel.Warning)
        val s = state
        val now = DateTimeUtils.getCurrentDateTimeString()
        // Card payments and BG both put the whole total in nonTunai; otherwise all of it goes to
        // tunai.
        val card = s.isCardPayment || s.metodeBayar == "bg"
        val header = s.returHead.copy(
            tanggal = now, userId = sessionManager.userId, total = s.totalBayar,
            tunai = if (card) 0.0 else s.totalBayar, nonTunai = if (card) s.totalBayar else 0.0,
            metodeBayar = s.metodeBayar ?: "tunai", noBG = s.noBG, tglBG = s.tglBG, jatuhTempoBG = s.jatuhTempoBG, bankBG = s.bankBG,
        )
        // Every line is stamped with the header's noTrx before saving.
        val details = s.cartItems.map { it.copy(noTrx = header.noTrx) }
        state = state.copy(isSaving = true, isLoading = true)
        runBlocking {
            // The body reports its outcome through the toast level in state. A Danger level skips
            // everything after it here.
            saveTransactionBody(this@ReturJualViewModel, header, details, now, header.id)
            invoiceSrv.clearCache()
            // State right after the body is captured because newTransaction below replaces the
            // toast message and level.
            val saved = state
            if (saved.toastLevel != ToastLevel.Danger) {
                // A sync failure is kept rather than thrown, so batch sync, upload and the reset
                // still run. The error is shown afterwards.
                val syncError = try { saveTransactionSync(details); null } catch (e: Exception) { e }
                // A batch sync failure on one line is ignored and does not stop the rest.
                details.filter { it.kodeBarang != null }.forEach { try { syncReturJualBatch(it) } catch (_: Exception) { } }
                uploadUnsyncedNow()
                newTransaction()
                // After a successful save, the history list is shown with either the sync error or
                // the body's own message.
                state = if (syncError != null) state.copy(showList = true, toastMessage = "Error: ${syncError.message}", toastLevel = ToastLevel.Danger)
                    else state.copy(showList = true, toastMessage = saved.toastMessage, toastLevel = saved.toastLevel)
                loadHistory()
            }
        }
        // isSaving is cleared whether or not the body reported an error.
        state = state.copy(isSaving = false)
    }

    // ---------------- history ----------------
    fun loadHistory() = runBlocking { onLoadHistory(1) }
    /**
     * The page number is recorded, but the whole filtered history comes back as one page.
     */
    suspend fun onLoadHistory(page: Int) {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // The filter label and the custom start and end are resolved against today. Only the first
        // ten characters of each bound are passed to the query.
        val (from, to) = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), today, state.historyStartDate, state.historyEndDate)
        val q = state.searchTerm.trim().lowercase()
        // Search is case-insensitive on the transaction number or customer name and runs after
        // loading. An empty term keeps every row.
        val items = localReturJualRepository.getHistory(from.take(10), to.take(10)).filter {
            q.isEmpty() || it.noTrx.lowercase().contains(q) || (it.namaCustomer ?: "").lowercase().contains(q)
        }
        // totalSum adds only rows not marked deleted, counting a null total as zero, while deleted
        // rows still appear in the list.
        state = state.copy(currentPage = page, historyResult = snr.keikopos.models.PagedResultModel(items = items, totalPages = 1),
            totalSum = items.filter { it.isDeleted == 0 }.sumOf { it.total ?: 0.0 })
    }
    /**
     * The first call loads the full history with a very wide date range; later calls return the
     * cached list.
     */
    suspend fun getAllHead(): List<ReturJualHeadModel> = invoiceSrv.get { runBlocking { localReturJualRepository.getHistory("0000-01-01", "9999-12-31") } }
    fun onHistorySelected(head: ReturJualHeadModel) = onHistoryExpand(head.noTrx)
    fun showDetail(head: ReturJualHeadModel) {
        val details = runBlocking { localReturJualRepository.getDetails(head.noTrx) } ?: emptyList()
        state = state.copy(showDetailModal = true, selectedDetail = head, listDetailItems = details)
    }
    fun onHistoryExpand(noTrx: String) {
        // Selecting the expanded number again collapses it. Each expand fetches its details again
        // and stores them in the map under that number.
        state = state.copy(expandedNoTrx = if (state.expandedNoTrx == noTrx) null else noTrx)
        if (state.expandedNoTrx != null) getExpandedDetails(noTrx)
    }
    fun getExpandedDetails(noTrx: String) {
        val details = runBlocking { localReturJualRepository.getDetails(noTrx) } ?: emptyList()
        state = state.copy(expandedDetails = state.expandedDetails + (noTrx to details))
    }
    fun setDateFilter(v: String) { state = state.copy(historyDateFilter = v); loadHistory() }
    fun setStartDate(v: String) { state = state.copy(historyStartDate = v); if (state.historyDateFilter == "Custom") loadHistory() }
    fun setEndDate(v: String) { state = state.copy(historyEndDate = v); if (state.historyDateFilter == "Custom") loadHistory() }
    fun setSearchQuery(v: String) { state = state.copy(searchTerm = v); loadHistory() }
    fun onHistoryDateFilterChange(v: String) = setDateFilter(v)
    fun onHistoryStartDateChange(v: String) = setStartDate(v)
    fun onHistoryEndDateChange(v: String) = setEndDate(v)
    fun onSearchChange(v: String) = setSearchQuery(v)

    /**
     * The lines are read before deleting so their stock can be reversed afterwards. The reversal
     * runs only when the delete left a Success toast.
     */
    fun deleteHistory(head: ReturJualHeadModel) = authorized {
        runBlocking {
            val details = try { localReturJualRepository.getDetails(head.noTrx) } catch (_: Exception) { null }
            deleteHistoryBody(head)
            invoiceSrv.clearCache()
            if (state.toastLevel == ToastLevel.Success) deleteHistoryItems(details)
        }
    }
    fun undeleteHistory(head: ReturJualHeadModel) = authorized {
        runBlocking {
            undeleteHistoryBody(this@ReturJualViewModel, head)
            invoiceSrv.clearCache()
            // Undelete puts each line's qty back into stock with direction 1 and re-syncs its
            // batch, but only after a Success toast.
            if (state.toastLevel == ToastLevel.Success) (localReturJualRepository.getDetails(head.noTrx) ?: emptyList()).forEach {
                moveLineStock(it.kodeBarang, it.varianId, it.lokasi, it.qty ?: 0.0, 1)
                if (it.kodeBarang != null) try { syncReturJualBatch(it) } catch (_: Exception) { }
            }
        }
    }

    /** Takes back what a deleted return put in: its stock and batch quantities go out again. */
    suspend fun removeDeletedBatches(details: List<ReturJualModel>?) {
        details?.filter { it.kodeBarang != null }?.forEach { item ->
            moveLineStock(item.kodeBarang, item.varianId, item.lokasi, item.qty ?: 0.0, -1)
            try { syncReturJualBatch(item.copy(qty = -(item.qty ?: 0.0))) } catch (_: Exception) { }
        }
    }

    // ---------------- authorization ----------------
    private fun authorized(action: () -> Unit) {
        // When the current level has the Editing permission, the action runs at once. Otherwise it
        // waits in pendingAuthAction while the authorisation state is checked.
        val level = sessionManager.getCurrentHakAkses()
        if (level != null && hasPermission(level, "Editing")) return action()
        pendingAuthAction = action
        runBlocking { checkAuthorizationState() }
    }
    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(v: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = v)) }
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }
    fun confirmAuth() {
        // Nothing happens until a user is picked.
        val user = state.authState.selectedAuthUser ?: return
        // A wrong password keeps the dialog open with an error, and the action stays pending.
        if (!PasswordHash.matches(user.password, state.authState.authPasswordInput)) {
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
            return
        }
        // The action is read before closeAuth clears it, then run after the dialog closes.
        val action = pendingAuthAction
        closeAuth()
        action?.invoke()
    }
}
