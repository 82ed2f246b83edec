/*
 * Tests the receivable and payable payment screens, plus the payable repository, against one open
 * sale invoice and one open purchase invoice. Most tests build a view model, wait for its
 * background load, pick a customer or supplier and an invoice, and enter an amount. After saving
 * they read the stored sisaFaktur back through sisaJual or sisaBeli. Every view model is kept in
 * vms, so tearDown can let its coroutines finish before the database closes. Delete, undelete,
 * giro payments, refusals and supervisor approval are covered as well.
 */
package snr.keikopos.ops

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.transaksi.bilyet_giro.loadBilyetGiro
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangViewModel
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangViewModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.purchase.settle
import snr.keikopos.shared.repository.HutangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SupplierRepository
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Receivable and payable payments: open invoice balances go down, and back on delete. */
class PaymentTest : OpsFixture() {
    @TempDir lateinit var dir: File

    @BeforeEach
    fun setUp() = runBlocking {
        openData(dir)
        // A credit sale of 100.000 and a credit purchase of 80.000, both still open.
        db.jualDao().upsert(JualHeadEntity("J1", "PJ-1", "2026-01-02 10:00:00", "C1", "Budi", sisaFaktur = 100000.0))
        db.beliDao().upsert(BeliHeadEntity("B1", "BL-1", "2026-01-02 10:00:00", "S1", "Sumber", sisaFaktur = 80000.0))
        // The Editing right lets deletes run at once; the last test replaces it with a role that
        // lacks the right.
        session.setCurrentHakAkses(HakAksesEntity("ADM", "ADMIN", "Editing"))
    }

    /**
     * Both view model types are held as Any, because tearDown reaches them only through
     * reflection.
     */
    private val vms = mutableListOf<Any>()

    /** The view models' loads still running (the history after a delete) end before their data folder closes. */
    @AfterEach
    fun tearDown() {
        // Reads each view model's private field named scope by reflection and hands it to settle,
        // so that loads still running end before the close on the next line; a view model without
        // that field makes getDeclaredField throw.
        vms.forEach { vm -> settle(vm.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(vm) as CoroutineScope) }
        DatabaseHelper.close()
    }

    /**
     * The !! fails the test with a NullPointerException if the invoice row is missing.
     */
    private fun sisaJual() = runBlocking { db.jualDao().selectByNoTrx("PJ-1")!!.sisaFaktur }
    private fun sisaBeli() = runBlocking { db.beliDao().selectByNoTrx("BL-1")!!.sisaFaktur }

    @Test
    fun `a partial receivable payment lowers the invoice, delete and restore give it back and take it again`() {
        val vm = PenerimaanPiutangViewModel(RepositorySwitcher(session), session).also { vms += it }
        // The transaction number is generated in the background; the test waits for it before
        // entering any data.
        awaitUntil { vm.state.piutangTrx.trxNo.isNotBlank() }
        vm.onCustomerSelected(CustomerModel("C1", "Budi", saldo = 100000.0))
        awaitUntil { vm.state.listFaktur.isNotEmpty() }
        vm.onFakturSelected(vm.state.listFaktur.single())
        vm.onJumlahChange(40000.0)
        // State already shows the balance left after this payment: 100000 - 40000 = 60000.
        assertEquals(60000.0, vm.state.sisaFaktur)
        vm.saveTransaction()
        awaitUntil { vm.state.toastMessage == "Penerimaan Berhasil Disimpan" }
        // Once the save has finished, the stored invoice balance matches that preview.
        assertEquals(60000.0, sisaJual())

        awaitUntil { vm.state.recentHistory.isNotEmpty() }
        val paid = vm.state.recentHistory.single()
        vm.deleteHistory(paid)
        awaitUntil { vm.state.toastMessage == "Histori berhasil dihapus" }
        // Deleting the payment gives the 40000 back, to 100000; undelete takes it again, and the
        // test waits for 60000 because that write happens in the background.
        assertEquals(100000.0, sisaJual())
        vm.undeleteHistory(paid)
        awaitUntil { sisaJual() == 60000.0 }
    }

