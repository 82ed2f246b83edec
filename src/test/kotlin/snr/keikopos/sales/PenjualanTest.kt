/*
 * Exercises the till: PenjualanViewModel through its input and action methods, ReceiptService
 * through a CapturePrinter, and PenjualanFullScreenBinding through Compose UI tests. SalesFixture
 * gives each test a fresh data folder with items A (taxable, 10000) and B (5000) in stock at TK, A
 * also at GD, and a supervisor user with Penjualan and Editing rights. A test builds a view model
 * with till() and feeds it as a cashier would. It then checks the saved heads and details, stock,
 * batch stock, void and override logs, and the printed receipt text. Tests that set an access
 * right on the shared SessionManager set it back to null.
 */
package snr.keikopos.sales

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DashboardSummaryHelper
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.runScreenTest
import snr.keikopos.global.setTestContent
import snr.keikopos.global.waitForText
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.JualDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Receipts land here instead of a printer queue. */
class CapturePrinter : PrinterManager {
    /**
     * Each receipt is appended in print order, so the tests read printed.single() or
     * printed.last().
     */
    val printed = mutableListOf<String>()
    override fun printReceipt(printerName: String, text: String) { printed += text }
    /**
     * ISO_8859_1 maps each byte to one character, so bitmap bytes are kept one for one.
     */
    override fun printBitmap(printerName: String, data: ByteArray) { printed += String(data, Charsets.ISO_8859_1) }
}

/** A temporary data folder with two items in stock at TK, a second location and a supervisor. */
abstract class SalesFixture {
    @TempDir
    lateinit var dir: File
    /**
     * A getter, so it reads DatabaseHelper.database on each use instead of holding the one from
     * before seed closes it.
     */
    val db get() = DatabaseHelper.database
    val printer = CapturePrinter()

    @BeforeEach
    fun seed() = runBlocking {
        // Closes any database left open, then points keikopos.dataDir at this test's temp folder
        // before anything is written.
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
        // Printer name struk and width 58, which the receipt test shows maps to 32 columns.
        AppSettingService().apply { printerName = "struk"; printerWidth = 58 }
        db.lokasiDao().upsert(LokasiEntity("1", "TK", "Toko"))
        db.lokasiDao().upsert(LokasiEntity("2", "GD", "Gudang"))
        db.barangDao().upsert(BarangEntity(id = "A", kode = "A", nama = "Apel", satuan = "PCS", harga = 10000.0, bkp = 1))
        db.barangDao().upsert(BarangEntity(id = "B", kode = "B", nama = "Beras", satuan = "KG", harga = 5000.0))
        db.stockDao().upsert(StockEntity("TKA", "A", "TK", stok = 10.0))
        db.stockDao().upsert(StockEntity("TKB", "B", "TK", stok = 20.0))
        db.stockDao().upsert(StockEntity("GDA", "A", "GD", stok = 5.0))
        // The tests type spv as the supervisor PIN and rahasia as the password in the auth dialog.
        db.hakAksesDao().upsert(HakAksesEntity("H1", "SPV", "Penjualan,Editing"))
        db.userDao().upsert(UserEntity("U1", "spv", "spv", "rahasia", "SPV"))
    }

    @AfterEach
    fun close() = DatabaseHelper.close()

    /**
     * first throws NoSuchElementException when the item has no stock row at that location.
     */
    fun stok(kode: String, lokasi: String = "TK") = runBlocking { db.stockDao().selectByKode(kode).first { it.lokasi == lokasi }.stok }
    /**
     * Every till shares the SessionManager singleton and the fixture's capturing printer.
     */
    fun till() = PenjualanViewModel(RepositorySwitcher(), SessionManager.getInstance(), ReceiptService(printer))
}

class PenjualanTest : SalesFixture() {
    /**
     * The order matters: the code is looked up first, then qty and discount are set on the
     * looked-up item before it is added.
     */
    private fun PenjualanViewModel.add(kode: String, qty: String = "1", disc: String = "0") {
        onKodeInputChange(kode)
        addFromKodeInput()
        onQtyInputChange(qty)
        onItemDiscInputChange(disc)
        addItemToCart()
    }

