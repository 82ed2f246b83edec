/*
 * Drives the stock opname screen. One Compose state object holds the transaction being entered,
 * the history page, the lookup options and the dialog flags, and every handler swaps in a copy of
 * it. searchBarang turns a typed code into an item, and sometimes a variant, unit or batch, whose
 * stock becomes stokSistem. The count typed in through onSekarangChange is mirrored into sekarang,
 * and saveTransaction writes the record, applies the stock, then resets the form and reloads the
 * history. Deleting or restoring history first passes an Editing-permission check or a password
 * dialog, and the top-level helpers set a plain item's stock row and page the stored opname rows.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.toModel
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.PasswordHash
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Stock opname: one counted item per transaction. The count (sekarang) becomes the absolute stock
 * of the item, variant or unit through saveStockOpnameTransaction.
 */
class StockOpnameViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    /**
     * These are getters, so each access returns whatever the switcher hands out at that moment
     * rather than one repository captured at construction.
     */
    val stockOpnameRepository get() = repositorySwitcher.stockOpnameRepository
    val localStockOpnameRepository get() = repositorySwitcher.localStockOpnameRepository
    val userRepository get() = repositorySwitcher.userRepository
    val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    private val barangRepository get() = repositorySwitcher.barangRepository

    /**
     * Coroutines start on the main dispatcher, so their state updates run on one thread. The
     * SupervisorJob keeps one failed launch from cancelling the others, and clear() cancels them
     * all.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the action waiting for authorization while the password dialog is open.
     * requireAuthorization sets it, confirmAuth runs it and closeAuth drops it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * Handlers assign a new copy instead of mutating, which is what Compose observes. A copy taken
     * after a suspension point reads the state as it is then, so concurrent launches keep each
     * other's fields.
     */
    var state by mutableStateOf(StockOpnameState())

    init {
        // The location list loads while newTransaction and loadHistory start right away. All three
        // run on the same scope and each merges its result into the current state.
        scope.launch {
            val lokasi = try { repositorySwitcher.lokasiRepository.getLokasiList() } catch (_: Exception) { emptyList() }
            // The selected location defaults to the session's, and a failed lookup leaves the list
            // empty instead of failing construction.
            state = state.copy(listLokasi = lokasi, selectedLokasi = sessionManager.getLokasi())
        }
        newTransaction()
        loadHistory()
    }

    fun newTransaction() {
        scope.launch {
            // Each call takes a fresh id and transaction number. It clears the item, variant, unit
            // and batch picks and sends focus back to the code field, while the location, history
            // filters and toast are left as they are.
            val noTrx = IdGenerator.generateTrxNo(TransactionType.STOCK_OPNAME)
            state = state.copy(
                opname = StockOpnameModel(UUID.randomUUID().toString(), noTrx),
                kodeBarang = "", selectedVarianId = null, selectedVarianLabel = "", selectedUnitId = null,
                selectedUnitLabel = "", inputNoBatch = "", selectedBatch = null, availableBatches = emptyList(),
                isSaving = false, focusTarget = StockOpnameState.FocusTarget.KODE_BARANG
            )
        }
    }

    fun onKodeBarangChange(value: String) { state = state.copy(kodeBarang = value) }
    fun onLokasiChange(value: String) { state = state.copy(selectedLokasi = value) }
    fun onKeteranganChange(value: String) { state = state.copy(opname = state.opname.copy(keterangan = value)) }
    fun onNoBatchChange(value: String) { state = state.copy(inputNoBatch = value) }

    /**
     * The parsed count is stored as stokFisik, and hitung then copies it into sekarang, so both
     * stay equal while typing.
     */
    fun onSekarangChange(value: String) {
        state = state.copy(opname = state.opname.copy(stokFisik = value.toDoubleLocale()))
        hitung()
    }

    /** Takes the counted stock as the new stock (sekarang); the difference is stokFisik - stokSistem. */
    fun hitung() {
        state = state.copy(opname = state.opname.copy(sekarang = state.opname.stokFisik))
    }

    /** Looks the typed code up (variant barcode, unit barcode, batch number, item code) at the chosen location. */
    fun searchBarang() {
        // Blank input stops before any database work. The location is fixed here, before the
        // coroutine starts.
        val kode = state.kodeBarang.trim()
        if (kode.isBlank()) { notify("Kode barang belum diisi", ToastLevel.Warning); return }
        val lokasi = state.selectedLokasi ?: sessionManager.getLokasi()
        scope.launch {
            try {
                val db = DatabaseHelper.database
                // Lookups stop at the first hit: a variant barcode, else a unit barcode, else a
                // batch number. resolved falls back to the typed text as an item code. For
                // example, a unit barcode yields the unit's kodeBarang, and the item is then
                // fetched under that code.
                val varian = db.barangVarianDao().selectByBarcode(kode)
                val unit = if (varian == null) db.barangUnitDao().selectByBarcode(kode) else null
                val batch = if (varian == null && unit == null) db.batchStockDao().selectByNoBatch(kode) else null
                val resolved = varian?.kodeBarang ?: unit?.kodeBarang ?: batch?.kodeBarang ?: kode
                val barang = barangRepository.getVBarangByKodeAndLokasi(resolved, lokasi)
                // Only a toast is shown; the form keeps its previous item.
                if (barang == null) { notify("Barang tidak ditemukan", ToastLevel.Warning); return@launch }
                val variants = db.barangVarianDao().selectByBarang(barang.kode)
                // Units are offered only for items that have no variants.
                val units = if (variants.isEmpty()) db.barangUnitDao().selectByBarangAndLokasi(barang.kode, lokasi) else emptyList()
                // stokFisik, varianId and unitId are cleared so nothing carries over from the
                // previous item. A selector opens only when there are options and the scanned code
                // has not already picked one of them.
                state = state.copy(
                    kodeBarang = barang.kode,
                    opname = state.opname.copy(kodeBarang = barang.kode, namaBarang = barang.nama, satuan = barang.satuan,
                        lokasi = lokasi, stokSistem = barang.stok ?: 0.0, stokFisik = null, varianId = null, unitId = null),
                    varianOptions = variants, showVarianSelector = variants.isNotEmpty() && varian == null,
                    unitOptions = units, showUnitSelector = units.isNotEmpty() && unit == null,
                    selectedBatch = batch, inputNoBatch = batch?.noBatch ?: "",
                    focusTarget = StockOpnameState.FocusTarget.SEKARANG
                )
                // When the scan hit a variant or unit, selecting it replaces stokSistem with that
                // variant's or unit's own stock.
                varian?.let { selectVarian(it) }
                unit?.let { selectUnit(it) }
                loadBatchesForBarang(barang.kode)
                // stokFisik was just cleared, so this sets sekarang to null until a count is
                // typed.
                hitung()
            } catch (e: Exception) {
                notify("Gagal cari barang: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun selectVarian(varian: BarangVarianEntity) {
        // For example, nilai1 "Merah" with nilai2 "XL" gives "Merah / XL", and a missing nilai2
        // leaves just "Merah".
        val label = (varian.nilai1 ?: "") + (varian.nilai2?.let { " / $it" } ?: "")
        state = state.copy(selectedVarianId = varian.id, selectedVarianLabel = label, showVarianSelector = false,
            opname = state.opname.copy(varianId = varian.id, stokSistem = varian.stok ?: 0.0),
            focusTarget = StockOpnameState.FocusTarget.SEKARANG)
        hitung()
    }

    fun selectUnit(unit: BarangUnitEntity) {
        // The label falls back from the unit's name to its barcode, then to empty.
        state = state.copy(selectedUnitId = unit.id, selectedUnitLabel = unit.nama ?: unit.barcode ?: "", showUnitSelector = false,
            opname = state.opname.copy(unitId = unit.id, stokSistem = unit.stok ?: 0.0),
            focusTarget = StockOpnameState.FocusTarget.SEKARANG)
        hitung()
    }

    fun dismissVarian() { state = state.copy(showVarianSelector = false) }
    fun dismissUnit() { state = state.copy(showUnitSelector = false) }

    suspend fun loadBatchesForBarang(kode: String) {
        // A failed fetch yields an empty batch list instead of failing the search that calls this.
        val batches = try { fetchBatchesForBarang(kode) } catch (_: Exception) { emptyList() }
        state = state.copy(availableBatches = batches)
    }

    fun openBatchDialog() { state = state.copy(showBatchDialog = true) }
    fun closeBatchDialog() { state = state.copy(showBatchDialog = false) }
    fun selectBatch(batch: BatchStockEntity) {
        // Picking a batch makes its stock the system figure and records its number on the
        // transaction.
        state = state.copy(selectedBatch = batch, inputNoBatch = batch.noBatch ?: "", showBatchDialog = false,
            opname = state.opname.copy(noBatch = batch.noBatch, stokSistem = batch.stok ?: 0.0))
        hitung()
    }

    fun openAddBatch() { state = state.copy(showAddBatchDialog = true, addBatchNoBatch = "", addBatchTglExpired = "") }
    fun closeAddBatch() { state = state.copy(showAddBatchDialog = false) }
    fun onAddBatchNoChange(value: String) { state = state.copy(addBatchNoBatch = value) }
    fun onAddBatchTglChange(value: String) { state = state.copy(addBatchTglExpired = value) }
    fun addBatch() {
        // The same message is also shown when no item has been found yet.
        val noBatch = state.addBatchNoBatch.trim()
        val kode = state.opname.kodeBarang ?: ""
        if (noBatch.isBlank() || kode.isBlank()) { notify("No batch belum diisi", ToastLevel.Warning); return }
        // A new batch starts at zero stock at the transaction's location, and a blank expiry is
        // stored as null.
        val batch = BatchStockEntity(
            id = UUID.randomUUID().toString(), kodeBarang = kode, noBatch = noBatch,
            tglExpired = state.addBatchTglExpired.ifBlank { null }, lokasi = state.opname.lokasi ?: "", stok = 0.0
        )
        scope.launch { confirmAddBatch(batch, noBatch) }
    }

    fun saveTransaction() {
        val trx = state.opname
        // Validation runs before isSaving is set, so a refused save leaves the form editable.
        if (trx.kodeBarang.isNullOrBlank()) { notify("Pilih barang terlebih dahulu", ToastLevel.Warning); return }
        if (trx.stokFisik == null) { notify("Stok fisik belum diisi", ToastLevel.Warning); return }
        // Makes sure sekarang matches the latest count before the copy below.
        hitung()
        // The batch number comes from the input field rather than the chosen batch, so a typed
        // number is kept; blank becomes null.
        val finalTrx = state.opname.copy(
            tanggal = DateTimeUtils.currentDateTimeString,
            noBatch = state.inputNoBatch.ifBlank { null },
            userId = sessionManager.getUserId()
        )
        // Set before launching. It returns to false here only on failure; after success
        // newTransaction clears it.
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                stockOpnameRepository.saveTransaction(finalTrx)
                saveStockOpnameTransaction(finalTrx)
                // The item's own stock row is set directly only when neither a unit nor a variant
                // was chosen.
                if (finalTrx.unitId == null && finalTrx.varianId == null) setItemStock(finalTrx)
                notify("Stock opname ${finalTrx.noTrx} tersimpan", ToastLevel.Success)
                immediateSync()
                // A new transaction number is taken only after a successful save; otherwise the
                // entered transaction stays for another try.
                newTransaction()
                loadHistory()
            } catch (e: Exception) {
                // The entered values stay in the form.
                state = state.copy(isSaving = false)
                notify("Gagal simpan: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    // ===== RIWAYAT =====
    fun loadHistory() {
        // The flag is raised before the coroutine, so the list shows as busy at once.
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                // Today's date in the device's time zone anchors the date filter; the range comes
                // back as strings used by recentOpname.
                val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                val range = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), today, state.historyStartDate, state.historyEndDate)
                // The page size is fixed at 20. A null page falls back to an empty list with a
                // single page.
                val page = recentOpname(state.searchTerm, state.currentPage, 20, range.from, range.to)
                state = state.copy(listHistory = page?.items ?: emptyList(), totalPages = page?.totalPages ?: 1, isLoading = false)
            } catch (e: Exception) {
                state = state.copy(isLoading = false)
                notify("Gagal load riwayat: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Search and filter changes go back to page 1, so a narrower result never points past its last
     * page.
     */
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value, currentPage = 1); loadHistory() }
    fun onDateFilterChange(filter: String) { state = state.copy(historyDateFilter = filter, currentPage = 1); loadHistory() }
    /**
     * A start or end date change triggers a reload only under the Custom filter.
     */
    fun onStartDateChange(date: String) { state = state.copy(historyStartDate = date); if (state.historyDateFilter == "Custom") loadHistory() }
    fun onEndDateChange(date: String) { state = state.copy(historyEndDate = date); if (state.historyDateFilter == "Custom") loadHistory() }
    /**
     * For example, with 3 pages, a request for page 5 becomes 3 and page 0 becomes 1.
     */
    fun onPageChange(page: Int) { state = state.copy(currentPage = page.coerceIn(1, state.totalPages)); loadHistory() }

    fun deleteHistory(item: StockOpnameModel) {
        // The loading flag is set inside the action, so it rises only once authorization has
        // passed.
        requireAuthorization { state = state.copy(isLoading = true); scope.launch { deleteHistoryItem(item) } }
    }

    fun restoreHistory(item: StockOpnameModel) { requireAuthorization { undeleteHistory(item) } }

    // ===== OTORISASI =====
    private fun requireAuthorization(action: () -> Unit) {
        // A user whose access level holds Editing runs the action at once; for anyone else it is
        // parked and the authorization check starts.
        if (sessionManager.getCurrentHakAkses()?.hasPermission("Editing") == true) {
            action()
        } else {
            pendingAuthAction = action
            scope.launch { checkAuthorization() }
        }
    }

    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(value: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = value)) }
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }
    fun confirmAuth() {
        // Without a chosen user the confirm does nothing.
        val user = state.authState.selectedAuthUser ?: return
        // The stored password may be a hash or plain text, and matches handles both.
        if (PasswordHash.matches(user.password, state.authState.authPasswordInput)) {
            // The action is read before closeAuth because closeAuth clears pendingAuthAction.
            val action = pendingAuthAction
            closeAuth()
            action?.invoke()
        } else {
            // The dialog stays open with the error so the password can be retried.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    fun updateFocusTarget(target: StockOpnameState.FocusTarget?) { state = state.copy(focusTarget = target) }
    fun consumeToast() { state = state.copy(toastMessage = null) }
    /**
     * After this, every launch on the scope is cancelled at once.
     */
    fun clear() { scope.cancel() }

    private fun notify(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }
}

/**
 * An item kept without variants or units: its stock row at the opname's location is set to the
 * count; the difference is added to the row's opname column.
 */
internal suspend fun setItemStock(trx: StockOpnameModel) {
    // A missing code or location ends without writing anything.
    val kode = trx.kodeBarang ?: return
    val lokasi = trx.lokasi ?: return
    val dao = DatabaseHelper.database.stockDao()
    // An existing row at the location is reused. Otherwise a new one is keyed by the location
    // followed by the code.
    val row = dao.selectByKode(kode).firstOrNull { it.lokasi == lokasi } ?: StockEntity(lokasi + kode, kode, lokasi)
    val baru = trx.sekarang ?: 0.0
    // stok and stokAkhir become the count, and opname adds up the change. For example, stok 10,
    // opname 2 and count 7 give stok 7 and opname 2 + 7 − 10 = −1.
    dao.upsert(row.copy(stok = baru, stokAkhir = baru, opname = (row.opname ?: 0.0) + baru - row.stok, changedAt = System.currentTimeMillis()))
}

/** One page of opname rows (deleted ones too, so they can be restored), newest first. */
internal suspend fun recentOpname(search: String, page: Int, pageSize: Int, from: String, to: String): PagedResultModel<StockOpnameModel> {
    // Filtering, sorting and paging all happen in memory over every row. Dates are compared as
    // text on their first ten characters, which orders year-month-day strings correctly. The
    // search matches the number, item code or name, ignoring case.
    val rows = DatabaseHelper.database.stockOpnameDao().selectAllList()
        .filter { (it.tanggal ?: "").take(10) in from..to }
        .filter { search.isBlank() || listOf(it.noTrx, it.kodeBarang, it.namaBarang ?: "").any { f -> f.contains(search, true) } }
        .sortedByDescending { it.tanggal }
    // This is ceiling division with a floor of one. For example, 45 rows at 20 per page give 3
    // pages, and page 5 is clamped to 3, dropping 40 rows and returning the last 5. No rows still
    // give 1 page.
    val pages = maxOf(1, (rows.size + pageSize - 1) / pageSize)
    return PagedResultModel(rows.drop((page.coerceIn(1, pages) - 1) * pageSize).take(pageSize).map { it.toModel() }, pages, rows.size)
}
