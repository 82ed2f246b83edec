/*
 * Builds the purchase-return screen around one Compose state object. Every action replaces that
 * object with a copy, so each assignment to state triggers recomposition. newTransaction gives the
 * header a random id and a number built from the time. Picking an item fills the input fields,
 * addItem turns them into a cart line, and saveTransaction freezes the header totals and the lines
 * before handing them to saveTransactionBody in a coroutine. History runs from loadHistory into
 * fetchHistory, which queries the local retur_beli_head table and writes its result back into the
 * view model's state. deductReturBeliStock applies one saved line to the stock row of its
 * location.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/** View model of the purchase return screen; save, delete and undelete bodies live beside it. */
class ReturBeliViewModel(
    private val rs: RepositorySwitcher,
    val sessionManager: SessionManager
) {
    /**
     * These custom getters read rs on every access instead of keeping a reference, so they return
     * whatever repositories rs holds at that moment.
     */
    val returBeliRepository get() = rs.returBeliRepository
    val localReturBeliRepository get() = rs.localReturBeliRepository
    /**
     * Coroutines run on the main dispatcher, so their state writes happen on the main thread. With
     * SupervisorJob, one failing child does not cancel the scope or its other children.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Writers always build the new value from the state current at the moment of writing. A
     * coroutine that resumes after a query therefore keeps any changes made while it waited.
     */
    var state by mutableStateOf(ReturBeliState())

    init {
        // newTransaction runs first so a header exists before the location list arrives. A failed
        // location load is only printed, and listLokasi keeps its previous value.
        newTransaction()
        scope.launch {
            try {
                state = state.copy(listLokasi = rs.lokasiRepository.getLokasiList())
            } catch (e: Exception) {
                println("[ReturBeli] Error load lokasi: ${e.message}")
            }
        }
    }

    fun newTransaction() {
        // The number is "RB" followed by a date part, a dash and a time part that goes down to
        // milliseconds.
        val noTrx = "RB" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMdd-HHmmssSSS"))
        // The cart, payment method and BG fields are cleared, and the location returns to the
        // session's location. The supplier is dropped because the header is rebuilt from scratch.
        state = state.copy(
            returHead = ReturBeliHeadModel(id = UUID.randomUUID().toString(), noTrx = noTrx, userId = sessionManager.userId),
            cartItems = emptyList(), selectedLokasi = sessionManager.lokasi, metodeBayar = null, noBG = null, tglBG = null,
            jatuhTempoBG = null, bankBG = null
        )
        // resetInput also points the focus back at the barcode field.
        resetInput()
    }

    /**
     * This clears only the message; toastLevel keeps its last value, which saveTransaction later
     * reads.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun resetFocus() { state = state.copy(focusRequesterTarget = null) }
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        // The flag is read after the toggle, so history loads only when switching into the list,
        // not when leaving it.
        if (state.showList) loadHistory()
    }

    fun onSupplierSelected(supplier: SupplierModel) {
        state = state.copy(returHead = state.returHead.copy(supplier = supplier.kode, namaSupplier = supplier.nama))
    }

    // ── Items ─────────────────────────────────────────────────────────────────
    fun openFindBarang() { state = state.copy(showFindBarangModal = true) }
    fun closeFindBarang() { state = state.copy(showFindBarangModal = false) }
    fun onLokasiChange(value: String) { state = state.copy(selectedLokasi = value) }
    /**
     * Text that does not parse becomes 0.0, for example "1,5" or "". addItem then rejects that
     * quantity with a warning.
     */
    fun onQtyChange(value: String) { state = state.copy(inputQty = value.toDoubleOrNull() ?: 0.0) }
    /**
     * A price that does not parse also becomes 0.0, but addItem accepts a zero price.
     */
    fun onHargaChange(value: String) { state = state.copy(inputHarga = value.toDoubleOrNull() ?: 0.0) }

    fun resetInput() {
        // Qty goes back to 1.0, not 0, so a picked item can be added without typing a quantity.
        state = state.copy(selectedBarang = null, inputKodeBrg = "", inputQty = 1.0, inputHarga = 0.0, selectedVarianId = null,
            selectedVarianLabel = "", selectedUnitId = null, selectedUnitLabel = "", focusRequesterTarget = ReturBeliState.FocusTarget.Barcode)
    }

    /** An item picked from the search: its last purchase price is the return price. */
    fun onBarangSelected(barang: v_BarangModel) {
        // Both lookups finish before the state is written, so the search modal closes only once
        // variants and units are loaded.
        scope.launch {
            val varian = DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode)
            // Units are limited to the current selectedLokasi and to status "TERSEDIA". Changing
            // the location later does not reload them.
            val units = DatabaseHelper.database.barangUnitDao().selectByBarangAndLokasi(barang.kode, state.selectedLokasi)
                .filter { it.status == "TERSEDIA" }
            // The price falls back from lastHpp to hpp to 0.0; for example, lastHpp null and hpp
            // 12000 gives 12000. The variant picker opens only when the item has variants.
            state = state.copy(
                showFindBarangModal = false, inputKodeBrg = barang.kode, inputHarga = barang.lastHpp ?: barang.hpp ?: 0.0,
                selectedBarang = snr.keikopos.models.BarangModel(kode = barang.kode, nama = barang.nama, satuan = barang.satuan,
                    hpp = barang.hpp, harga = barang.harga, bkp = barang.bkp),
                varianOptions = varian, showVarianSelector = varian.isNotEmpty(), unitOptions = units,
                focusRequesterTarget = ReturBeliState.FocusTarget.Qty
            )
        }
    }

    fun selectVarian(id: String?, label: String) { state = state.copy(selectedVarianId = id, selectedVarianLabel = label, showVarianSelector = false) }
    /**
     * Picking a unit resets qty to 1.0, which discards any quantity typed before.
     */
    fun selectUnit(id: String?, label: String) { state = state.copy(selectedUnitId = id, selectedUnitLabel = label, showUnitSelector = false, inputQty = 1.0) }

    fun addItem() {
        // With no selected item the call does nothing and shows no toast.
        val barang = state.selectedBarang ?: return
        if (state.inputQty <= 0.0) {
            state = state.copy(toastMessage = "Qty retur harus lebih dari 0", toastLevel = ToastLevel.Warning)
            return
        }
        // A variant label is appended in parentheses, for example "Sabun" with "Merah" gives
        // "Sabun (Merah)".
        val nama = if (state.selectedVarianLabel.isNotBlank()) "${barang.nama} (${state.selectedVarianLabel})" else barang.nama
        // noUrut comes from the cart size at the moment of adding, so the third line gets 3.
        // subHarga is qty times price, for example 2 × 15000 = 30000.
        val item = ReturBeliModel(
            id = UUID.randomUUID().toString(), noTrx = state.returHead.noTrx, noUrut = state.cartItems.size + 1,
            kodeBarang = barang.kode, namaBarang = nama, qty = state.inputQty, satuan = barang.satuan, harga = state.inputHarga,
            subHarga = state.inputQty * state.inputHarga, varianId = state.selectedVarianId, unitId = state.selectedUnitId,
            lokasi = state.selectedLokasi, bkp = barang.bkp
        )
        state = state.copy(cartItems = state.cartItems + item)
        resetInput()
    }

    fun removeItem(index: Int) {
        // An index outside the cart is ignored instead of throwing.
        if (index !in state.cartItems.indices) return
        state = state.copy(cartItems = state.cartItems.toMutableList().also { it.removeAt(index) })
    }

    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        // The dialog opens only after loadBatchesByKodeBarang returns. A line without kodeBarang
        // leaves the coroutine before the state is written, so no dialog appears.
        scope.launch {
            state = state.copy(
                showBatchDialog = true, batchDialogIndex = index, batchDialogNoBatch = item.noBatch.orEmpty(),
                batchDialogAvailable = loadBatchesByKodeBarang(item.kodeBarang ?: return@launch)
            )
        }
    }

    /**
     * The value -1 marks that no cart line is being edited.
     */
    fun closeBatchDialog() { state = state.copy(showBatchDialog = false, batchDialogIndex = -1) }
    fun saveBatch(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // The index is checked again because the cart may have changed while the dialog was open.
        // A blank batch is stored as null, which keeps that line out of the batch sync in
        // saveTransactionDetails.
        if (idx in state.cartItems.indices) state = state.copy(
            cartItems = state.cartItems.toMutableList().also { it[idx] = it[idx].copy(noBatch = noBatch.ifBlank { null }) }
        )
        closeBatchDialog()
    }

    // ── Payment & save ────────────────────────────────────────────────────────
    fun onTipePpnChange(value: String) { state = state.copy(inputTipePpn = value) }
    fun onNonTunaiChange(value: String) {
        // Only digits are kept, so "Rp 1.500" becomes 1500 and "1.5" becomes 15. Text with no
        // digits gives 0.0.
        state = state.copy(returHead = state.returHead.copy(nonTunai = value.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0))
    }
    fun onMetodeBayarChange(value: String?) { state = state.copy(metodeBayar = value) }
    fun onBgChange(noBG: String?, bankBG: String?, tglBG: String?, jatuhTempoBG: String?) {
        state = state.copy(noBG = noBG, bankBG = bankBG, tglBG = tglBG, jatuhTempoBG = jatuhTempoBG)
    }

    fun saveTransaction() {
        // The empty-cart check comes before the isLoading check, so this warning shows even while
        // a save is running.
        if (state.cartItems.isEmpty()) {
            state = state.copy(toastMessage = "Keranjang retur masih kosong", toastLevel = ToastLevel.Warning)
            return
        }
        // While a save is running, further calls return here and nothing is saved a second time.
        if (state.isLoading) return
        state = state.copy(isLoading = true)
        // One timestamp serves as the header date and is also passed to saveTransactionBody as
        // now.
        val now = DateTimeUtils.getCurrentDateTimeString()
        // The header is built before the coroutine starts, so later edits on the screen do not
        // reach the saved values. The totals come from the state's totalBayar and tunaiComputed.
        val header = state.returHead.copy(
            tanggal = now, total = state.totalBayar, tunai = state.tunaiComputed, nonTunai = state.nonTunai,
            metodeBayar = state.metodeBayar, noBG = state.noBG, tglBG = state.tglBG, jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG, userId = sessionManager.userId
        )
        // Every line is stamped with the header's number, whatever number it carried before.
        val details = state.cartItems.map { it.copy(noTrx = header.noTrx) }
        scope.launch {
            saveTransactionBody(header, details, now, header.id)
            // The screen resets only when the toast level after saveTransactionBody is not Danger.
            // Otherwise the header and the cart stay on screen for another try.
            if (state.toastLevel != ToastLevel.Danger) newTransaction()
        }
    }

    /** Stock, variant and unit effects of the saved lines, then the batch stock of lines with a batch. */
    suspend fun saveTransactionDetails(details: List<ReturBeliModel>) {
        // SaveTransactionCoroutine runs over all lines first. The batch sync then follows only for
        // lines that have both an item code and a batch number.
        SaveTransactionCoroutine(details)()
        details.filter { it.kodeBarang != null && it.noBatch != null }.forEach { syncReturBeliBatch(it) }
    }

    // ── History ───────────────────────────────────────────────────────────────
    fun loadHistory() {
        // isLoading is set before the query, and fetchHistory clears it on both success and
        // failure.
        state = state.copy(isLoading = true)
        scope.launch { fetchHistory(this@ReturBeliViewModel) }
    }

    /**
     * Only the date preset reloads at once. The start date, end date and search term are stored
     * and wait for the next loadHistory.
     */
    fun onHistoryDateChange(value: String) { state = state.copy(historyDateFilter = value); loadHistory() }
    fun onHistoryStartDateChange(value: String) { state = state.copy(historyStartDate = value) }
    fun onHistoryEndDateChange(value: String) { state = state.copy(historyEndDate = value) }
    fun onHistorySearchChange(value: String) { state = state.copy(searchTerm = value) }

    fun onHistoryExpand(noTrx: String) {
        // Tapping the open entry again collapses it without touching the cached details.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        scope.launch {
            // Details are read on every expand and replace that number's entry in the map. A null
            // result is kept as an empty list.
            val details = localReturBeliRepository.getDetails(noTrx) ?: emptyList()
            state = state.copy(expandedNoTrx = noTrx, expandedDetails = state.expandedDetails + (noTrx to details))
        }
    }

    fun undeleteHistory(item: ReturBeliHeadModel) {
        state = state.copy(isLoading = true)
        scope.launch { ReturBeliUndeleteHistory(this@ReturBeliViewModel, item)() }
    }
}