    @Test
    fun `a payment by giro enters the giro register and leaves it with the payment`() {
        val vm = PenerimaanPiutangViewModel(RepositorySwitcher(session), session).also { vms += it }
        awaitUntil { vm.state.piutangTrx.trxNo.isNotBlank() }
        vm.onCustomerSelected(CustomerModel("C1", "Budi", saldo = 100000.0))
        awaitUntil { vm.state.listFaktur.isNotEmpty() }
        vm.onFakturSelected(vm.state.listFaktur.single())
        vm.onJumlahChange(100000.0)
        // Switching the method to bg uses the giro number, bank and due date entered below.
        vm.onMetodeBayarChange("bg")
        vm.onNoBGChange("BG-9")
        vm.onBankBGChange("BCA")
        vm.onJatuhTempoBGChange("2027-01-10")
        vm.saveTransaction()
        awaitUntil { vm.state.recentHistory.isNotEmpty() }
        val bg = runBlocking { loadBilyetGiro("BEREDAR") }.single()
        // A receivable giro is registered as BEREDAR, with module PIUTANG and type MASUK.
        assertEquals(listOf("BG-9", "PIUTANG", "MASUK"), listOf(bg.nomorBG, bg.referensiModul, bg.jenis))
        assertEquals(100000.0, bg.nominal)
        val row = vm.state.recentHistory.single()
        // The full 100000 is recorded as non-cash, with nothing as tunai.
        assertEquals(Triple("bg", 0.0, 100000.0), Triple(row.metodeBayar, row.tunai, row.nonTunai))
        vm.deleteHistory(vm.state.recentHistory.single())
        // Semua lists giros of every status, so an empty list means the giro row went away with
        // the payment, not just moved to another status.
        awaitUntil { runBlocking { loadBilyetGiro("Semua") }.isEmpty() }
    }

    @Test
    fun `two receivable payments in a row both carry the cashier`() {
        val vm = PenerimaanPiutangViewModel(RepositorySwitcher(session), session).also { vms += it }
        awaitUntil { vm.state.piutangTrx.trxNo.isNotBlank() }
        // Each round selects the customer and invoice again and pays 10000; it is 0 and then 1, so
        // the waits are for one and then two history rows.
        repeat(2) {
            vm.onCustomerSelected(CustomerModel("C1", "Budi", saldo = 100000.0))
            awaitUntil { vm.state.listFaktur.isNotEmpty() }
            vm.onFakturSelected(vm.state.listFaktur.single())
            vm.onJumlahChange(10000.0)
            vm.saveTransaction()
            awaitUntil { vm.state.recentHistory.size == it + 1 }
        }
        // Both rows carry the session user set in openData.
        assertEquals(listOf("kasir", "kasir"), vm.state.recentHistory.map { it.userId })
    }

    @Test
    fun `paying more than the open invoice, or nothing, is refused`() {
        val vm = PenerimaanPiutangViewModel(RepositorySwitcher(session), session).also { vms += it }
        awaitUntil { vm.state.piutangTrx.trxNo.isNotBlank() }
        // The checks run in order (customer, then amount, then balance), and each refusal sets the
        // toast synchronously.
        vm.saveTransaction()
        assertEquals("Pilih Customer terlebih dahulu", vm.state.toastMessage)
        vm.onCustomerSelected(CustomerModel("C1", "Budi", saldo = 100000.0))
        awaitUntil { vm.state.listFaktur.isNotEmpty() }
        vm.onFakturSelected(vm.state.listFaktur.single())
        vm.saveTransaction()
        assertEquals("Nominal bayar harus lebih besar dari 0", vm.state.toastMessage)
        vm.onJumlahChange(150000.0)
        vm.saveTransaction()
        // 150000 is more than the 100000 still open.
        assertEquals("Nominal bayar melebihi saldo!", vm.state.toastMessage)
        // None of the refused saves touched the invoice.
        assertEquals(100000.0, sisaJual())
    }

    /** The payable screen with supplier S1's invoice chosen and [jumlah] to pay. */
    private fun payable(jumlah: Double) = PembayaranHutangViewModel(RepositorySwitcher(session), session).also { vm ->
        vms += vm
        awaitUntil { vm.state.hutangTrx.trxNo.isNotBlank() }
        vm.onSupplierSelected(SupplierModel("S1", "Sumber", saldo = 80000.0))
        awaitUntil { vm.state.listFaktur.isNotEmpty() }
        vm.onFakturSelected(vm.state.listFaktur.single())
        vm.onJumlahChange(jumlah)
    }

    @Test
    fun `a full payable payment closes the purchase invoice`() {
        val vm = payable(90000.0)
        vm.saveTransaction()
        // The payable screen reports refusals in errorMessage, not in a toast; 90000 is more than
        // the 80000 open.
        assertEquals("Nominal bayar melebihi saldo!", vm.state.errorMessage)
        vm.onJumlahChange(80000.0)
        vm.saveTransaction()
        awaitUntil { vm.state.isSaveSuccess }
        assertEquals(0.0, sisaBeli())
        // newTransaction clears isSaveSuccess; the test waits for that, so the reset has run
        // before tearDown.
        vm.newTransaction()
        awaitUntil { !vm.state.isSaveSuccess }
    }

