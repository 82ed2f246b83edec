/*
 * Drives the stock-transfer view model end to end against a database opened in a temporary folder,
 * and reads stock at source TK and destination GD after each action. Every test waits until the
 * view model has a transaction number and source location before acting. Each later asynchronous
 * step is followed by an awaitUntil on the state it should produce, because the view model does
 * its work in coroutines. Items reach the cart in the order a user follows: code, lookup,
 * quantity, Enter. The expected numbers start from item A holding 10 at TK and nothing at GD.
 */
package snr.keikopos.ops

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockViewModel
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TransferStockTest : OpsFixture() {
    /**
     * JUnit hands each test a new empty folder here, so every test opens its own data.
     */
    @TempDir lateinit var dir: File
    private lateinit var vm: TransferStockViewModel

    @BeforeEach
    fun setUp() {
        openData(dir)
        vm = TransferStockViewModel(RepositorySwitcher(session), session)
        // Both conditions mark the end of the view model's asynchronous start, so no test acts
        // while that initial load is still running.
        awaitUntil { vm.state.noTrx.isNotBlank() && vm.state.lokasiAsal == "TK" }
    }

    /**
     * The view model is cleared before the shared database is closed.
     */
    @AfterEach
    fun tearDown() { vm.clear(); DatabaseHelper.close() }

    /**
     * The quantity is typed only after the code lookup has set activeBarang, because
     * addFromKodeInput finishes asynchronously and typing earlier would race it.
     */
    private fun addItem(kode: String, qty: String) {
        vm.onKodeChange(kode)
        vm.addFromKodeInput()
        awaitUntil { vm.state.activeBarang != null }
        vm.onQtyChange(qty)
        vm.onQtyEnter()
    }

    @Test
    fun `a transfer of 3 moves them from TK to GD, and delete and undelete move them back and again`() {
        assertEquals("GD", vm.state.lokasiTujuan)
        addItem("A", "3")
        assertEquals(3.0, vm.state.cartItems.single().qty)
        // saveTransfer returns before the save is done; showSuccessModal marks its end.
        vm.saveTransfer()
        awaitUntil { vm.state.showSuccessModal }
        // 10 - 3 = 7 stay at TK and 3 arrive at GD.
        assertEquals(7.0, stok("A", "TK"))
        assertEquals(3.0, stok("A", "GD"))

        vm.loadHistory()
        awaitUntil { vm.state.historyList.isNotEmpty() }
        val head = vm.state.historyList.single()
        // Deleting takes two calls, confirm and then execute, and the confirm dialog flag clearing
        // marks the end of the work.
        vm.confirmDeleteHistory(head)
        vm.executeDeleteHistory()
        awaitUntil { !vm.state.showConfirmDeleteHistory }
        // The deletion reverses the movement, so TK is back to 10.
        assertEquals(10.0, stok("A", "TK"))
        // Undeleting applies the movement again, and its restore toast marks completion, leaving
        // TK at 7.
        vm.undeleteHistory(head)
        awaitUntil { vm.state.toastMessage?.contains("dipulihkan") == true }
        assertEquals(7.0, stok("A", "TK"))
    }

    @Test
    fun `an edited transfer is saved again under its number and moves only the new quantity`() {
        addItem("A", "3")
        vm.saveTransfer()
        awaitUntil { vm.state.showSuccessModal }
        vm.loadHistory()
        awaitUntil { vm.state.historyList.isNotEmpty() }
        val head = vm.state.historyList.single()
        // A new transaction first, so the edit below has to load the saved number and lines back
        // instead of finding them still in the cart.
        vm.newTransaction()
        awaitUntil { vm.state.noTrx != head.noTrx && vm.state.cartItems.isEmpty() }
        vm.editHistory(head)
        awaitUntil { vm.state.noTrx == head.noTrx && vm.state.cartItems.isNotEmpty() }
        // The loaded 3-unit line is replaced by a 5-unit one.
        vm.removeCartItem(0)
        addItem("A", "5")
        vm.saveTransfer()
        // GD reads 5, not 3 + 5, because the old movement is undone before the new one is applied,
        // and TK shows 10 - 5 = 5.
        awaitUntil { stok("A", "GD") == 5.0 }
        assertEquals(5.0, stok("A", "TK"))
    }

    @Test
    fun `2 DUS of 6 PCS move 12 PCS`() = runBlocking {
        // A DUS tier with qtyMin 6 makes one DUS worth 6 base units.
        db.barangMultiPriceDao().upsert(snr.keikopos.db.entities.BarangMultiPriceEntity("MP1", "A", qtyMin = 6.0, harga = 6000.0, satuan = "DUS"))
        vm.onKodeChange("A")
        vm.addFromKodeInput()
        // Waiting for more than one unit choice makes sure the DUS tier has loaded before it is
        // picked.
        awaitUntil { vm.state.activeBarang != null && vm.state.listMultiPrice.size > 1 }
        vm.onSatuanChange("DUS")
        vm.onQtyChange("2")
        vm.onQtyEnter()
        vm.saveTransfer()
        awaitUntil { vm.state.showSuccessModal }
        // 2 × 6 = 12 reach GD and TK goes from 10 to -2, so the transfer is not capped by the
        // stock on hand.
        assertEquals(12.0, stok("A", "GD"))
        assertEquals(-2.0, stok("A", "TK"))
    }

    @Test
    fun `a transfer to the same location or without items is refused`() {
        // Both refusals are asserted right after saveTransfer with no wait, so they are decided
        // before any asynchronous work starts.
        vm.onLokasiTujuanChange("TK")
        addItem("A", "3")
        vm.saveTransfer()
        assertEquals("Lokasi asal dan tujuan harus berbeda", vm.state.toastMessage)
        vm.onLokasiTujuanChange("GD")
        vm.removeCartItem(0)
        vm.saveTransfer()
        assertEquals("Belum ada barang yang ditambahkan", vm.state.toastMessage)
        // Neither refused save moved stock, so TK still holds 10.
        assertEquals(10.0, stok("A", "TK"))
    }

    @Test
    fun `an unknown code warns and a zero quantity is not added`() {
        vm.onKodeChange("ZZZ")
        vm.addFromKodeInput()
        awaitUntil { vm.state.toastMessage != null }
        assertEquals("Barang tidak ditemukan", vm.state.toastMessage)
        // The first toast is cleared so that the level checked below belongs to the zero-quantity
        // attempt.
        vm.consumeToast()
        addItem("A", "0")
        assertEquals(ToastLevel.Warning, vm.state.toastLevel)
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test
    fun `the slip goes to the printer named in the settings`() {
        addItem("A", "2")
        vm.saveTransfer()
        awaitUntil { vm.state.showSuccessModal }
        // The printer name is written to settings after the save, and a second view model then
        // reprints the saved slip.
        AppSettingService().setItem("printer_name", "no-such-queue")
        val printing = TransferStockViewModel(RepositorySwitcher(session), session)
        printing.loadHistory()
        awaitUntil { printing.state.historyList.isNotEmpty() }
        printing.reprintHistory(printing.state.historyList.single())
        // Printing to a queue that does not exist fails, and the toast has to name that queue,
        // which ties the name to the setting.
        awaitUntil { printing.state.toastMessage?.startsWith("Gagal cetak") == true }
        assertTrue(printing.state.toastMessage!!.contains("no-such-queue"))
        // tearDown clears only vm, so this second view model is cleared here.
        printing.clear()
    }
}