    @Test
    fun `a cash sale of two items saves with the next number, lowers stock and prints both items`() {
        val vm = till()
        val noTrx = vm.state.noTrx
        vm.add("A", "2", "1000")
        vm.add("B")
        // A gives 2 x 10000 less the 1000 discount = 19000, and B adds 5000, for a total of 24000.
        // The 1000 comes off the line once, not per unit.
        assertEquals(24000.0, vm.state.totalBayar)
        vm.onCashInputChange("30000")
        // Cash 30000 against 24000 leaves 6000 in change, and print = true sends one receipt to
        // the printer.
        vm.saveTransaction(print = true)

        val head = runBlocking { db.jualDao().selectByNoTrx(noTrx) }!!
        assertEquals(24000.0, head.total)
        assertEquals(1, head.lunas)
        assertEquals(8.0, stok("A"))
        assertEquals(19.0, stok("B"))
        assertEquals(6000.0, vm.state.lastChange)
        assertTrue(vm.state.showChangeModal && vm.state.cartItems.isEmpty())
        // The next sale gets a new number once this one is saved.
        assertNotEquals(noTrx, vm.state.noTrx)
        val receipt = printer.printed.single()
        // The message argument names the missing text when an assertion fails.
        listOf("Apel", "Beras", "GRAND TOTAL", "24,000", "KEMBALI", "6,000", noTrx).forEach { assertTrue(it in receipt, it) }
    }

    @Test
    fun `a printer failure keeps the sale and says so`() {
        val broken = object : PrinterManager {
            // A printer that cannot be found; the sale must still be saved.
            override fun printReceipt(printerName: String, text: String) = throw IllegalStateException("Printer 'struk' tidak ditemukan")
            override fun printBitmap(printerName: String, data: ByteArray) = Unit
        }
        val vm = PenjualanViewModel(RepositorySwitcher(), SessionManager.getInstance(), ReceiptService(broken))
        vm.add("A")
        vm.onCashInputChange("10000")
        vm.saveTransaction(print = true)
        // Stock fell from 10 to 9, so the print failure did not undo the sale.
        assertEquals(9.0, stok("A"))
        assertEquals(ToastLevel.Warning, vm.state.toastLevel)
        assertTrue("gagal mencetak: Printer 'struk' tidak ditemukan" in vm.state.toastMessage!!)
    }

    @Test
    fun `an unknown code and a zero qty are refused`() {
        val vm = till()
        vm.onKodeInputChange("ZZZ")
        vm.addFromKodeInput()
        assertEquals(ToastLevel.Danger, vm.state.toastLevel)
        assertTrue("tidak ditemukan" in vm.state.toastMessage!!)
        // Qty 0 is refused when the line is added, leaving the cart empty.
        vm.add("A", "0")
        assertTrue(vm.state.cartItems.isEmpty())
        assertEquals("Qty harus lebih dari 0", vm.state.toastMessage)
        // Saving an empty cart is refused with its own message.
        vm.saveTransaction()
        assertEquals("Keranjang masih kosong", vm.state.toastMessage)
    }

    @Test
    fun `a card payment keeps its EDC bank and card number`() {
        val vm = till()
        val noTrx = vm.state.noTrx
        vm.add("A")
        // With no cash and the card on, the full 10000 goes to nonTunai.
        vm.onCashInputChange("0")
        vm.toggleCardPayment(true)
        vm.onBankInputChange("BCA")
        vm.onNoKartuInputChange("4111222233334444")
        vm.saveTransaction()
        val head = runBlocking { db.jualDao().selectByNoTrx(noTrx) }!!
        assertEquals(10000.0, head.nonTunai)
        assertEquals("BCA" to "4111222233334444", head.bank to head.noKartu)
    }

    @Test
    fun `an underpaid sale asks first and is then saved as a receivable`() {
        val vm = till()
        val noTrx = vm.state.noTrx
        vm.add("A")
        vm.onCashInputChange("4000")
        // Cash of 4000 against 10000 raises the underpaid confirmation instead of saving.
        vm.saveTransaction()
        assertTrue(vm.state.showUnderpaidConfirmation)
        // Answering No saves the sale unpaid: lunas 0, sisa 10000 - 4000 = 6000, tunai 4000.
        vm.handleUnderpaidNo()
        val head = runBlocking { db.jualDao().selectByNoTrx(noTrx) }!!
        assertEquals(0, head.lunas)
        assertEquals(6000.0, head.sisa)
        assertEquals(4000.0, head.tunai)
    }

