/*
 * Runs the purchase (pembelian) screen on one Compose state object, PembelianState, which every
 * handler replaces with a modified copy. Input handlers fill three things: the line being entered,
 * the cart lines and the purchase head (beliHead). saveTransaction validates, folds any supplier
 * deposit into the non-cash payment and hands the view model to savePembelianToDb. On success it
 * clears the cart and starts a new transaction. History loads and soft deletes run on
 * viewModelScope and reload the list afterwards. Editing, deleting and restoring saved purchases
 * go through checkAuthorization, which either runs the action at once or parks it until
 * confirmAuth accepts a supervisor's password.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.PasswordHash
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/** View model of the purchase screen; the jobs live in the PembelianAction*.kt extension files. */
class PembelianViewModel(
    private val rs: RepositorySwitcher,
    val sessionManager: SessionManager
) : ViewModel() {
    /**
     * Each handler assigns a new copy, and because this is Compose state the screen recomposes on
     * the assignment. A handler that changes several fields in steps must read state again after
     * each step rather than keep an older copy.
     */
    var state by mutableStateOf(PembelianState())

    /**
     * Exposed so the extension functions can launch work that is cancelled together with the view
     * model.
     */
    val scope: CoroutineScope get() = viewModelScope
    val barangRepository get() = rs.barangRepository
    /**
     * The action waiting for a supervisor's password. checkAuthorization sets it, closeAuth and a
     * successful confirmAuth clear it, and a newer request overwrites an older one.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    init {
        // The OCR service is a setting pointed at this machine (the stand-in in stubs/ by default).
        val settings = AppSettingService()
        // The OCR address comes from the first source that gives one: the non-blank ocr_url
        // setting, then a JVM system property, then an environment variable, then a fixed local
        // default. A missing API key setting becomes an empty string.
        state = state.copy(
            selectedLokasi = sessionManager.lokasi,
            ocrBaseUrl = settings.getItem("ocr_url")?.takeIf { it.isNotBlank() } ?: System.getProperty("keikopos.ocrUrl") ?: System.getenv("KEIKOPOS_OCR_URL")
                ?: "http://127.0.0.1:8768/v1/chat/completions",
            ocrApiKey = settings.getItem("ocr_api_key") ?: "",
        )
        // Runs synchronously right after the settings copy, before the master lists below have
        // loaded.
        newTransaction()
        // Location and expedition lists load in the background. On failure the error is only
        // printed, and both lists keep the values PembelianState starts with.
        scope.launch {
            try {
                state = state.copy(
                    listLokasi = rs.lokasiRepository.getLokasiList(),
                    listExpedisi = DatabaseHelper.database.expedisiDao().selectAllList()
                )
            } catch (e: Exception) {
                println("[Pembelian] Error load master: ${e.message}")
            }
        }
    }

    // ── Focus / view ──────────────────────────────────────────────────────────
    fun updateFocusTarget(target: PembelianState.FocusTarget?) { state = state.copy(focusRequesterTarget = target) }
    fun requestFocusToInput(target: PembelianState.FocusTarget) = updateFocusTarget(target)
    /**
     * A null target means no field is asked for focus.
     */
    fun resetFocus() = updateFocusTarget(null)
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun showToast(message: String, level: ToastLevel = ToastLevel.Info) { state = state.copy(toastMessage = message, toastLevel = level) }
    fun clearTemplateExportedPath() { state = state.copy(templateExportedPath = null) }
    fun consumeBarcodeAfterSave() { state = state.copy(showBarcodeAfterSave = false) }

    /**
     * The history is reloaded each time the list is shown; hiding it loads nothing.
     */
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        if (state.showList) loadHistory()
    }

    /**
     * Clears only the line being entered; the cart and the head stay. konversi 1.0 puts the price
     * back on the base unit, and editItemIndex -1 means no cart line is being edited.
     */
    fun resetInput() {
        state = state.copy(
            selectedBarang = null, inputKodeBrg = "", inputQty = 1.0, inputHPP = 0.0, inputDiscount = 0.0,
            konversi = 1.0, satuan2 = null, listMultiPrice = emptyList(), initialHPP = 0.0,
            selectedVarianId = null, selectedVarianLabel = "", varianOptions = emptyList(),
            newHargaJual = 0.0, newHargaCustomerMap = emptyMap(), editItemIndex = -1
        )
    }

    fun cancelCartItemEdit() {
        state = state.copy(isEditItemVisible = false)
        resetInput()
    }

    fun showCancelConfirm() { state = state.copy(showCancelModal = true) }
    fun dismissCancelConfirm() { state = state.copy(showCancelModal = false) }
    /**
     * Empties the cart and drops every pending selling-price update, so none of them is written
     * later. The head (supplier, payment) is left as it is.
     */
    fun confirmCancel() {
        state = state.copy(showCancelModal = false, cartItems = emptyList(), cartUnits = emptyMap(), expandedCartIndex = -1,
            pendingBarangUpdates = emptyList(), pendingBarangMultiPriceUpdates = emptyList(), pendingBarangHargaCustomerUpdates = emptyList())
        resetInput()
    }

    /**
     * Lines are matched by id. Every line with that id is replaced, and nothing changes when none
     * matches.
     */
    internal fun updateCartItem(item: BeliDetailModel) {
        state = state.copy(cartItems = state.cartItems.map { if (it.id == item.id) item else it })
    }

    // ── Item entry ────────────────────────────────────────────────────────────
    fun onKodeInputChange(value: String) { state = state.copy(inputKodeBrg = value) }
    fun onLokasiChange(value: String) { state = state.copy(selectedLokasi = value) }
    /**
     * A scanned code goes through the same lookup as a typed one.
     */
    fun onBarcodeScanned(code: String) {
        onKodeInputChange(code)
        checkBarang()
    }

    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarangModal = false, showAddBarangModal = false)
        checkBarang(barang.kode)
    }

    /**
     * The OCR index is not read here; both entries behave exactly like onBarangSelected.
     */
    fun selectFoundBarang(barang: v_BarangModel, ocrFindIndex: Int) = onBarangSelected(barang)
    fun onBarangAdded(barang: v_BarangModel, ocrFindIndex: Int) = onBarangSelected(barang)
    fun addSelectedBarang(items: Map<String, Pair<v_BarangModel, Double>>) {
        state = state.copy(showFindBarangModal = false)
        addMultipleBarangs(items)
    }

    /**
     * The previous debt comes from the supplier's saldo (0 when null). Advances already picked are
     * cleared because they belong to the supplier chosen before.
     */
    fun selectSupplier(supplier: SupplierModel) {
        onSupplierSelected(supplier)
        state = state.copy(previousHutangSupplier = supplier.saldo ?: 0.0, selectedUangMukaIds = emptySet())
        onSupplierChange(supplier.kode)
    }

    /**
     * Text that is not a number sets the HPP to 0.
     */
    fun onHPPChange(value: String) { state = state.copy(inputHPP = value.toDoubleOrNull() ?: 0.0) }
    fun onItemDiscountChange(value: Double) { state = state.copy(inputDiscount = value) }

    /** A purchase unit of the item: its conversion to the base unit scales the HPP entered. */
    fun onSatuanChange(satuan: String) {
        // The HPP is carried from the old unit to the new one through the base unit. Example: HPP
        // 10,000 per base unit (konversi 1) switched to a unit with qty 12 gives 10,000 / 1 * 12 =
        // 120,000, and switching back gives 120,000 / 12 * 1 = 10,000. A unit missing from the
        // multi-price list counts as konversi 1.
        val konversi = state.listMultiPrice.firstOrNull { it.satuan == satuan }?.qty ?: 1.0
        state = state.copy(satuan2 = satuan, konversi = konversi, inputHPP = state.inputHPP / state.konversi * konversi)
        updateFocusTarget(PembelianState.FocusTarget.Qty)
    }

    fun onHargaBeliChange(value: Double) { state = state.copy(inputHPP = value) }
    fun updateHargaHPPDetail(value: Long) { state = state.copy(inputHPP = value.toDouble()) }
    fun onConfirmCalculatorMultiProdukDetail() { updateFocusTarget(PembelianState.FocusTarget.Qty) }
    fun onPPNChange(value: Double) { state = state.copy(ppnRate = value) }

    // ── Selling price update (held until save) ───────────────────────────────
    fun onHargaJualChange(value: String) { state = state.copy(newHargaJual = value.toDoubleOrNull() ?: 0.0) }
    /**
     * The entry with the same satuan is swapped in; a satuan not yet listed is not added.
     */
    fun updateMultiPrice(price: BarangMultiPriceModel) {
        state = state.copy(listMultiPrice = state.listMultiPrice.map { if (it.satuan == price.satuan) price else it })
    }

    fun savePriceUpdate() {
        val barang = state.selectedBarang ?: return
        // Read before the copy below clears isEditingPriceUpdate, so the block still learns
        // whether this was an edit.
        val wasEditing = state.isEditingPriceUpdate
        state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
        scope.launch {
            // The new prices are read from state when the coroutine starts, after the modal has
            // closed.
            executeUpdateBarangBlock(this@PembelianViewModel, barang, state.newHargaJual, state.listMultiPrice, state.newHargaCustomerMap, wasEditing)
        }
    }

    // ── Line edit ─────────────────────────────────────────────────────────────
    fun onEditQtyChange(value: String) { state = state.copy(editQtyInput = value) }
    fun onEditHPPChange(value: String) { state = state.copy(editHPPInput = value) }
    fun onEditDiscountChange(value: String) { state = state.copy(editDiscountInput = value) }
    fun onEditSatuanChange(value: String) { state = state.copy(editSatuanInput = value) }
    fun onEditLokasiChange(value: String) { state = state.copy(editLokasiInput = value) }
    fun closeEditItem() { state = state.copy(isEditItemVisible = false, editItemIndex = -1) }

    /**
     * Works on the line chosen when the batch dialog was opened.
     */
    fun saveBatch(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // A stale or -1 index leaves both the cart and the dialog unchanged.
        if (idx !in state.cartItems.indices) return
        state = state.copy(
            cartItems = state.cartItems.toMutableList().also {
                // Blank text is stored as null rather than as an empty batch number or date.
                it[idx] = it[idx].copy(noBatch = noBatch.ifBlank { null }, tglExpired = tglExpired.ifBlank { null })
            },
            showBatchDialog = false
        )
    }

    // ── Payment ───────────────────────────────────────────────────────────────
    fun onDiscountChange(value: String) { onDiscAkhirChange(value.toDoubleOrNull() ?: 0.0) }
    fun onDiscAkhirChange(value: Double) { state = state.copy(beliHead = state.beliHead.copy(discAkhir = value)) }
    fun onTunaiChange(value: Double) { state = state.copy(beliHead = state.beliHead.copy(tunai = value)) }
    /**
     * Every non-digit character is dropped, so "1.500.000" becomes 1,500,000 and "12,5" becomes
     * 125. Empty text gives 0.
     */
    fun onBayarChange(value: String) = onTunaiChange(value.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
    fun onNonTunaiChange(value: String) {
        state = state.copy(beliHead = state.beliHead.copy(nonTunai = value.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0))
    }

    /** Lunas pays the whole total with the chosen method; Hutang leaves it all owed. */
    fun onStatusChange(lunas: Boolean) {
        // Paid in full puts the whole total on one side: non-cash when selectedJenisBayar equals
        // the method string compared below, cash otherwise. Unpaid sets both sides to 0.
        val total = if (lunas) state.getTotalBayar() else 0.0
        state = state.copy(
            beliHead = if (state.selectedJenisBayar == "DANA") state.beliHead.copy(tunai = 0.0, nonTunai = total)
            else state.beliHead.copy(tunai = total, nonTunai = 0.0)
        )
        // Marking it paid also selects TUNAI, which gives 0 days and so removes the due date.
        if (lunas) onJatuhTempoOptionChange("TUNAI")
    }

    fun onJenisBayarChange(value: String) {
        // The amount already entered moves whole to one side. Example: tunai 50,000 and nonTunai
        // 20,000, switched to the non-cash method, give tunai 0 and nonTunai 70,000.
        val paid = (state.beliHead.tunai ?: 0.0) + (state.beliHead.nonTunai ?: 0.0)
        state = state.copy(
            metodeBayar = value,
            beliHead = if (value == "DANA") state.beliHead.copy(tunai = 0.0, nonTunai = paid)
            else state.beliHead.copy(tunai = paid, nonTunai = 0.0)
        )
    }

    fun onJatuhTempoOptionChange(option: String) {
        val today = LocalDate.now()
        // Month options count real calendar days from today. LocalDate.plusMonths clamps to the
        // month's last day, so one month from 31 January is 28 or 29 days. Any option not listed
        // gives 0 days.
        val days = when (option) {
            "1_HARI" -> 1L; "2_HARI" -> 2L; "3_HARI" -> 3L
            "1_BULAN" -> today.plusMonths(1).toEpochDay() - today.toEpochDay()
            "2_BULAN" -> today.plusMonths(2).toEpochDay() - today.toEpochDay()
            "3_BULAN" -> today.plusMonths(3).toEpochDay() - today.toEpochDay()
            else -> 0L
        }
        // With 0 days jTempo is cleared, so the purchase carries no due date.
        state = state.copy(
            jatuhTempoOption = option,
            inputJatuhTempoDays = days.toInt(),
            beliHead = state.beliHead.copy(jTempo = if (days > 0) today.plusDays(days).toString() else null)
        )
    }

    /** Sets a custom due date (the desktop has no separate date picker: the default date is taken). */
    fun openJatuhTempoPicker(tanggal: LocalDate, minDate: LocalDate) {
        // The day count is measured from today and is negative for a past date; the date itself is
        // stored as ISO text.
        state = state.copy(
            jatuhTempoOption = "CUSTOM",
            inputJatuhTempoDays = (tanggal.toEpochDay() - LocalDate.now().toEpochDay()).toInt(),
            beliHead = state.beliHead.copy(jTempo = tanggal.toString())
        )
    }

    fun onCatatanChange(value: String) { state = state.copy(catatanHutang = value) }

    /** Adds [amount] of the supplier's advances (uang muka) to the non-cash payment; the save takes it off the advances picked. */
    fun onDepositeChange(amount: Double) {
        // A negative amount takes a deposit back off, which saveTransaction relies on when a save
        // fails.
        state = state.copy(beliHead = state.beliHead.copy(nonTunai = (state.beliHead.nonTunai ?: 0.0) + amount))
    }

    fun onExpedisiChange(id: String?) { state = state.copy(selectedExpedisiId = id) }
    fun onExpedisiBaruChange(nama: String) { state = state.copy(inputNamaExpedisiBaru = nama) }
    fun onBiayaPerolehanChange(value: Double) { state = state.copy(inputBiayaPerolehan = value) }

    /** A supplier advance picked (or unpicked); on save it pays part of this purchase as non-cash. */
    fun toggleUangMuka(id: String) {
        val ids = state.selectedUangMukaIds
        // Picking the same id a second time unpicks it.
        state = state.copy(selectedUangMukaIds = if (id in ids) ids - id else ids + id)
    }

    fun prepareValidate(): Boolean {
        // The first failing check decides the message, so an empty cart is reported before a
        // missing supplier.
        val msg = when {
            state.cartItems.isEmpty() -> "Keranjang masih kosong"
            state.beliHead.kodeSupplier.isNullOrBlank() -> "Pilih supplier terlebih dahulu"
            state.cartItems.any { (it.qty ?: 0.0) <= 0.0 } -> "Qty barang harus lebih dari 0"
            state.cartItems.any { it.kodeBarang in state.ocrUnmatchedKodes } -> "Ada barang faktur yang belum dicocokkan"
            // A remaining balance above half a cent counts as credit, and supplier code "000" is
            // refused for it. Example: getSisa 0.004 passes, while 0.01 with "000" is refused.
            state.getSisa() > 0.005 && state.beliHead.kodeSupplier == "000" -> "Pembelian hutang harus memilih supplier"
            else -> null
        }
        // The message shows as a warning toast and the caller receives false.
        if (msg != null) showToast(msg, ToastLevel.Warning)
        return msg == null
    }

    fun saveTransaction() {
        // Checked before the deposit is added, so a second press during a save cannot add it
        // twice.
        if (state.isSaving) return
        if (!prepareValidate()) return
        // The deposit counts only when it is switched on and above 0.
        val deposit = if (state.isDepositoActive && state.totalDiposite > 0) state.totalDiposite else 0.0
        if (deposit > 0) onDepositeChange(deposit)
        // On failure the same deposit is subtracted again, so a retry starts from the amounts the
        // user entered.
        savePembelian { ok, _, _ -> if (!ok && deposit > 0) onDepositeChange(-deposit) }
    }

    /** Saves the purchase; [onResult] gets (success, noTrx, message). */
    fun savePembelian(onResult: (Boolean, String?, String?) -> Unit) {
        if (state.isSaving) return
        // Set before the coroutine starts, so a second call returns at once.
        state = state.copy(isSaving = true)
        scope.launch {
            // Read before saving, so the toast and onResult name this purchase even after
            // newTransaction has run.
            val noTrx = state.beliHead.noTrx
            try {
                val saved = savePembelianToDb(this@PembelianViewModel)
                // A non-empty result opens the barcode prompt for the saved lines.
                state = state.copy(
                    isSaving = false, lastSavedItems = saved, showBarcodeAfterSave = saved.isNotEmpty(),
                    cartItems = emptyList(), cartUnits = emptyMap(), expandedCartIndex = -1,
                    pendingBarangUpdates = emptyList(), pendingBarangMultiPriceUpdates = emptyList(),
                    pendingBarangHargaCustomerUpdates = emptyList(), selectedUangMukaIds = emptySet(),
                    toastMessage = "Pembelian $noTrx tersimpan", toastLevel = ToastLevel.Success
                )
                resetInput()
                newTransaction()
                onResult(true, noTrx, null)
            } catch (e: Exception) {
                // On failure the cart and head stay as they were, so the user can retry.
                state = state.copy(isSaving = false, toastMessage = "Gagal simpan: ${e.message}", toastLevel = ToastLevel.Error)
                onResult(false, noTrx, e.message)
            }
        }
    }

    // ── History ───────────────────────────────────────────────────────────────
    fun loadHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                // Today in the machine's default time zone feeds the date filter.
                val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                val range = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), today, state.historyStartDate, state.historyEndDate)
                val heads = loadBeliHeads(range.from.take(10), range.to.take(10), state.searchTerm)
                // All rows come back as a single page. The three totals skip rows whose isDeleted
                // is not 0.
                state = state.copy(
                    isLoading = false,
                    historyResult = snr.keikopos.models.PagedResultModel(items = heads, totalPages = 1),
                    totalSum = heads.filter { it.isDeleted == 0 }.sumOf { it.total ?: 0.0 },
                    bayarSum = heads.filter { it.isDeleted == 0 }.sumOf { (it.tunai ?: 0.0) + (it.nonTunai ?: 0.0) },
                    sisaSum = heads.filter { it.isDeleted == 0 }.sumOf { it.sisa ?: 0.0 }
                )
            } catch (e: Exception) {
                // isLoading is cleared on failure as well.
                state = state.copy(isLoading = false, toastMessage = "Gagal memuat histori: ${e.message}", toastLevel = ToastLevel.Error)
            }
        }
    }

    fun onDateFilterChange(value: String) { state = state.copy(historyDateFilter = value); loadHistory() }
    /**
     * A typed start or end date reloads only under the Custom filter; the other filters compute
     * their own range.
     */
    fun onStartDateChange(value: String) { state = state.copy(historyStartDate = value); if (state.historyDateFilter == "Custom") loadHistory() }
    fun onEndDateChange(value: String) { state = state.copy(historyEndDate = value); if (state.historyDateFilter == "Custom") loadHistory() }
    /**
     * Changing the search text does not reload; it applies at the next loadHistory.
     */
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }

    /** Loads the lines of an opened history row, under the row's key (its id, else its number). */
    fun openDetail(head: BeliHeadModel) {
        scope.launch {
            // Opening the same row again replaces its entry.
            state = state.copy(historyDetails = state.historyDetails + (head.id.ifBlank { head.noTrx } to loadBeliDetails(head.noTrx)))
        }
    }

    /** Loads a saved purchase back into the form; saving it again replaces the old one. */
    fun editHistory(head: BeliHeadModel) = checkAuthorization {
        // Runs only once authorization has passed.
        scope.launch {
            val lines = loadBeliDetails(head.noTrx)
            // The saved head and lines replace the whole cart, and the location follows the first
            // line. A saved due date is shown as a custom one.
            state = state.copy(
                showList = false, beliHead = head, cartItems = lines, cartUnits = emptyMap(), expandedCartIndex = -1,
                selectedLokasi = lines.firstOrNull()?.lokasiId ?: state.selectedLokasi,
                jatuhTempoOption = if (head.jTempo.isNullOrBlank()) "TUNAI" else "CUSTOM"
            )
        }
    }

    /**
     * Deleting and restoring both need the Editing permission.
     */
    fun deleteHistory(head: BeliHeadModel) = checkAuthorization { setHistoryDeleted(head, true) }
    fun undeleteHistory(head: BeliHeadModel) = checkAuthorization { setHistoryDeleted(head, false) }

    private fun setHistoryDeleted(head: BeliHeadModel, deleted: Boolean) {
        // isLoading is cleared again by the loadHistory call at the end.
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                setBeliDeleted(head.noTrx, deleted)
                showToast(if (deleted) "Pembelian ${head.noTrx} dihapus" else "Pembelian ${head.noTrx} dipulihkan", ToastLevel.Success)
            } catch (e: Exception) {
                showToast("Gagal: ${e.message}", ToastLevel.Error)
            }
            // Reloads whether the change succeeded or failed.
            loadHistory()
        }
    }

    // ── Supervisor check (as in the debt-payment screen) ─────────────────────
    fun checkAuthorization(action: () -> Unit) {
        // A user whose own access level has Editing runs the action at once, synchronously.
        if (sessionManager.getCurrentHakAkses()?.hasPermission("Editing") == true) {
            action()
            return
        }
        // Stored before the coroutine starts, so confirmAuth finds it once the dialog opens.
        pendingAuthAction = action
        scope.launch {
            // Only users whose level grants Editing are offered, and the first is preselected.
            // With none, selectedAuthUser is null and confirmAuth does nothing.
            val levels = rs.hakAksesRepository.getAllHakAkses().filter { it.toEntity().hasPermission("Editing") }.map { it.level }
            val users = rs.userRepository.getAllUsers().filter { (it.level ?: "") in levels }
            state = state.copy(authState = state.authState.copy(
                showAuthDialog = true, availableAuthUsers = users.map { it.toEntity() }, selectedAuthUser = users.firstOrNull()?.toEntity(),
                authPasswordInput = "", authError = null
            ))
        }
    }

    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(value: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = value)) }
    /**
     * Closing the dialog throws away the waiting action.
     */
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }
    fun confirmAuth() {
        val user = state.authState.selectedAuthUser ?: return
        // PasswordHash compares the stored password with the typed one.
        if (PasswordHash.matches(user.password, state.authState.authPasswordInput)) {
            // The action is taken and the slot cleared before it runs, so an action that asks for
            // authorization again can park a new one.
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            // The dialog stays open and the waiting action is kept.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }
}