    @Test
    fun `switching supplier after picking an invoice leaves that invoice unpaid`() {
        runBlocking { db.beliDao().upsert(BeliHeadEntity("B9", "BL-9", "2026-01-02 10:00:00", "S2", "Lain", sisaFaktur = 50000.0)) }
        val vm = payable(30000.0)
        // Choosing S2 after BL-1 was picked, and entering the amount again, must leave BL-1
        // untouched, as the check on 80000 confirms.
        vm.onSupplierSelected(SupplierModel("S2", "Lain", saldo = 50000.0))
        awaitUntil { vm.state.listFaktur.any { it.noTrx == "BL-9" } }
        vm.onJumlahChange(30000.0)
        vm.saveTransaction()
        awaitUntil { vm.state.isSaveSuccess }
        assertEquals(80000.0, sisaBeli())
        vm.newTransaction()
        awaitUntil { !vm.state.isSaveSuccess }
    }

    @Test
    fun `a payable paid by giro is kept as giro, not cash, and enters the giro register`() {
        val vm = payable(30000.0)
        vm.onMetodeBayarChange("bg")
        vm.onNoBGChange("BG-5")
        vm.saveTransaction()
        awaitUntil { vm.state.isSaveSuccess }
        // The payable screen's history is loaded only when asked, so loadHistory is called before
        // it is read.
        vm.loadHistory()
        awaitUntil { vm.state.recentHistory.isNotEmpty() }
        val row = vm.state.recentHistory.single()
        // The payable history names its method field cara, where the receivable one uses
        // metodeBayar; the payment counts wholly as non-cash.
        assertEquals(Triple("bg", 0.0, 30000.0), Triple(row.cara, row.tunai, row.nonTunai))
        assertEquals(listOf("BG-5", "HUTANG", "KELUAR"), runBlocking { loadBilyetGiro("BEREDAR") }.single().let { listOf(it.nomorBG, it.referensiModul, it.jenis) })
    }

    @Test
    fun `a payable payment with no invoice lowers the oldest invoices first, delete gives back exactly that, restore takes it again`() = runBlocking {
        // A second S1 invoice, BL-2, open for 40000 and dated later; S1 is stored as a supplier so
        // that its saldo can be read.
        db.beliDao().upsert(BeliHeadEntity("B2", "BL-2", "2026-01-03 10:00:00", "S1", "Sumber", sisaFaktur = 40000.0))
        db.supplierDao().upsert(SupplierEntity("S1", "S1", "Sumber"))
        val repo = HutangRepository()
        fun sisa() = runBlocking { listOf(sisaBeli(), db.beliDao().selectByNoTrx("BL-2")!!.sisaFaktur) }
        // H1 names no invoice and pays 100000, oldest first: BL-1 goes from 80000 to 0, and the
        // remaining 20000 takes BL-2 from 40000 to 20000.
        repo.insertHutang(HutangModel("H1", "HT-1", "2026-01-04", "S1", "Sumber", bayar = 100000.0))
        assertEquals(listOf(0.0, 20000.0), sisa())
        // The supplier's saldo is what stays open: 0 + 20000.
        assertEquals(20000.0, SupplierRepository().getSupplierByKode("S1")!!.saldo)
        // H2 pays 20000 straight onto B2, bringing BL-2 to 0.
        repo.insertHutang(HutangModel("H2", "HT-2", "2026-01-05", "S1", "Sumber", fakturTrxNo = "B2", bayar = 20000.0))
        // Deleting H1 gives back exactly its own shares, 80000 to BL-1 and 20000 to BL-2; H2's
        // 20000 stays applied.
        repo.deleteHutang("H1")
        assertEquals(listOf(80000.0, 20000.0), sisa())
        // Undelete takes the same 80000 and 20000 again, so both invoices close.
        repo.undeleteHutang("H1")
        assertEquals(listOf(0.0, 0.0), sisa())
    }

    @Test
    fun `without the Editing right a delete waits for a supervisor's password`() = runBlocking {
        // The cashier's role lacks Editing; an ADMIN role with Editing and a supervisor user
        // holding that role and a stored password are seeded for the approval.
        session.setCurrentHakAkses(HakAksesEntity("KSR", "KASIR", "Penjualan"))
        db.hakAksesDao().upsert(HakAksesEntity("ADM", "ADMIN", "Editing"))
        db.userDao().upsert(snr.keikopos.db.entities.UserEntity("U1", "spv", "Supervisor", "rahasia", "ADMIN", 0, 0, 0))
        val vm = payable(30000.0)
        vm.saveTransaction()
        awaitUntil { vm.state.isSaveSuccess }
        vm.loadHistory()
        awaitUntil { vm.state.recentHistory.isNotEmpty() }
        vm.deleteHistory(vm.state.recentHistory.single())
        awaitUntil { vm.state.authState.showAuthDialog }
        // The pending delete has not run yet: the invoice still holds 80000 - 30000.
        assertEquals(50000.0, sisaBeli())
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        // A wrong password is rejected synchronously, and the dialog stays open with the error.
        assertEquals("Password salah", vm.state.authState.authError)
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        // The supervisor's password lets the delete run, returning the 30000 and closing the
        // dialog.
        awaitUntil { sisaBeli() == 80000.0 }
        assertTrue(!vm.state.authState.showAuthDialog)
    }
}