    @Test
    fun `the underpaid rest can go on the card`() {
        val vm = till()
        vm.add("A")
        vm.onCashInputChange("4000")
        vm.saveTransaction()
        // Answering Yes switches to card payment for the 6000 left, so no change is due.
        vm.handleUnderpaidYes()
        assertTrue(vm.state.isCardPayment)
        assertEquals(6000.0, vm.state.card)
        assertEquals(0.0, vm.state.kembali)
    }

    @Test
    fun `final discount and PPN on taxable lines only`() {
        // PPN at 11 percent applies to bkp lines only; A is bkp and B is not.
        AppSettingService().setItem("ppn_rate", "11")
        val vm = till()
        vm.add("A")          // taxable 10000
        vm.add("B", "2")     // not taxable 10000
        vm.onDiscAkhirInputChange("2000")
        assertEquals(18000.0, vm.state.grandTotal)
        // 9000 matches A's 10000 less its half share of the 2000 discount, since A is 10000 of the
        // 20000 subtotal. Then 11 percent of 9000 = 990, and 18000 + 990 = 18990.
        assertEquals(9000.0, vm.state.dpp)
        assertEquals(990.0, vm.state.ppnAmount, 1e-6)
        assertEquals(18990.0, vm.state.totalBayar, 1e-6)
        // 25000 exceeds the 20000 subtotal and is refused on save.
        vm.onDiscAkhirInputChange("25000")
        vm.saveTransaction()
        assertEquals("Diskon akhir melebihi subtotal", vm.state.toastMessage)
    }

    @Test
    fun `customer type price and multi-price satuan set the line price`() = runBlocking {
        db.customerTypeDao().upsert(CustomerTypeEntity("GR", "GROSIR", sortOrder = 1))
        // A costs 9000 for GROSIR. Customer C1 has that price type, so adding A picks that price.
        db.barangHargaCustomerDao().upsert(BarangHargaCustomerEntity("P1", "A", "GR", 9000.0))
        db.customerDao().upsert(CustomerEntity("C1", "C1", "Toko Maju", tipeHarga = "GROSIR"))
        db.barangMultiPriceDao().upsert(BarangMultiPriceEntity("M1", "A", qtyMin = 12.0, harga = 100000.0, satuan = "LUSIN"))
        val vm = till()
        vm.onCustomerKodeChange("C1")
        vm.addCustomerFromKodeInput()
        assertEquals("Toko Maju", vm.state.customerNama)
        vm.onKodeInputChange("A")
        vm.addFromKodeInput()
        assertEquals("GROSIR", vm.state.selectedHargaLabel)
        assertEquals(9000.0, vm.state.hargaInput.toDouble())
        // Choosing the Harga Jual entry by its label text switches back to the item's price of
        // 10000.
        vm.onHargaIdChange("Harga Jual \u2014 10,000")
        assertEquals(10000.0, vm.state.hargaInput.toDouble())
        vm.onSatuanChange("LUSIN")
        // LUSIN is a multi-price unit with qtyMin 12 and price 100000.
        assertEquals(100000.0, vm.state.hargaInput.toDouble())
        vm.addItemToCart()
        vm.onCashInputChange("100000")
        vm.saveTransaction()
        // 10 - 12 = -2: the LUSIN line takes out 12 base units, and stock may go below zero.
        assertEquals(-2.0, stok("A"))
    }

    @Test
    fun `a line's batch is chosen in the batch dialog, otherwise the first to expire is sold`() = runBlocking {
        db.batchStockDao().upsert(BatchStockEntity("b1", "A", "B1", "2027-01-01", "TK", 2.0))
        // B1 expires first and holds 2; B2 expires later and holds 5.
        db.batchStockDao().upsert(BatchStockEntity("b2", "A", "B2", "2028-01-01", "TK", 5.0))
        val vm = till()
        vm.add("A", "3")
        vm.add("A", "1")
        vm.openBatchDialog(1)
        assertEquals(listOf("B1", "B2"), vm.state.batchDialogAvailable.map { it.noBatch })
        vm.onBatchDialogSelect("B2", "2028-01-01")
        vm.onCashInputChange("40000")
        vm.saveTransaction()
        val left = db.batchStockDao().selectByBarang("A").associate { it.noBatch to it.stok }
        assertEquals(mapOf("B1" to 0.0, "B2" to 3.0), left)
    }

    @Test
    fun `stock is lowered at the chosen location`() {
        val vm = till()
        // Stock is lowered at GD instead of TK: GD 5 - 2 = 3, while TK stays 10.
        vm.onLokasiChange("GD")
        vm.add("A", "2")
        vm.onCashInputChange("20000")
        vm.saveTransaction()
        assertEquals(3.0, stok("A", "GD"))
        assertEquals(10.0, stok("A"))
    }

