/*
 * Keeps the form state for one payment record (PiutangModel) taken against a customer's saldo or
 * one of their unpaid faktur, plus a paged history list and a password dialog, all inside one
 * Compose-observable state object that each handler replaces through copy(). Picking a customer
 * loads their unpaid invoices, and each amount change recomputes tunai, saldoAkhir and sisaFaktur.
 * saveTransaction validates the record, upserts it, hands it to recordPaymentGiro and resets the
 * form. Delete and undelete in the history go through checkAuthorization, which either runs the
 * action at once or holds it in pendingAuthAction until confirmAuth accepts another user's
 * password.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.toEntity
import snr.keikopos.feature.transaksi.bilyet_giro.recordPaymentGiro
import snr.keikopos.feature.transaksi.bilyet_giro.setPaymentGiroDeleted
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.PiutangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.UserRepository
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.PasswordHash
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class PenerimaanPiutangViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    /**
     * Work runs on the Main dispatcher, so state writes made after a suspend call return to the
     * main thread; the SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * These are getters, not stored values, so each use asks repositorySwitcher again and picks up
     * whatever repository it returns at that moment. Reads (unpaid invoices, history) go to
     * localPiutangRepository, while writes go to piutangRepository.
     */
    private val piutangRepository: PiutangRepository get() = repositorySwitcher.piutangRepository
    private val localPiutangRepository: PiutangRepository get() = repositorySwitcher.localPiutangRepository
    private val customerRepository: CustomerRepository get() = repositorySwitcher.customerRepository
    private val userRepository: UserRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.hakAksesRepository

    /**
     * Set only by checkAuthorization when permission is missing, and cleared by closeAuth or by a
     * successful confirmAuth.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    var state by mutableStateOf(PenerimaanPiutangState())
        private set

    /**
     * Each entry has the form "kode - nama", built in loadBankList and split back apart in
     * onBankChange.
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Both calls only launch coroutines, so the constructor returns while state still holds the
     * default PenerimaanPiutangState.
     */
    init {
        newTransaction()
        loadBankList()
    }

    /**
     * Starts a new record with a random UUID id, a generated trxNo and zeroed amounts, and clears
     * the customer and invoice fields. metodeBayar and the BG fields keep their current values.
     * The update happens inside a coroutine, so it lands after the caller has returned.
     */
    fun newTransaction() {
        scope.launch {
            val newTrxNo = IdGenerator.generateTrxNo(TransactionType.PIUTANG)
            val newId = UUID.randomUUID().toString()
            state = state.copy(
                piutangTrx = PiutangModel(id = newId, trxNo = newTrxNo, tgl = DateTimeUtils.getCurrentDateTimeString(), bayar = 0.0, tunai = 0.0, nonTunai = 0.0, userId = sessionManager.getUserId()),
                selectedCustomer = null, selectedFaktur = null, listFaktur = emptyList(),
                saldoAwal = 0.0, saldoAkhir = 0.0, sisaFakturAwal = 0.0, sisaFaktur = 0.0
            )
        }
    }

    /**
     * Clears the faktur selection and nonTunai but keeps the current bayar and tunai. The two
     * recalculations below run after the copy because they read the new saldoAwal. Example: saldo
     * 500000 with bayar 200000 gives saldoAkhir 300000.
     */
    fun onCustomerSelected(customer: CustomerModel) {
        state = state.copy(
            selectedCustomer = customer,
            selectedFaktur = null,
            listFaktur = emptyList(),
            sisaFakturAwal = 0.0,
            piutangTrx = state.piutangTrx.copy(
                kodeCustomer = customer.kode,
                customer = customer.nama,
                noFaktur = null,
                tunai = state.piutangTrx.tunai ?: 0.0,
                nonTunai = 0.0
            ),
            saldoAwal = customer.saldo ?: 0.0,
            focusTarget = PenerimaanPiutangState.FocusTarget.FAKTUR
        )
        hitungSaldo()
        hitungSisaFaktur()
        // The invoice list arrives later, so listFaktur is emptied above to avoid showing the
        // previous customer's invoices in the meantime.
        loadFakturCustomer(customer.kode)
    }

    /**
     * If the kode is unknown, only a warning toast is shown and the current customer stays
     * selected.
     */
    fun onCustomerKodeScan(kode: String) {
        scope.launch {
            val customer = customerRepository.getCustomerByKode(kode)
            if (customer != null) {
                onCustomerSelected(customer)
            } else {
                state = state.copy(toastMessage = "Customer tidak ditemukan", toastLevel = ToastLevel.Warning)
            }
        }
    }

    private fun loadFakturCustomer(kodeCustomer: String) {
        scope.launch {
            val list = localPiutangRepository.getUnpaidInvoices(kodeCustomer)
            state = state.copy(listFaktur = list)
        }
    }

    /**
     * Passing null clears noFaktur and sets sisaFakturAwal to 0. That also makes saveTransaction
     * use saldoAwal as the upper limit. The record stores faktur.id as noFaktur.
     */
    fun onFakturSelected(faktur: JualHeadModel?) {
        state = state.copy(
            selectedFaktur = faktur,
            piutangTrx = state.piutangTrx.copy(noFaktur = faktur?.id),
            sisaFakturAwal = faktur?.sisaFaktur ?: 0.0,
            focusTarget = PenerimaanPiutangState.FocusTarget.JUMLAH
        )
        hitungSisaFaktur()
    }

    /**
     * jumlah is the full bayar, and tunai is what is left after nonTunai, never below 0. For
     * example, jumlah 100000 with nonTunai 30000 gives tunai 70000. jumlah 20000 with nonTunai
     * 30000 gives tunai 0, and saveTransaction later rejects it because nonTunai exceeds bayar.
     */
    fun onJumlahChange(jumlah: Double) {
        val tunai = (jumlah - (state.piutangTrx.nonTunai ?: 0.0)).coerceAtLeast(0.0)
        state = state.copy(piutangTrx = state.piutangTrx.copy(bayar = jumlah, tunai = tunai))
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * Mirror of onJumlahChange: bayar stays fixed and tunai takes the remainder. For example,
     * bayar 100000 with nontunai 40000 gives tunai 60000.
     */
    fun onNonTunaiChange(nontunai: Double) {
        val tunai = ((state.piutangTrx.bayar ?: 0.0) - nontunai).coerceAtLeast(0.0)
        state = state.copy(piutangTrx = state.piutangTrx.copy(nonTunai = nontunai, tunai = tunai))
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * This value has no lower limit and goes negative when bayar exceeds saldoAwal; the limit
     * check in saveTransaction is what stops such a record from being saved.
     */
    private fun hitungSaldo() {
        val bayar = state.piutangTrx.bayar ?: 0.0
        state = state.copy(saldoAkhir = state.saldoAwal - bayar)
    }

    /**
     * Same subtraction applied to the selected invoice's starting remainder. With no invoice
     * selected, sisaFakturAwal is 0 and the result is minus bayar.
     */
    private fun hitungSisaFaktur() {
        val bayar = state.piutangTrx.bayar ?: 0.0
        state = state.copy(sisaFaktur = state.sisaFakturAwal - bayar)
    }

    /**
     * Keeps only the code part of an availableBanks entry, so "A1 - Nama" becomes "A1". An entry
     * without " - " is kept whole, because substringBefore returns the entire string when the
     * delimiter is missing.
     */
    fun onBankChange(bank: String) {
        val kodeAkun = bank.substringBefore(" - ").trim()
        state = state.copy(piutangTrx = state.piutangTrx.copy(bank = kodeAkun))
    }

    /**
     * Only "non_tunai" turns isCardPayment on. Unlike toggleCardPayment, this does not move
     * amounts between tunai and nonTunai. The "bg" key is applied to the amounts only in
     * saveTransaction.
     */
    fun onMetodeBayarChange(key: String) {
        state = state.copy(
            metodeBayar = key,
            isCardPayment = key == "non_tunai"
        )
    }

    /**
     * Like the three setters below, this only writes to state; the BG values are copied into the
     * record at save time.
     */
    fun onNoBGChange(value: String) {
        state = state.copy(noBG = value)
    }

    fun onTglBGChange(value: String) {
        state = state.copy(tglBG = value)
    }

    fun onJatuhTempoBGChange(value: String) {
        state = state.copy(jatuhTempoBG = value)
    }

    fun onBankBGChange(value: String) {
        state = state.copy(bankBG = value)
    }

    /**
     * Moves the whole bayar to one side. With bayar 150000, enabling gives tunai 0 and nonTunai
     * 150000. Disabling gives tunai 150000 and nonTunai 0, and also clears the chosen bank. bayar
     * itself does not change, so the recalculations below return the same balances.
     */
    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPayment = enabled)
        val total = state.piutangTrx.bayar ?: 0.0
        if (enabled) {
            state = state.copy(piutangTrx = state.piutangTrx.copy(tunai = 0.0, nonTunai = total))
        } else {
            state = state.copy(piutangTrx = state.piutangTrx.copy(tunai = total, nonTunai = 0.0, bank = null))
        }
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * Filters in three steps: groups whose categoryId equals ASSET_CATEGORY_ID, then headers in
     * those groups whose nama contains "BANK" (case-insensitive), then akun under those headers.
     * first() takes only the current emission of each flow, so later changes are not picked up. On
     * any exception the error is printed and availableBanks keeps its previous value, which is
     * empty at startup.
     */
    private fun loadBankList() {
        scope.launch {
            try {
                val ASSET_CATEGORY_ID = 1
                val coARepo = repositorySwitcher.coARepository
                val allGroups = coARepo.getAllGroups().first()
                val validGroupIds = allGroups
                    .filter { group -> group.categoryId == ASSET_CATEGORY_ID }
                    .map { it.id }
                    .toSet()
                val allHeaders = coARepo.getAllHeaders().first()
                val bankHeaderIds = allHeaders
                    .filter { header ->
                        validGroupIds.contains(header.groupId) && 
                        header.nama.contains("BANK", ignoreCase = true)
                    }
                    .map { it.id }
                    .toSet()
                val allAkun = coARepo.getAllAkun().first()
                availableBanks = allAkun
                    .filter { akun -> bankHeaderIds.contains(akun.headerId) }
                    .map { akun -> "${akun.kode} - ${akun.nama}" }
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
            }
        }
    }

    fun onKeteranganChange(ket: String) {
        state = state.copy(piutangTrx = state.piutangTrx.copy(keterangan = ket))
    }

    /**
     * The checks run in order, and the first failure shows a warning toast and returns before
     * isSaving is set.
     */
    fun saveTransaction() {
        val trx = state.piutangTrx
        if (trx.customer.isNullOrBlank()) {
            state = state.copy(toastMessage = "Pilih Customer terlebih dahulu", toastLevel = ToastLevel.Warning)
            return
        }
        if ((trx.bayar ?: 0.0) <= 0) {
            state = state.copy(toastMessage = "Nominal bayar harus lebih besar dari 0", toastLevel = ToastLevel.Warning)
            return
        }

        if ((trx.nonTunai ?: 0.0) > (trx.bayar ?: 0.0)) {
            state = state.copy(toastMessage = "Nominal non-tunai tidak boleh lebih besar dari total bayar", toastLevel = ToastLevel.Warning)
            return
        }

        // With an invoice selected, its remainder is the limit rather than the customer's saldo.
        // For example, saldoAwal 500000, sisaFakturAwal 200000 and bayar 250000 is rejected.
        val maxAllowed = if (state.selectedFaktur != null) state.sisaFakturAwal else state.saldoAwal
        if ((trx.bayar ?: 0.0) > maxAllowed) {
            state = state.copy(toastMessage = "Nominal bayar melebihi saldo!", toastLevel = ToastLevel.Warning)
            return
        }

        // Set before the launch so the UI shows saving right away; both the success path and the
        // catch clear it.
        state = state.copy(isSaving = true)
        // The same timestamp becomes the saved record's tgl and the tgl of the new blank record.
        val nowStr = DateTimeUtils.getCurrentDateTimeString()
        
        // tgl is replaced with the save time rather than the time the form was opened. The BG
        // fields are copied from state whatever the payment method is.
        val finalTrx = trx.copy(
            tgl = nowStr,
            metodeBayar = state.metodeBayar,
            // A giro is no cash: like a card payment it goes in nonTunai
            tunai = if (state.metodeBayar == "bg") 0.0 else trx.tunai,
            nonTunai = if (state.metodeBayar == "bg") trx.bayar else trx.nonTunai,
            noBG = state.noBG,
            tglTempo = state.tglBG,
            jatuhTempo = state.jatuhTempoBG,
            bankBG = state.bankBG
        )

        scope.launch {
            try {
                // The upsert comes first, so if it throws, recordPaymentGiro is never called and
                // the catch below reports the error.
                piutangRepository.upsertPiutang(finalTrx)
                // run turns the saved record's fields into the arguments, together with the fixed
                // strings "MASUK" and "PIUTANG".
                finalTrx.run { recordPaymentGiro(id, metodeBayar, noBG, tglTempo, jatuhTempo, bayar, bankBG, "MASUK", "PIUTANG", trxNo, userId) }
                // Resets everything, including the customer. The new record sets only id, trxNo,
                // tgl and userId, so its amounts take PiutangModel's defaults, unlike
                // newTransaction, which sets them to 0.0 explicitly.
                state = state.copy(
                    piutangTrx = PiutangModel(id = UUID.randomUUID().toString(), trxNo = IdGenerator.generateTrxNo(TransactionType.PIUTANG), tgl = nowStr, userId = sessionManager.getUserId()),
                    selectedFaktur = null,
                    sisaFakturAwal = 0.0,
                    sisaFaktur = 0.0,
                    metodeBayar = null,
                    isCardPayment = false,
                    noBG = null,
                    tglBG = null,
                    jatuhTempoBG = null,
                    bankBG = null,
                    isSaving = false,
                    toastMessage = "Penerimaan Berhasil Disimpan",
                    toastLevel = ToastLevel.Success,
                    focusTarget = PenerimaanPiutangState.FocusTarget.CUSTOMER,
                    selectedCustomer = null,
                    saldoAwal = 0.0,
                    saldoAkhir = 0.0,
                    listFaktur = emptyList()
                )
                loadHistory()
            } catch (e: Exception) {
                state = state.copy(isSaving = false, toastMessage = "Gagal: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * isLoadingHistory is set before the launch so the loading flag shows at once. The date range
     * comes from the filter label, today's date in the system time zone and the stored start and
     * end dates.
     */
    fun loadHistory() {
        state = state.copy(isLoadingHistory = true)
        scope.launch {
            val tz = TimeZone.currentSystemDefault()
            val today = Clock.System.now().toLocalDateTime(tz).date
            val filter = mapLabelToDateFilter(state.historyDateFilter)
            
            val (finalStartDate, finalEndDate) = resolveDateRange(
                filter,
                today,
                state.historyStartDate,
                state.historyEndDate
            )

            // A null result leaves recentHistory as it was and shows an error toast. Null items
            // give an empty list and a total of 0, and a null bayar counts as 0 in the sum.
            localPiutangRepository.getRecentPiutang(
                page = state.currentPage,
                customSearch = state.searchTerm,
                startDate = finalStartDate,
                endDate = finalEndDate
            )?.let { result ->
                val totalHistory = result.items?.sumOf { it.bayar ?: 0.0 } ?: 0.0
                state = state.copy(
                    recentHistory = result.items ?: emptyList(),
                    totalPages = result.totalPages,
                    totalHistoryAmount = totalHistory,
                    isLoadingHistory = false
                )
            } ?: run {
                state = state.copy(
                    isLoadingHistory = false,
                    toastMessage = "Gagal memuat histori",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

    /**
     * A null session level is treated the same as missing "Editing" permission. The candidate list
     * holds users whose level belongs to a HakAkses entry that has "Editing", and the first one is
     * preselected. If no user qualifies, selectedAuthUser is null and confirmAuth returns without
     * doing anything.
     */
    fun checkAuthorization(action: () -> Unit) {
        val currentLevel = sessionManager.getCurrentHakAkses()
        if (currentLevel == null || !hasPermission(currentLevel, "Editing")) {
            pendingAuthAction = action
            scope.launch {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                
                val authorizedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }
                val authorizedUsers = allUsers
                    .filter { authorizedLevels.contains(it.level ?: "") }
                    .map { UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0) }
                
                state = state.copy(
                    authState = state.authState.copy(
                        availableAuthUsers = authorizedUsers,
                        selectedAuthUser = authorizedUsers.firstOrNull(),
                        showAuthDialog = true,
                        authPasswordInput = "",
                        authError = null
                    )
                )
            }
        } else {
            // With permission, the action runs synchronously on the caller's thread and the dialog
            // never opens.
            action()
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    /**
     * Dropping the pending action means a later confirmAuth cannot run it.
     */
    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(showAuthDialog = false))
        pendingAuthAction = null
    }

    /**
     * The action is copied to a local first, so it can still run after pendingAuthAction is
     * cleared and the dialog is hidden. A wrong password keeps both the dialog and the pending
     * action.
     */
    fun confirmAuth() {
        val user = state.authState.selectedAuthUser ?: return
        if (PasswordHash.matches(user.password, state.authState.authPasswordInput)) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }


    /**
     * No reload happens here; the new term is used on the next loadHistory call.
     */
    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
    }

    /**
     * The page is reset to 1 so the new filter starts from its first page.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }

    /**
     * Reloads only while the filter is "Custom"; under any other filter the date is stored for
     * later use.
     */
    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    /**
     * The body runs only after authorization. loadHistory and newTransaction both launch their own
     * coroutines and are not awaited. The trxNo comparison checks whether the form is still
     * showing the deleted record. setPaymentGiroDeleted is passed 1 here, while undeleteHistory
     * passes 0.
     */
    fun deleteHistory(item: PiutangModel) {
        checkAuthorization {
            state = state.copy(isSaving = true) // Show loading during delete
            scope.launch {
                try {
                    piutangRepository.deletePiutang(item.toEntity())
                    setPaymentGiroDeleted(item.id, 1)
                    loadHistory()
                    
                    // If deleted item is active, reset transaction
                    if (state.piutangTrx.trxNo == item.trxNo) {
                        newTransaction()
                    }
                    
                    state = state.copy(
                        isSaving = false,
                        toastMessage = "Histori berhasil dihapus",
                        toastLevel = snr.keikopos.global.ToastLevel.Success
                    )
                } catch (e: Exception) {
                    state = state.copy(
                        isSaving = false,
                        toastMessage = "Gagal menghapus: ${e.message}",
                        toastLevel = snr.keikopos.global.ToastLevel.Danger
                    )
                }
            }
        }
    }

    /**
     * Same flow as deleteHistory, but it leaves the form alone even if it shows this record.
     */
    fun undeleteHistory(item: PiutangModel) {
        checkAuthorization {
            state = state.copy(isSaving = true) // Show loading during undelete
            scope.launch {
                try {
                    piutangRepository.undeletePiutang(item.toEntity())
                    setPaymentGiroDeleted(item.id, 0)
                    loadHistory()

                    state = state.copy(
                        isSaving = false,
                        toastMessage = "Transaksi histori berhasil dibatalkan hapusnya",
                        toastLevel = snr.keikopos.global.ToastLevel.Success
                    )
                } catch (e: Exception) {
                    state = state.copy(
                        isSaving = false,
                        toastMessage = "Gagal membatalkan hapus: ${e.message}",
                        toastLevel = snr.keikopos.global.ToastLevel.Danger
                    )
                }
            }
        }
    }

    fun updateFocusTarget(target: PenerimaanPiutangState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    /**
     * Clears only the message and keeps toastLevel; the UI calls this after showing a toast so the
     * same message is not shown again.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }
}