/** Reads the returns of the chosen period (deleted ones too) into the history list. */
suspend fun fetchHistory(viewModel: ReturBeliViewModel) {
    // The filters come from this snapshot, while the result is written into whatever state is
    // current when the query finishes.
    val st = viewModel.state
    try {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val range = resolveDateRange(mapLabelToDateFilter(st.historyDateFilter), today, st.historyStartDate, st.historyEndDate)
        // Only the first ten characters of each end of the range are passed to periodBounds.
        val (from, to) = periodBounds(range.from.take(10), range.to.take(10))
        // The search term is wrapped in % on both sides, so an empty term matches every row.
        // IFNULL lets rows with no supplier name match as well. Deleted returns are included, and
        // the newest come first.
        val heads = DatabaseHelper.database.query(
            ReturBeliHeadEntity::class,
            "SELECT * FROM retur_beli_head WHERE tanggal BETWEEN ? AND ? AND (noTrx LIKE ? OR IFNULL(namaSupplier, '') LIKE ?) ORDER BY tanggal DESC",
            from, to, "%${st.searchTerm}%", "%${st.searchTerm}%"
        ).map { it.toModel() }
        // All rows go into one page. totalSum counts only rows with isDeleted 0 and treats null
        // totals as 0; for example, totals 100, 50 (deleted) and null give 100.
        viewModel.state = viewModel.state.copy(
            isLoading = false, historyResult = snr.keikopos.models.PagedResultModel(items = heads, totalPages = 1),
            totalSum = heads.filter { it.isDeleted == 0 }.sumOf { it.total ?: 0.0 }
        )
    } catch (e: Exception) {
        // On failure the previous history result stays, and a Danger toast carries the error
        // message.
        viewModel.state = viewModel.state.copy(isLoading = false, toastMessage = "Gagal memuat histori: ${e.message}", toastLevel = ToastLevel.Danger)
    }
}