    @Test
    fun `receipt lines fit 32 and 42 columns`() {
        val items = listOf(JualDetailModel(namaBarang = "Apel", qty = 1.0, satuan = "PCS", harga = 10000.0, subTotal = 10000.0))
        // A width of 58 maps to 32 characters per line and 80 maps to 42. Each pass prints into
        // the same CapturePrinter and reads the newest receipt.
        for ((width, cpl) in listOf(58 to 32, 80 to 42)) {
            AppSettingService().printerWidth = width
            ReceiptService(printer).printSalesReceipt("T1", "UMUM", items, 10000.0, 0.0, 10000.0, 10000.0, 0.0, 0.0)
            val lines = printer.printed.last().split("\n")
            assertTrue("-".repeat(cpl) in lines)
            // The GRAND TOTAL line, after the escape sequence in front of it, fills exactly the
            // line width.
            assertEquals(cpl, lines.first { "GRAND TOTAL" in it }.substringAfter("\u001BE\u0001").length)
        }
    }

    @Test
    fun `a void needs a reason and above the limit a supervisor, and is logged`() {
        val vm = till()
        // 25 x 10000 = 250000, the total the void log must hold, which is large enough here to
        // need a supervisor.
        vm.add("A", "25")
        vm.showVoidReason()
        vm.onVoidReasonChange("ab")
        // A reason of two characters is refused: the dialog stays open and the cart keeps its
        // line.
        vm.confirmVoid()
        assertTrue(vm.state.showVoidReasonDialog && vm.state.cartItems.isNotEmpty())
        vm.onVoidReasonChange("salah input")
        vm.confirmVoid()
        assertTrue(vm.state.showSupervisorPinDialog)
        vm.onSupervisorPinChange("kasir")
        // kasir is refused as the PIN, while spv is accepted and leads on to the password dialog.
        vm.confirmSupervisorPin()
        assertTrue(vm.state.supervisorPinError != null)
        vm.onSupervisorPinChange("spv")
        vm.confirmSupervisorPin()
        assertTrue(vm.state.authState.showAuthDialog && vm.state.cartItems.isNotEmpty())
        vm.onAuthPasswordChange("rahasia")
        // Only after the password is the cart cleared and one VOID logged with the cart total.
        vm.confirmAuth()
        assertTrue(vm.state.cartItems.isEmpty())
        val log = runBlocking { db.jualVoidDao().selectAllList() }.single()
        assertEquals(250000.0, log.total)
        assertEquals("VOID", log.voidType)
    }

    @Test
    fun `history lists sales, reprints the same receipt, delete hides it and restore brings it back`() {
        val vm = till()
        vm.add("A"); vm.onCashInputChange("10000"); vm.saveTransaction(print = true)
        vm.add("B"); vm.onCashInputChange("5000"); vm.saveTransaction()
        vm.toggleHistory()
        assertEquals(2, vm.state.historyList.size)
        // The first sale is found by its total of 10000, not by its position.
        val index = vm.state.historyList.indexOfFirst { it.total == 10000.0 }
        vm.reprintTransaction(index)
        assertTrue("** REPRINT **" in printer.printed.last())
        // Everything before NO. TRX is the same in the original and the reprint; the REPRINT mark
        // is checked separately.
        assertEquals(printer.printed.first().substringBefore("NO. TRX"), printer.printed.last().substringBefore("NO. TRX"))
        // Grants Editing so that delete needs no supervisor; the right is reset to null at the
        // end.
        SessionManager.getInstance().setCurrentHakAkses(HakAksesEntity("H1", "SPV", "Editing"))
        vm.cancelTransaction(index)
        assertEquals(1, vm.state.historyList[index].isDeleted)
        // Deleting returns the sold unit, bringing A back to 10, and undelete takes it out again
        // to 9.
        assertEquals(10.0, stok("A"))
        runBlocking { snr.keikopos.feature.transaksi.penjualan.PenjualanHistoryActions.undeleteHistoryTransaction(vm, vm.state.historyList[index]) }
        assertEquals(0, vm.state.historyList[index].isDeleted)
        assertEquals(9.0, stok("A"))
        SessionManager.getInstance().setCurrentHakAkses(null)
    }

