/*
 * Runs the screen for paying supplier debts (hutang), holding every screen value in one Compose
 * `state` snapshot that is only ever replaced through `copy`. Picking a supplier sets the starting
 * balance and loads its unpaid invoices, and picking an invoice sets the invoice's starting
 * remainder. Each amount change then re-splits cash and card and recomputes both remainders.
 * `saveTransaction` validates the payment against those starting values, then inserts it and
 * records the giro. History loading and the delete and undelete actions share the same state, and
 * the two actions run only after `checkAuthorization`, which either runs them at once or parks
 * them in `pendingAuthAction` until `confirmAuth` or `closeAuth`.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity
import snr.keikopos.feature.transaksi.bilyet_giro.recordPaymentGiro
import snr.keikopos.feature.transaksi.bilyet_giro.setPaymentGiroDeleted
import snr.keikopos.shared.repository.HutangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.PasswordHash
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class PembayaranHutangViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    // Repositories
    private val localHutangRepository
        get() = repositorySwitcher.localHutangRepository
    /**
     * These repositories are getters, so every use reads the switcher's current repository again
     * instead of one kept at construction.
     */
    private val hutangRepository: HutangRepository
        get() = repositorySwitcher.hutangRepository

    private val userRepository
        get() = repositorySwitcher.userRepository

    private val hakAksesRepository
        get() = repositorySwitcher.hakAksesRepository

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope or the other launches,
     * and the Main dispatcher makes every state write below run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds at most one action waiting for password confirmation; a later checkAuthorization
     * overwrites it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    // State Compose
    var state by mutableStateOf(PembayaranHutangState())
        private set

    /**
     * Entries have the form "KODE - NAMA", built in loadBankList; onBankChange stores only the
     * part before " - ".
     */
    var availableBanks by mutableStateOf(emptyList<String>())
        private set

    /**
     * newTransaction only launches a coroutine, so `state` keeps its default transaction until
     * that coroutine runs.
     */
    init {
        newTransaction()
        loadBankList()
    }

    /**
     * Only the listed fields are reset, so metodeBayar, isCardPaymentEnabled, the BG fields,
     * history and authState carry over into the new transaction.
     */
    fun newTransaction() {
        scope.launch {
            val newId = UUID.randomUUID().toString()
            val newTrxNo = IdGenerator.generateTrxNo(TransactionType.HUTANG)
            state = state.copy(
                hutangTrx = HutangModel(
                    id = newId,
                    trxNo = newTrxNo,
                    tgl = DateTimeUtils.getCurrentDateTimeString(),
                    bayar = 0.0,
                    tunai = 0.0,
                    nonTunai = 0.0,
                    userid = sessionManager.getUserId()
                ),
                selectedSupplier = null,
                selectedFaktur = null,
                listFaktur = emptyList(),
                saldoAwal = 0.0,
                saldoStore = 0.0,
                sisaFakturAwal = 0.0,
                sisaFaktur = 0.0,
                isSaveSuccess = false
            )
        }
    }

    /**
     * bayar is not reset here, so both remainders are recomputed with the current amount: saldo
     * 500000 and bayar 100000 give saldoStore 400000, while sisaFaktur becomes 0 − 100000 =
     * −100000 until an invoice is chosen.
     */
    fun onSupplierSelected(supplier: SupplierModel) {
        state = state.copy(
            selectedSupplier = supplier,
            selectedFaktur = null,
            listFaktur = emptyList(),
            sisaFakturAwal = 0.0,
            saldoAwal = supplier.saldo ?: 0.0,
            focusTarget = PembayaranHutangState.FocusTarget.FAKTUR,
            hutangTrx = state.hutangTrx.copy(supplier = supplier.kode, supplierNama = supplier.nama, fakturTrxNo = null)
        )
        hitungSaldo()
        hitungSisaFaktur()
        loadFakturSupplier(supplier.kode)
    }

    /**
     * The invoice list stays empty until the query returns, and then it is replaced whole.
     */
    private fun loadFakturSupplier(kode: String) {
        scope.launch {
            val listFaktur = localHutangRepository.getUnpaidInvoices(kode)
            state = state.copy(listFaktur = listFaktur)
        }
    }

    /**
     * Passing null clears the invoice and sets the invoice base to 0, so sisaFaktur becomes the
     * negative of bayar.
     */
    fun onFakturSelected(faktur: BeliHeadModel?) {
        state = state.copy(
            selectedFaktur = faktur,
            sisaFakturAwal = faktur?.sisaFaktur ?: 0.0,
            focusTarget = PembayaranHutangState.FocusTarget.JUMLAH,
            hutangTrx = state.hutangTrx.copy(fakturTrxNo = faktur?.id)
        )
        hitungSisaFaktur()
    }

    // LOGIC MPP SPLIT
    fun onJumlahChange(jumlah: Double) {
        // Card keeps its value and cash takes the rest, floored at zero: jumlah 300000 with card
        // 100000 gives tunai 200000, while card 400000 gives tunai 0 and leaves card at 400000.
        val mppCard = state.hutangTrx.nonTunai ?: 0.0
        val calculatedTunai = (jumlah - mppCard).coerceAtLeast(0.0)

        state = state.copy(
            hutangTrx = state.hutangTrx.copy(
                bayar = jumlah,
                tunai = calculatedTunai
            )
        )
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * The total stays fixed and only cash absorbs the change: bayar 300000 with nonTunai 50000
     * gives tunai 250000.
     */
    fun onNonTunaiChange(nonTunai: Double) {
        val totalBayar = state.hutangTrx.bayar ?: 0.0
        val calculatedTunai = (totalBayar - nonTunai).coerceAtLeast(0.0)

        state = state.copy(
            hutangTrx = state.hutangTrx.copy(
                nonTunai = nonTunai,
                tunai = calculatedTunai
            )
        )
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * The result may go negative; saveTransaction checks bayar against saldoAwal, not this value.
     */
    private fun hitungSaldo() {
        val inv = state.hutangTrx.bayar ?: 0.0
        state = state.copy(saldoStore = state.saldoAwal - inv)
    }

    /**
     * Like hitungSaldo, this subtracts from the value captured when the invoice was selected, so
     * repeated edits never compound.
     */
    private fun hitungSisaFaktur() {
        val inv = state.hutangTrx.bayar ?: 0.0
        state = state.copy(sisaFaktur = state.sisaFakturAwal - inv)
    }

    fun onBankChange(bank: String) {
        // "1101 - BANK X" is stored as "1101".
        state = state.copy(hutangTrx = state.hutangTrx.copy(bank = bank.substringBefore(" - ").trim()))
    }

    /**
     * Only "non_tunai" turns the card flag on, and the cash and card amounts are left as they
     * were.
     */
    fun onMetodeBayarChange(key: String) {
        state = state.copy(
            metodeBayar = key,
            isCardPaymentEnabled = key == "non_tunai"
        )
    }

    fun onNoBGChange(value: String) { state = state.copy(noBG = value) }
    fun onTglBGChange(value: String) { state = state.copy(tglBG = value) }
    fun onJatuhTempoBGChange(value: String) { state = state.copy(jatuhTempoBG = value) }
    fun onBankBGChange(value: String) { state = state.copy(bankBG = value) }

    /**
     * The whole bayar moves to one side: enabling puts it all on the card, and disabling puts it
     * all in cash and clears the bank.
     */
    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPaymentEnabled = enabled)
        val total = state.hutangTrx.bayar ?: 0.0

        if (enabled) {
            // Auto fill Card with Total
            state = state.copy(
                hutangTrx = state.hutangTrx.copy(
                    tunai = 0.0,
                    nonTunai = total
                )
            )
        } else {
            // Revert to Tunai
            state = state.copy(
                hutangTrx = state.hutangTrx.copy(
                    tunai = total,
                    nonTunai = 0.0,
                    bank = null
                )
            )
        }
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * Bank accounts are all accounts under headers whose name contains "BANK" (in any case) and
     * whose group has categoryId 1.
     */
    private fun loadBankList() {
        scope.launch {
            try {
                val coARepo = repositorySwitcher.coARepository

                // 1. Ambil semua Group
                val allGroups = coARepo.getAllGroups().first()

                // 2. Filter Group yang "Aset Lancar" (CategoryID 1)
                val asetLancarGroupIds = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()

                // 3. Ambil semua Header
                val allHeaders = coARepo.getAllHeaders().first()

                // 4. Filter Header milik Aset Lancar + Nama mengandung "BANK"
                val targetHeaderIds = allHeaders
                    .filter { it.groupId in asetLancarGroupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()

                // 5. Ambil Akun-Akun di bawah Header tersebut
                val allAkuns = coARepo.getAllAkun().first()

                // Only the first emission of each repository flow is read, so later
                // chart-of-accounts changes do not update this list.
                val bankList = allAkuns
                    .filter { it.headerId in targetHeaderIds }
                    .map { "${it.kode} - ${it.nama}" } // <--- FORMAT "KODE - NAMA"

                // Update State UI
                availableBanks = bankList

            } catch (e: Exception) {
                // On any failure, availableBanks keeps its earlier value, which is empty at first.
                println("Error loading banks: ${e.message}")
            }
        }
    }

    fun onKeteranganChange(ket: String) { state = state.copy(hutangTrx = state.hutangTrx.copy(keterangan = ket)) }

    // ===== SAVE TO DB =====
    fun saveTransaction() {
        // The checks run in order: supplier first, then bayar > 0, then bayar against its limit.
        // With an invoice the limit is sisaFakturAwal, otherwise saldoAwal, so saldo 500000 with
        // invoice remainder 200000 rejects bayar 250000.
        val trx = state.hutangTrx
        if (trx.supplier.isNullOrBlank()) { state = state.copy(errorMessage = "Pilih Supplier terlebih dahulu", toastLevel = ToastLevel.Warning); return }
        if ((trx.bayar ?: 0.0) <= 0) { state = state.copy(errorMessage = "Nominal bayar harus lebih besar dari 0", toastLevel = ToastLevel.Warning); return }
        if ((trx.bayar ?: 0.0) > if (state.selectedFaktur != null) state.sisaFakturAwal else state.saldoAwal) {
            state = state.copy(errorMessage = "Nominal bayar melebihi saldo!", toastLevel = ToastLevel.Warning); return
        }

        // isLoading is set before the launch, and both the success branch and the catch branch
        // clear it.
        state = state.copy(isLoading = true)
        // The transaction date is overwritten with the save time, not the time newTransaction
        // created it.
        val now = DateTimeUtils.getCurrentDateTimeString()

        // Map UI Field to Data Model
        val finalTrx = trx.copy(
            tgl = now,
            cara = state.metodeBayar,
            // A giro is no cash: like a card payment it goes in nonTunai
            tunai = if (state.metodeBayar == "bg") 0.0 else trx.tunai,
            nonTunai = if (state.metodeBayar == "bg") trx.bayar else trx.nonTunai,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jthTempo = state.jatuhTempoBG,
            bankBG = state.bankBG
        )

        scope.launch {
            try {
                // Both writes sit in one try, so an exception from either reaches the catch; the
                // giro record is passed the payment's BG fields plus the labels "KELUAR" and
                // "HUTANG".
                hutangRepository.insertHutang(finalTrx)
                finalTrx.run { recordPaymentGiro(id, cara, noBG, tglBG, jthTempo, bayar, bankBG, "KELUAR", "HUTANG", trxNo, userid) }
                // The success text goes through errorMessage to be shown as a toast, and the form
                // is not reset here.
                state = state.copy(
                    isLoading = false,
                    isSaveSuccess = true,
                    errorMessage = "Pembayaran ${finalTrx.trxNo} berhasil!"
                )
            } catch (e: Exception) {
                state = state.copy(
                    isLoading = false,
                    errorMessage = "Pembayaran Hutang gagal: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

    // ===== RIWAYAT & AUTH =====
    fun loadHistory() {
        // The flag is set before the launch so the screen shows loading at once.
        state = state.copy(isHistoryLoading = true)
        scope.launch {
            // Today's date in the system zone anchors relative filters; the start and end strings
            // are passed for the custom range.
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)
            val dateRange = resolveDateRange(filterEnum, now, state.historyStartDate, state.historyEndDate)

            val response = localHutangRepository.getRecentHutang(
                page = state.currentPage,
                search = state.searchTerm,
                startDate = dateRange.from,
                endDate = dateRange.to
            )

            // A null response shows an error, while null items count as an empty page;
            // historyTotal sums bayar over this page only.
            state = if (response != null) {
                val items = response.items ?: emptyList()
                state.copy(
                    isHistoryLoading = false,
                    recentHistory = items,
                    historyTotal = items.sumOf { it.bayar ?: 0.0 },
                    totalPages = response.totalPages
                )
            } else {
                state.copy(
                    isHistoryLoading = false,
                    errorMessage = "Gagal memuat histori",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

    fun checkAuthorization(action: () -> Unit) {
        // A user who already has "Editing" runs the action immediately, and no dialog is shown.
        if (sessionManager.getCurrentHakAkses()?.hasPermission("Editing") == true) {
            action()
        } else {
            pendingAuthAction = action
            scope.launch {
                // Offered users are those whose level belongs to a hak akses granting "Editing"; a
                // null level is compared as "".
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                val authorizedLevels = allHakAkses.filter { it.hasPermission("Editing") }.map { it.level }
                val filteredUsers = allUsers.filter { (it.level ?: "") in authorizedLevels }

                // The dialog opens with the first candidate preselected and the password and error
                // cleared; with no candidates nothing is selected.
                state = state.copy(authState = state.authState.copy(
                    showAuthDialog = true,
                    availableAuthUsers = filteredUsers.map { it.toEntity() },
                    selectedAuthUser = filteredUsers.firstOrNull()?.toEntity(),
                    authPasswordInput = "",
                    authError = null
                ))
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(value: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = value)) }
    /**
     * Dropping the pending action means a later confirmAuth cannot run it.
     */
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }
    fun confirmAuth() {
        val selectedUser = state.authState.selectedAuthUser ?: return
        // With no selected user confirmAuth returns silently; on a match the action is cleared
        // before it is invoked, so an action that itself calls checkAuthorization can park a new
        // one.
        if (PasswordHash.matches(selectedUser.password, state.authState.authPasswordInput)) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    /**
     * A new search term does not reload; loadHistory must be called.
     */
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    /**
     * Each of these resets to page 1, and date edits reload only while the filter is "Custom".
     */
    fun onDateFilterChange(filter: String) { state = state.copy(historyDateFilter = filter, currentPage = 1); loadHistory() }
    fun onStartDateChange(date: String) { state = state.copy(historyStartDate = date, currentPage = 1); if (state.historyDateFilter == "Custom") loadHistory() }
    fun onEndDateChange(date: String) { state = state.copy(historyEndDate = date, currentPage = 1); if (state.historyDateFilter == "Custom") loadHistory() }

    /**
     * The body runs either immediately or after confirmAuth; it marks the giro record deleted with
     * 1 and reloads history.
     */
    fun deleteHistory(item: HutangModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch {
                hutangRepository.deleteHutang(item.id)
                setPaymentGiroDeleted(item.id, 1)
                state = state.copy(isLoading = false)
                loadHistory()
            }
        }
    }

    /**
     * Mirrors deleteHistory and passes 0 to restore the giro record.
     */
    fun undeleteHistory(item: HutangModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch {
                hutangRepository.undeleteHutang(item.id)
                setPaymentGiroDeleted(item.id, 0)
                state = state.copy(isLoading = false)
                loadHistory()
            }
        }
    }

    fun updateFocusTarget(target: PembayaranHutangState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    /**
     * Only the message is cleared; toastLevel keeps its last value.
     */
    fun consumeToast() {
        state = state.copy(errorMessage = null)
    }
}