/** Stock of a returned line that has no variant goes down at its location (variant stock is synced apart). */
internal suspend fun deductReturBeliStock(item: ReturBeliModel) {
    // Lines with no item code change nothing, and neither do variant lines.
    val kode = item.kodeBarang ?: return
    if (item.varianId != null) return
    val dao = DatabaseHelper.database.stockDao()
    // A line with no location is booked at "TK".
    val lokasi = item.lokasi ?: "TK"
    // If the item has no row for that location, a new row is built whose id is the location
    // followed by the code; for example, "TK" and "B001" give "TKB001".
    val row = dao.selectByKode(kode).firstOrNull { it.lokasi == lokasi }
        ?: snr.keikopos.db.entities.StockEntity(id = lokasi + kode, kode = kode, lokasi = lokasi, nama = item.namaBarang, satuan = item.satuan)
    val qty = item.qty ?: 0.0
    // returBeli grows by qty while stok and stokAkhir shrink by it; for example, stok 10 and qty 3
    // give stok 7 and raise returBeli from 0 to 3. A null qty changes only changedAt.
    dao.upsert(row.copy(returBeli = (row.returBeli ?: 0.0) + qty, stok = row.stok - qty, stokAkhir = row.stokAkhir - qty,
        changedAt = System.currentTimeMillis()))
}