    @Test
    fun `deleting from history without the right asks a supervisor`() {
        val vm = till()
        vm.add("A"); vm.onCashInputChange("10000"); vm.saveTransaction()
        vm.toggleHistory()
        // Without Editing in the session, delete opens the auth dialog.
        vm.cancelTransaction(0)
        assertTrue(vm.state.authState.showAuthDialog)
        vm.onAuthPasswordChange("salah")
        // A wrong password leaves the sale undeleted, and rahasia then deletes it.
        vm.confirmAuth()
        assertEquals(0, vm.state.historyList[0].isDeleted)
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        assertEquals(1, vm.state.historyList[0].isDeleted)
    }

    @Test
    fun `a sale stores each line's cost and Home shows profit as sales less cost less the final discount`() = runBlocking<Unit> {
        // Item A now has hpp 6000, while batch B1 was bought at hpp 5500 on purchase P1.
        db.barangDao().upsert(BarangEntity(id = "A", kode = "A", nama = "Apel", satuan = "PCS", harga = 10000.0, hpp = 6000.0, bkp = 1))
        db.batchStockDao().upsert(BatchStockEntity("b1", "A", "B1", "2027-01-01", "TK", 5.0))
        db.beliDao().upsert(BeliHeadEntity("P1", "P1", "2026-01-02 10:00:00"))
        db.beliDao().upsertDetail(BeliDetailEntity("P1-1", "P1", 1, "A", hpp = 5500.0, qty = 5.0, noBatch = "B1"))
        val vm = till()
        val noTrx = vm.state.noTrx
        vm.add("A", "2")
        vm.openBatchDialog(0); vm.onBatchDialogSelect("B1", "")
        vm.add("A")
        vm.add("B", "2")
        vm.onDiscAkhirInputChange("1000")
        vm.onCashInputChange("50000")
        vm.saveTransaction()
        // 2 x 5500 = 11000 for the line on B1, 1 x 6000 for the line without a chosen batch, and 0
        // for B, which has no hpp.
        assertEquals(listOf(11000.0, 6000.0, 0.0), db.jualDao().selectDetailsByNoTrx(noTrx).sortedBy { it.noUrut }.map { it.subHpp })
        val today = DateTimeUtils.getCurrentDateTimeString().take(10)
        // Sales are 2 x 10000 + 10000 + 2 x 5000 = 40000 and cost is 11000 + 6000 = 17000. Less
        // the 1000 final discount, profit is 22000.
        assertEquals(40000.0 - 17000.0 - 1000.0, DashboardSummaryHelper.forceRecompute(today, today).totalLaba)
    }

    @Test
    fun `deleting, restoring and editing a sale move its batch stock as the save did`() = runBlocking<Unit> {
        db.batchStockDao().upsert(BatchStockEntity("b1", "A", "B1", "2027-01-01", "TK", 2.0))
        db.batchStockDao().upsert(BatchStockEntity("b2", "A", "B2", "2028-01-01", "TK", 5.0))
        // Batch stocks in the order the DAO returns them, which the assertions read as B1 then B2.
        fun batches() = runBlocking { db.batchStockDao().selectByBarang("A").map { it.stok } }
        SessionManager.getInstance().setCurrentHakAkses(HakAksesEntity("H1", "SPV", "Editing"))
        val vm = till()
        vm.add("A")
        vm.add("A")
        // The first line falls to B1 and the second is set to B2, so each batch loses one.
        vm.openBatchDialog(1); vm.onBatchDialogSelect("B2", "")
        vm.onCashInputChange("20000"); vm.saveTransaction()
        assertEquals(listOf(1.0, 4.0), batches())
        vm.toggleHistory()
        vm.cancelTransaction(0)
        // Cancelling puts both batches and the TK stock back.
        assertEquals(listOf(2.0, 5.0), batches())
        assertEquals(10.0, stok("A"))
        vm.restoreTransaction(0)
        assertEquals(listOf(1.0, 4.0), batches())
        vm.editTransaction(0)
        vm.saveTransaction()
        // Editing and saving with no changes keeps the batches where they were and the TK stock at
        // 10 - 2 = 8.
        assertEquals(listOf(1.0, 4.0), batches())
        assertEquals(8.0, stok("A"))
        SessionManager.getInstance().setCurrentHakAkses(null)
    }

