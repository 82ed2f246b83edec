/*
 * Runs a screen that moves stock from one location to another. All screen data lives in one
 * immutable state object, and every handler replaces it with a changed copy. On startup the code
 * loads the locations and a transaction number. Items then enter a cart by typed code, picker,
 * scanner or bulk selection, and rows that match are merged. Saving checks the input, stores a
 * head and renumbered details through the repository, moves attached units to the destination,
 * refreshes history and prints a receipt. The history panel lists, expands, deletes, restores,
 * reprints or reloads past transfers, and all of this work runs in one main-thread scope that
 * clear() cancels.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * A caller may pass its own receiptService; otherwise each view model creates a new one.
 */
class TransferStockViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val receiptService: ReceiptService = ReceiptService()
) {
    /**
     * The repositories are read from the switcher once, at construction, so these fields keep the
     * instances that existed at that moment.
     */
    private val transferStockRepo = repositorySwitcher.transferStockRepository
    /**
     * Marked internal so that code elsewhere in the module can use it.
     */
    internal val barangRepository = repositorySwitcher.barangRepository
    private val lokasiRepository = repositorySwitcher.lokasiRepository

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. Dispatchers.Main keeps
     * state writes on the main thread after each suspension.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Each reassignment of this Compose state triggers recomposition. Only this module can write
     * it.
     */
    var state by mutableStateOf(TransferStockState())
        internal set

    /**
     * Loading starts as soon as the object is built. Until the coroutine finishes, state holds its
     * default locations and number.
     */
    init {
        loadInitialData()
    }

    /**
     * Does nothing for an index out of range or an item with no code. Batches are fetched by
     * blocking until the DAO returns. Any failure gives an empty list, so the dialog still opens,
     * prefilled with the item's current batch and expiry or blank.
     */
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kode = item.kodeBarang ?: return
        val batches = try { runBlocking { loadBatches(kode) } } catch (_: Exception) { emptyList() }
        state = state.copy(
            showBatchDialog = true,
            batchDialogIndex = index,
            batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = item.tglExpired ?: "",
            batchDialogAvailable = batches
        )
    }

    fun closeBatchDialog() {
        state = state.copy(showBatchDialog = false)
    }

    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        // The stored index is checked again because the cart may have changed while the dialog was
        // open.
        val idx = state.batchDialogIndex
        if (idx < 0 || idx >= state.cartItems.size) return
        val item = state.cartItems[idx]
        val updated = state.cartItems.toMutableList()
        updated[idx] = item.copy(
            noBatch = noBatch.ifBlank { null },
            tglExpired = tglExpired.ifBlank { null }
        )
        state = state.copy(cartItems = updated, showBatchDialog = false)
    }

    private fun loadInitialData() {
        scope.launch {
            try {
                val lokasiList = lokasiRepository.getLokasiList()
                // An empty location list is replaced by one fallback location, so the origin and
                // destination are never left without a choice. If the call throws, the defaults
                // stay as they were.
                val effectiveLokasi = lokasiList.ifEmpty { listOf(LokasiModel("DEFAULT-TK","TK","Toko")) }
                val lokasiKodes = effectiveLokasi.map { it.kode }.ifEmpty { listOf("TK") }
                // Any failure reading the session is treated as an unknown location, so the first
                // code is chosen.
                val currentLokasi = try { sessionManager.getLokasi() } catch (_: Exception) { "" }
                // Example: codes [TK, GD] with session GD give origin GD and destination TK. With
                // a single location, both fields get the same code, and saveTransfer rejects that.
                val defaultSelected = if (currentLokasi in lokasiKodes) currentLokasi else lokasiKodes.first()
                val defaultTujuan = lokasiKodes.firstOrNull { it != defaultSelected } ?: defaultSelected
                state = state.copy(
                    availableLokasi = lokasiKodes,
                    lokasiModels =  effectiveLokasi,
                    lokasiAsal = defaultSelected,
                    lokasiTujuan = defaultTujuan
                )
            } catch (e: Exception) {
                notify("Gagal load lokasi: ${e.message}", ToastLevel.Danger)
            }
            // This is a separate try, so a failure to load locations does not stop the number from
            // being generated, and the reverse also holds.
            try {
                val nextNo = IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK)
                // Keeps only the first ten characters of the current date-time string as the
                // transaction date.
                val today = DateTimeUtils.currentDateTimeString.take(10)
                state = state.copy(noTrx = nextNo, tanggal = today)
            } catch (e: Exception) {
                notify("Gagal generate nomor: ${e.message}", ToastLevel.Warning)
            }
        }
    }

    fun onKodeChange(value: String) {
        // A "+" typed into the code field is removed, so "12+3" becomes "123". Both branches
        // increment kodeInputRefresh, so every edit changes state even when the text comes out the
        // same.
        if (value.contains("+")) {
            state = state.copy(kodeInput = value.replace("+", ""), kodeInputRefresh = state.kodeInputRefresh + 1)
            return
        }
        state = state.copy(kodeInput = value, kodeInputRefresh = state.kodeInputRefresh + 1)
    }

    fun onQtyChange(value: String) {
        state = state.copy(qtyInput = value)
    }

    /**
     * If an item is already resolved, Enter adds it. Otherwise any pending code is looked up
     * first.
     */
    fun onQtyEnter() {
        if (state.activeBarang != null) addItemToCart()
        else if (state.kodeInput.isNotBlank()) addFromKodeInput()
    }

    fun onLokasiAsalChange(value: String) {
        state = state.copy(lokasiAsal = value)
    }

    fun onLokasiTujuanChange(value: String) {
        state = state.copy(lokasiTujuan = value)
    }

    fun onKeteranganChange(value: String) {
        state = state.copy(keterangan = value)
    }

    fun openFindBarang() {
        state = state.copy(isFindBarangVisible = true)
    }

    fun closeFindBarang() {
        state = state.copy(isFindBarangVisible = false)
    }

    fun openScanner() {
        state = state.copy(isScannerVisible = true)
    }

    fun closeScanner() {
        state = state.copy(isScannerVisible = false)
    }

    fun onBarangSelectedFromModal(barang: v_BarangModel) {
        // Picker and scanner results fill the code field and then follow the same lookup path as
        // typed input.
        state = state.copy(kodeInput = barang.kode, isFindBarangVisible = false)
        addFromKodeInput()
    }

    fun onScannerResult(barcode: String) {
        state = state.copy(kodeInput = barcode, isScannerVisible = false)
        addFromKodeInput()
    }

    /**
     * Ignored when no item detail is loaded. The base unit resets konversi to 1. Another unit
     * takes its multiplier from the matching multi-price entry, with a null qty read as 1, so
     * "BOX" with qty 12 gives konversi 12. An unknown unit changes nothing.
     */
    fun onSatuanChange(satuan: String) {
        val barangDetail = state.activeBarangDetail ?: return
        if (satuan != barangDetail.satuan) {
            val match = state.listMultiPrice.find { it.satuan == satuan }
            if (match != null) {
                state = state.copy(selectedSatuan = satuan, konversi = match.qty ?: 1.0)
            }
        } else {
            state = state.copy(selectedSatuan = satuan, konversi = 1.0)
        }
    }

    fun addFromKodeInput() {
        val kode = state.kodeInput.trim()
        // A blank code only shows a warning.
        if (kode.isBlank()) { notify("Kode barang belum diisi", ToastLevel.Warning); return }
        // The code is resolved by the fuller lookup in TransferStockViewModelAddFromKodeInput.kt.
        scope.launch { addFromKodeInput(kode) }
    }

    /**
     * Does nothing without a resolved item.
     */
    fun addItemToCart() {
        val barang = state.activeBarang ?: return
        // A zero or negative quantity is rejected.
        val rawQty = state.qtyInput.toDoubleLocale()
        if (rawQty <= 0.0) { notify("Qty harus lebih dari 0", ToastLevel.Warning); return }
        // Stored in base units: an input of 2 with konversi 12 stores 24.
        val qty = rawQty * state.konversi
        val lokasiAsal = state.lokasiAsal
        val lokasiTujuan = state.lokasiTujuan
        val satuan = state.selectedSatuan.ifBlank { barang.satuan ?: "" }
        val updated = state.cartItems.toMutableList()
        // A row is merged only when the code, both locations, the unit name, the variant and the
        // unit id all match. The merged row adds the quantities and takes the item's current hpp.
        val existingIdx = updated.indexOfFirst {
            it.kodeBarang == barang.kode && it.lokasiAsal == lokasiAsal && it.lokasiTujuan == lokasiTujuan && it.satuan2 == satuan && it.varianId == state.selectedVarianId && it.unitId == state.selectedUnitId
        }
        if (existingIdx >= 0) {
            val existing = updated[existingIdx]
            updated[existingIdx] = existing.copy(qty = (existing.qty ?: 0.0) + qty, hpp = barang.hpp)
        } else {
            updated.add(TransferStockDetailModel(
                id = state.noTrx + "-" + (updated.size + 1),
                noTrx = state.noTrx,
                urutan = updated.size + 1,
                tanggal = DateTimeUtils.currentDateTimeString,
                kodeBarang = barang.kode,
                namaBarang = barang.nama + (if (state.selectedVarianLabel.isNotBlank()) " (${state.selectedVarianLabel})" else "") + (if (state.selectedUnitLabel.isNotBlank()) " [${state.selectedUnitLabel}]" else ""),
                hpp = barang.hpp,
                qty = qty,
                satuan = satuan,
                satuan2 = satuan,
                konversi = state.konversi,
                lokasiAsal = lokasiAsal,
                lokasiTujuan = lokasiTujuan,
                varianId = if (state.selectedVarianId != null) state.selectedVarianId else null,
                unitId = if (state.selectedUnitId != null) state.selectedUnitId else null
            ))
        }
        // Resets the input to quantity "1", clears the unit and multi-price selection, and asks
        // for focus on the code field for the next entry.
        state = state.copy(cartItems = updated, kodeInput = "", kodeInputRefresh = state.kodeInputRefresh + 1, qtyInput = "1", activeBarang = null, activeBarangDetail = null, selectedUnitId = null, selectedUnitLabel = "", selectedSatuan = "", listMultiPrice = emptyList(), konversi = 1.0, focusRequesterTarget = FocusTarget.Kode)
    }

    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        val lokasiAsal = state.lokasiAsal
        val lokasiTujuan = state.lokasiTujuan
        val updated = state.cartItems.toMutableList()
        // The map keys are not used. Each quantity is raised to at least 1, so 0.5 becomes 1.0.
        items.forEach { (_, pair) ->
            val barang = pair.first
            val qty = pair.second.coerceAtLeast(1.0)
            val existingIdx = updated.indexOfFirst {
                // Bulk rows merge only with rows that have no variant and no unit. Unlike a single
                // add, the unit name is not compared.
                it.kodeBarang == barang.kode && it.lokasiAsal == lokasiAsal && it.lokasiTujuan == lokasiTujuan && it.varianId == null && it.unitId == null
            }
            if (existingIdx >= 0) {
                val existing = updated[existingIdx]
                updated[existingIdx] = existing.copy(qty = (existing.qty ?: 0.0) + qty, hpp = barang.hpp)
            } else {
                updated.add(TransferStockDetailModel(
                    id = state.noTrx + "-" + (updated.size + 1),
                    noTrx = state.noTrx,
                    urutan = updated.size + 1,
                    tanggal = DateTimeUtils.currentDateTimeString,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    hpp = barang.hpp,
                    qty = qty,
                    satuan = barang.satuan,
                    satuan2 = barang.satuan,
                    konversi = 1.0,
                    lokasiAsal = lokasiAsal,
                    lokasiTujuan = lokasiTujuan
                ))
            }
        }
        state = state.copy(cartItems = updated, kodeInput = "", kodeInputRefresh = state.kodeInputRefresh + 1, qtyInput = "1", activeBarang = null, activeBarangDetail = null, selectedUnitId = null, selectedUnitLabel = "", selectedSatuan = "", listMultiPrice = emptyList(), konversi = 1.0, focusRequesterTarget = FocusTarget.Kode)
    }

    /**
     * Remaining rows keep their old ids and urutan. saveTransfer renumbers them.
     */
    fun removeCartItem(index: Int) {
        if (index < 0 || index >= state.cartItems.size) return
        val updated = state.cartItems.toMutableList()
        updated.removeAt(index)
        state = state.copy(cartItems = updated)
    }

    fun confirmDelete(index: Int) {
        // Deleting takes two steps: the index is stored here, and executeDelete checks its range
        // again before removing.
        state = state.copy(showConfirmDelete = true, deleteTargetIndex = index)
    }

    fun cancelDelete() {
        state = state.copy(showConfirmDelete = false, deleteTargetIndex = -1)
    }

    fun executeDelete() {
        val idx = state.deleteTargetIndex
        if (idx in state.cartItems.indices) {
            removeCartItem(idx)
        }
        // The dialog closes and the target is reset whether or not a row was removed.
        state = state.copy(showConfirmDelete = false, deleteTargetIndex = -1)
    }

    fun saveTransfer() {
        // The order matters: two blank locations are equal, so they get the "must differ" message
        // before the blank check runs.
        if (state.lokasiAsal == state.lokasiTujuan) { notify("Lokasi asal dan tujuan harus berbeda", ToastLevel.Warning); return }
        if (state.cartItems.isEmpty()) { notify("Belum ada barang yang ditambahkan", ToastLevel.Warning); return }
        if (state.lokasiAsal.isBlank() || state.lokasiTujuan.isBlank()) { notify("Pilih lokasi asal dan tujuan", ToastLevel.Warning); return }
        // isSaving is set before the coroutine starts, so the flag is already on when control
        // returns to the UI.
        state = state.copy(isSaving = true)

        val head = TransferStockHeadModel(
            id = state.noTrx,
            noTrx = state.noTrx,
            tanggal = DateTimeUtils.currentDateTimeString,
            lokasiAsal = state.lokasiAsal,
            lokasiTujuan = state.lokasiTujuan,
            totalQty = state.cartItems.sumOf { it.qty ?: 0.0 },
            totalItem = state.cartItems.size,
            keterangan = state.keterangan.ifBlank { null },
            userId = sessionManager.getUserId()
        )

        // Rows are renumbered 1..n and share the head's timestamp. After removing the second of
        // three rows, the rest become -1 and -2.
        val details = state.cartItems.mapIndexed { index, item ->
            item.copy(id = state.noTrx + "-" + (index + 1), noTrx = state.noTrx, urutan = index + 1, tanggal = head.tanggal)
        }

        scope.launch {
            try {
                transferStockRepo.saveTransaction(head, details)

                // Move each unit to the destination location
                val unitDao = DatabaseHelper.getDatabase().barangUnitDao()
                // Only details with a unit id move a unit. Each failure is ignored on its own, so
                // the other units and the saved transaction are not affected.
                details.forEach { detail ->
                    detail.unitId?.let { uid ->
                        try {
                            unitDao.updateLokasi(uid, state.lokasiTujuan)
                        } catch (_: Exception) {}
                    }
                }

                // History reloads in its own coroutine, so it does not hold up printing.
                scope.launch { loadHistory() }
                // A print failure only warns. The transfer stays saved, and the success modal
                // still appears.
                try {
                    printTransferReceipt(head, details)
                } catch (e: Exception) {
                    notify("Gagal cetak: ${e.message}", ToastLevel.Warning)
                }
                withContext(Dispatchers.Main) { state = state.copy(isSaving = false, showSuccessModal = true) }
            } catch (e: Exception) {
                notify("Gagal simpan: ${e.message}", ToastLevel.Danger)
                state = state.copy(isSaving = false)
            }
        }
    }

    fun newTransaction() {
        // Keeps the chosen locations and starts a new number with an empty cart. If number
        // generation fails, nothing is cleared.
        scope.launch {
            try {
                val nextNo = IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK)
                state = state.copy(noTrx = nextNo, cartItems = emptyList(), keterangan = "", qtyInput = "1", kodeInput = "", showSuccessModal = false)
            } catch (e: Exception) {
                notify("Gagal generate nomor", ToastLevel.Danger)
            }
        }
    }

    /**
     * Clears the message after the UI has shown it. Until then it stays in state.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }

    fun resetFocus() { state = state.copy(focusRequesterTarget = FocusTarget.None) }

    fun focusQty() { state = state.copy(focusRequesterTarget = FocusTarget.Qty) }

    fun selectVarian(varian: BarangVarianEntity) {
        // Builds a label such as "Merah / L". The second part appears only when nilai2 is not
        // null.
        val label = buildString {
            append(varian.nilai1 ?: "")
            if (varian.nilai2 != null) append(" / " + varian.nilai2)
        }
        state = state.copy(selectedVarianId = varian.id, selectedVarianLabel = label, showVarianSelector = false, focusRequesterTarget = FocusTarget.Qty)
    }

    fun dismissVarian() {
        // Clears the variant so the next add is not tagged with it.
        state = state.copy(showVarianSelector = false, varianOptions = emptyList(), selectedVarianId = null, selectedVarianLabel = "")
    }

    /**
     * Choosing a unit forces the item's base satuan and konversi 1, and fills the quantity with
     * that unit's stock.
     */
    fun selectUnit(unit: BarangUnitEntity) {
        val satuanStr = state.activeBarang?.satuan ?: ""
        state = state.copy(selectedUnitId = unit.id, selectedUnitLabel = unit.nama ?: unit.barcode ?: "", showUnitSelector = false, unitOptions = emptyList(), selectedSatuan = satuanStr, konversi = 1.0, qtyInput = formatInputNumber(unit.stok), focusRequesterTarget = FocusTarget.Qty)
    }

    fun dismissUnit() {
        state = state.copy(showUnitSelector = false, unitOptions = emptyList(), selectedUnitId = null, selectedUnitLabel = "")
    }

    fun toggleHistory() {
        // History is fetched only when the panel opens, not when it closes.
        val newShow = !state.showHistory
        state = state.copy(showHistory = newShow)
        if (newShow) loadHistory()
    }

    fun loadHistory() {
        scope.launch {
            try {
                // Blank date bounds are sent as null. Only the first page of up to 100 rows is
                // requested, and a null page shows an empty list.
                val startDate = state.historyStartDate.ifBlank { null }
                val endDate = state.historyEndDate.ifBlank { null }
                val pageData = transferStockRepo.getRecentHistory(state.historySearchQuery, 1, 100, startDate, endDate)
                state = state.copy(historyList = pageData?.items ?: emptyList())
            } catch (e: Exception) {
                notify("Gagal load riwayat: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun onHistorySearchQueryChange(query: String) {
        state = state.copy(historySearchQuery = query)
        loadHistory()
    }

    fun onHistoryDateFilterChange(filter: String) {
        // Turns the filter label into a from/to range, stores both with the label, then reloads.
        val df = mapLabelToDateFilter(filter)
        val dateRange = resolveDateRange(df)
        state = state.copy(historyDateFilter = filter, historyStartDate = dateRange.from, historyEndDate = dateRange.to)
        loadHistory()
    }

    /**
     * Works as a toggle. An already expanded entry is removed from the cached details; otherwise
     * its details are fetched and added under its number.
     */
    fun onHistoryExpand(noTrx: String) {
        val existing = state.historyDetails
        if (existing.containsKey(noTrx)) {
            state = state.copy(historyDetails = existing - noTrx)
        } else {
            scope.launch {
                try {
                    val details = transferStockRepo.getDetails(noTrx)
                    state = state.copy(historyDetails = existing + (noTrx to details))
                } catch (e: Exception) {
                    notify("Gagal load detail: ${e.message}", ToastLevel.Danger)
                }
            }
        }
    }

    fun confirmDeleteHistory(item: TransferStockHeadModel) {
        state = state.copy(showConfirmDeleteHistory = true, deleteHistoryTarget = item)
    }

    fun cancelDeleteHistory() {
        state = state.copy(showConfirmDeleteHistory = false, deleteHistoryTarget = null)
    }

    /**
     * Does nothing without a target. The dialog closes only on success, so after a failure it
     * stays open for another try.
     */
    fun executeDeleteHistory() {
        val item = state.deleteHistoryTarget ?: return
        scope.launch {
            try {
                transferStockRepo.deleteTransaction(item.id)
                notify("Transaksi ${item.noTrx} dihapus", ToastLevel.Success)
                state = state.copy(showConfirmDeleteHistory = false, deleteHistoryTarget = null)
                loadHistory()
            } catch (e: Exception) {
                notify("Gagal hapus: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun undeleteHistory(item: TransferStockHeadModel) {
        // Restores the deleted transaction and then refreshes the list to show it.
        scope.launch {
            try {
                transferStockRepo.undeleteTransaction(item.id)
                notify("Transaksi ${item.noTrx} dipulihkan", ToastLevel.Success)
                loadHistory()
            } catch (e: Exception) {
                notify("Gagal pulihkan: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Details are fetched again from the repository instead of taken from the expanded cache.
     */
    fun reprintHistory(item: TransferStockHeadModel) {
        scope.launch {
            try {
                val details = transferStockRepo.getDetails(item.noTrx)
                printTransferReceipt(item, details, isReprint = true)
                notify("Nota berhasil dicetak ulang", ToastLevel.Success)
            } catch (e: Exception) {
                notify("Gagal cetak: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * A transfer has no sale value, so each receipt line carries its number, code, name, quantity
     * and unit with zero price fields, and the grand total is 0.
     */
    private fun printTransferReceipt(head: TransferStockHeadModel, details: List<TransferStockDetailModel>, isReprint: Boolean = false) {
        val itemReceiptInfos = details.mapIndexed { idx, it ->
            ReceiptItem(
                idx + 1, it.kodeBarang ?: "", it.namaBarang ?: "",
                it.qty ?: 0.0, it.satuan ?: "", 0.0, 0.0
            )
        }
        val data = ReceiptData(
            format = sessionManager.getPrinterFormat(),
            noTrx = head.noTrx,
            customerNama = "Transfer ${head.lokasiAsal ?: "?"} → ${head.lokasiTujuan ?: "?"}",
            user = sessionManager.getUserName() ?: "",
            isReprint = isReprint,
            promoText = head.keterangan,
            items = itemReceiptInfos,
            grandTotal = 0.0,
            storeName = sessionManager.getStoreName(),
            storeAddress = sessionManager.getStoreAddress(),
            storePhone = sessionManager.getStorePhone(),
            dateTimeStr = head.tanggal ?: "",
        )
        receiptService.printReceipt(data)
    }

    /**
     * Loads a saved transfer back into the cart under its own number and closes the history panel,
     * so a later save uses that same number.
     */
    fun editHistory(item: TransferStockHeadModel) {
        scope.launch {
            try {
                val details = transferStockRepo.getDetails(item.noTrx)
                state = state.copy(
                    noTrx = item.noTrx,
                    tanggal = item.tanggal ?: "",
                    lokasiAsal = item.lokasiAsal ?: "",
                    lokasiTujuan = item.lokasiTujuan ?: "",
                    keterangan = item.keterangan ?: "",
                    cartItems = details,
                    isSaving = false,
                    showSuccessModal = false,
                    showHistory = false
                )
            } catch (e: Exception) {
                notify("Gagal load data: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Call this when the screen goes away. After that, coroutines started in this scope no longer
     * run.
     */
    fun clear() { scope.cancel() }

    /**
     * Reads batches for the code straight from the local database, not through the repository
     * switcher.
     */
    suspend fun loadBatches(kode: String) = DatabaseHelper.getDatabase().batchStockDao().selectByBarang(kode)

    /**
     * Sets the message and its level together. They stay in state until consumeToast clears the
     * message.
     */
    internal fun notify(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }
}