    @Test
    fun `an edited sale keeps its date and its cash and card split`() = runBlocking<Unit> {
        val vm = till()
        val noTrx = vm.state.noTrx
        vm.add("A", "2")
        // Cash of 5000 with the card on: the card takes the remaining 20000 - 5000 = 15000.
        vm.onCashInputChange("5000"); vm.toggleCardPayment(true)
        vm.saveTransaction()
        val dated = DateTimeUtils.getCurrentDateTimeString().take(10) + " 00:00:01"
        // Moves the sale to 00:00:01 today, so a kept date can be told apart from a fresh
        // timestamp.
        db.execute("UPDATE jual_head SET tanggal = ? WHERE noTrx = ?", dated, noTrx)
        SessionManager.getInstance().setCurrentHakAkses(HakAksesEntity("H1", "SPV", "Editing"))
        vm.toggleHistory()
        vm.editTransaction(0)
        // The access right is needed only to open the edit; the save below runs without it.
        SessionManager.getInstance().setCurrentHakAkses(null)
        assertEquals(listOf(5000.0, 15000.0), listOf(vm.state.cash, vm.state.card))
        vm.saveTransaction()
        val head = db.jualDao().selectByNoTrx(noTrx)!!
        assertEquals(listOf(dated, 5000.0, 15000.0), listOf(head.tanggal, head.tunai, head.nonTunai))
    }

    @Test
    fun `Rekap Kasir counts a sale's cash less its change once`() = runBlocking<Unit> {
        val vm = till()
        vm.add("A")
        vm.onCashInputChange("15000")
        vm.saveTransaction()
        val rekap = RekapKasirViewModel(SessionManager.getInstance(), RepositorySwitcher())
        // The view model loads in the background, so this polls until loading is done and the list
        // is non-empty, for up to 10 seconds.
        withTimeout(10_000) { while (rekap.state.isLoading || rekap.state.list.isEmpty()) delay(50) }
        // Cash of 15000 for a 10000 sale leaves 5000 in change, and both figures hold only the net
        // 10000.
        assertEquals(listOf(10000.0, 10000.0), rekap.state.list.single().let { listOf(it.jualTunai, it.tunai) })
    }

    @Test
    fun `a line whose price or discount the cashier changed is listed in Diskon Override, the till's own prices are not`() = runBlocking<Unit> {
        db.barangMultiPriceDao().upsert(BarangMultiPriceEntity("M1", "A", qtyMin = 12.0, harga = 100000.0, satuan = "LUSIN"))
        val vm = till()
        val noTrx = vm.state.noTrx
        // A in LUSIN at the till's own multi-price, which is not an override.
        vm.onKodeInputChange("A"); vm.addFromKodeInput(); vm.onSatuanChange("LUSIN"); vm.addItemToCart()
        vm.onKodeInputChange("A"); vm.addFromKodeInput(); vm.onQtyInputChange("2"); vm.onHargaInputChange("9000")
        // A x 2 at 9000 with a 500 discount, so both price and discount were changed by the
        // cashier.
        vm.onItemDiscInputChange("500"); vm.addItemToCart()
        vm.add("B")
        vm.onCashInputChange("200000"); vm.saveTransaction()
        val today = DateTimeUtils.getCurrentDateTimeString().take(10)
        val o = db.diskonOverrideDao().selectByPeriod("$today 00:00:00", "$today 23:59:59").single()
        // selisih 2500 = (10000 - 9000) x 2 + (500 - 0).
        assertEquals(listOf(noTrx, "A", 10000.0, 9000.0, 0.0, 500.0, 2500.0),
            listOf(o.noTrx, o.kodeBarang, o.hargaAsli, o.hargaBaru, o.discAsli, o.discBaru, o.selisih))
        // Edited from history: a price changed there is listed too, the lines already listed or not changed stay as they were.
        SessionManager.getInstance().setCurrentHakAkses(HakAksesEntity("H1", "SPV", "Editing"))
        vm.toggleHistory(); vm.editTransaction(0)
        SessionManager.getInstance().setCurrentHakAkses(null)
        // Line index 2 is B, and its price of 5000 is changed to 4000 in the edit.
        vm.openEditItem(2); vm.onEditHargaChange("4000"); vm.saveEditItem()
        vm.saveTransaction()
        // A's row stays single and unchanged, while B's edited price adds one row.
        assertEquals(listOf(Triple("A", 10000.0, 9000.0), Triple("B", 5000.0, 4000.0)),
            db.diskonOverrideDao().selectByPeriod("$today 00:00:00", "$today 23:59:59").map { Triple(it.kodeBarang, it.hargaAsli, it.hargaBaru) }.sortedBy { it.first })
    }

    @Test
    fun `a held cart comes back intact, also in a new till, and dropping it is logged as abandoned`() {
        val vm = till()
        // 3 x 10000 less 500 = 29500.
        vm.add("A", "3", "500")
        vm.openPendingSave()
        vm.confirmPendingSave()
        assertTrue(vm.state.cartItems.isEmpty())
        // A new till reads the held cart back, so the hold was stored and not only kept in the
        // first view model.
        val held = till().state.pendingList.single()   // kept in the data folder
        vm.applyPending(held)
        assertEquals(29500.0, vm.state.subtotal)
        assertTrue(vm.state.pendingList.isEmpty())
        // Applying removes the cart from the held list and closes the list.
        assertFalse(vm.state.isPendingVisible)
        vm.showVoidReason()
        vm.onVoidReasonChange("tidak jadi")
        // Voiding the restored cart logs it as ABANDON with its 29500.
        vm.confirmVoid()
        vm.add("B")
        // Removing a single line logs REMOVE with that line's 5000.
        vm.removeItem(0)
        assertEquals(listOf("ABANDON" to 29500.0, "REMOVE" to 5000.0),
            runBlocking { db.jualVoidDao().selectAllList() }.map { it.voidType to it.total }.sortedBy { it.first })
    }
}

/**
 * Covers features beside the plain sale: prepaid and postpaid payments, prescriptions and the
 * plan's transaction quota.
 */
class PenjualanExtrasTest : SalesFixture() {
    @Test
    fun `a prepaid purchase through the provider stand-in is recorded and its receipt printed`() {
        // A local provider stub, with ppob_url pointed at its port.
        val server = stubs.PpobServer(0, null).also { it.start() }
        try {
            AppSettingService().setItem("ppob_url", "http://127.0.0.1:${server.port}")
            val vm = PenjualanViewModel(RepositorySwitcher(), SessionManager.getInstance(), ReceiptService(printer),
                snr.keikopos.feature.transaksi.penjualan.PpobService("key"))
            vm.onServiceSelect("08123456789")
            vm.openFindMopul()
            assertTrue(vm.state.isFindMopulVisible)
            val product = snr.keikopos.feature.transaksi.penjualan.PpobService("key").priceList().first { it.code == "PLN20" }
            // Picking PLN20 for the number buys it, giving one SUKSES entry and one receipt that
            // names the number.
            vm.onMopulSelectedFromModal(product)
            assertEquals("SUKSES", vm.state.prepaidList.single().status)
            assertTrue("08123456789" in printer.printed.single())
            vm.openPrepaidList()
            assertEquals(1, vm.state.prepaidList.size)
            vm.onServiceSelect("5512345")
            vm.openPostpaidList()
            vm.onPostpaidSelected(vm.state.postpaidList.first())
            vm.payPostpaid(vm.state.selectedPostpaidItem!!)
            // Paying before the bill is checked is refused.
            assertEquals("Cek tagihan dulu", vm.state.toastMessage)
            vm.checkPostpaidStatus(vm.state.selectedPostpaidItem!!)
            // After the check, the first payment sets tglBayar, and a second payment is refused as
            // already paid.
            vm.payPostpaid(vm.state.selectedPostpaidItem!!)
            assertTrue(vm.state.selectedPostpaidItem!!.tglBayar != null)
            vm.payPostpaid(vm.state.selectedPostpaidItem!!)
            assertTrue("sudah dibayar" in vm.state.toastMessage!!)
        } finally {
            // Stopped in finally, so a failed assertion does not leave the stub running.
            server.stop()
        }
    }

    @Test
    fun `prescription lines land in the cart and the sale is written on the prescription`() = runBlocking {
        // a prescription without a medicine line is not stored
        assertTrue(snr.keikopos.feature.transaksi.resep.saveResep("Budi", "", listOf(snr.keikopos.feature.transaksi.resep.ResepItemUi())).isEmpty())
        // A prescription with only an empty ResepItemUi returns no details and stores no head.
        assertTrue(db.resepHeadDao().selectAllList().isEmpty())
        val details = snr.keikopos.feature.transaksi.resep.saveResep("Budi", "dr. Ani",
            listOf(snr.keikopos.feature.transaksi.resep.ResepItemUi(kodeBarang = "A", qty = 2.0, aturanPakai = "3x1")))
        val vm = till()
        val noTrx = vm.state.noTrx
        // The prescription details become cart lines: A with qty 2.
        vm.addResepDetails(details)
        assertEquals(listOf("Apel" to 2.0), vm.state.cartItems.map { it.namaBarang to it.qty })
        // The label text for the prescription carries its usage rule.
        assertTrue("Aturan: 3x1" in snr.keikopos.feature.transaksi.resep.EtiketPrinter.generateAllEtiket(details.single().noResep))
        vm.onCashInputChange("20000")
        vm.saveTransaction()
        // Saving the sale writes its noTrx onto the prescription head.
        assertEquals(noTrx, db.resepHeadDao().selectByNoResep(details.single().noResep)!!.noTrx)
    }

    @Test
    fun `the plan's transaction quota stops a sale and asks to upgrade`() {
        // A quota of one transaction, so the first sale is saved and the second is blocked.
        AppSettingService().setItem("master_transaksi_multi", "1")
        try {
            val vm = till()
            vm.onKodeInputChange("A"); vm.addFromKodeInput(); vm.addItemToCart()
            vm.onCashInputChange("10000"); vm.saveTransaction()
            vm.onKodeInputChange("A"); vm.addFromKodeInput(); vm.addItemToCart()
            vm.onCashInputChange("10000"); vm.saveTransaction()
            // The second save opens the upgrade dialog and stores nothing.
            assertTrue(vm.state.showUpgradeDialog)
            assertEquals(1, runBlocking { db.jualDao().selectAllList() }.size)
        } finally {
            // Cleared in finally, so a failed assertion does not leave the quota set.
            AppSettingService().setItem("master_transaksi_multi", null)
        }
    }
}

/** The till as its own window shows it: PenjualanFullScreenBinding alone on a navigator. */
@OptIn(ExperimentalTestApi::class)
class PenjualanScreenTest : SalesFixture() {
    /**
     * Counts calls of the close callback passed to the binding.
     */
    private var closed = 0
    private fun ComposeUiTest.openTill() = setTestContent { Navigator(PenjualanFullScreenBinding({}, mutableStateOf(false), { closed++ })) }

    @Test
    fun `Back closes the till window, with items in the cart after the void with its reason`() = runScreenTest {
        openTill()
        onNodeWithContentDescription("Kembali").performClick()
        // With an empty cart, Back asks only to confirm and then closes.
        onNodeWithText("Ya Batalkan").performClick()
        waitForIdle()
        assertEquals(1, closed)

        onNodeWithText("Scan Barcode / Cari (F5)").performTextInput("A")
        onNodeWithText("Scan Barcode / Cari (F5)").performImeAction()
        // Scanning A and pressing the IME action adds 1 PCS at 10000.
        waitForText("1 PCS x 10,000")
        onNodeWithContentDescription("Kembali").performClick()
        // With items in the cart, Back asks to log a void and then for a reason of at least 3
        // characters before closing.
        onNodeWithText("Ya, Catat Void").performClick()
        onNodeWithText("Alasan* (min 3 karakter)").performTextInput("salah input")
        onNodeWithText("Ya, Batalkan").performClick()
        waitForIdle()
        assertEquals(2, closed)
        // The cart of one A is logged once as VOID.
        assertEquals("VOID", runBlocking { db.jualVoidDao().selectAllList() }.single().voidType)
    }

    @Test
    fun `F5 opens the item picker and the picked item lands in the cart`() = runScreenTest {
        openTill()
        // Clicks the field first so that it has focus when F5 is pressed.
        onNodeWithText("Scan Barcode / Cari (F5)").performClick()
        onNodeWithText("Scan Barcode / Cari (F5)").performKeyInput { pressKey(Key.F5) }
        waitForText("B - Beras")
        // Picking B from the list adds 1 KG at 5000.
        onNodeWithText("B - Beras").performClick()
        waitForText("1 KG x 5,000")
    }

    @Test
    fun `the scanner dialog closes after OK with the item in the cart`() = runScreenTest {
        openTill()
        onNodeWithContentDescription("Scan barcode").performClick()
        onNodeWithText("Kode").performTextInput("A")
        onNodeWithText("OK").performClick()
        waitForText("1 PCS x 10,000")
        // onAllNodesWithText matches the whole text by default, so the search field's longer label
        // is not counted; no node reading exactly Scan Barcode is left.
        assertTrue(onAllNodesWithText("Scan Barcode").fetchSemanticsNodes().isEmpty())
    }
}
