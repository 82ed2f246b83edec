/*
 * Drives the sales-return view model against the database that SalesFixture prepares. A till sale
 * or a preset varian stock sets the scene, and items are added by code. Each save is then checked
 * against stock, the stored head row, tax totals and the history list. The `add` helper replays
 * the screen's order of calls: code, barcode check, quantity, add. `eventually` polls for results
 * that the view model finishes on its own scope.
 */
package snr.keikopos.sales

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.returjual.ReturJualViewModel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ReturJualTest : SalesFixture() {
    private fun retur() = ReturJualViewModel(RepositorySwitcher(), SessionManager.getInstance())

    private fun ReturJualViewModel.add(kode: String, qty: String = "1") {
        onKodeInputChange(kode)
        cekBarcode()
        updateInputQty(qty)
        addItem()
    }

    /** Waits for work the view model hands to its own scope. */
    private fun eventually(check: () -> Boolean) {
        // Polls every 20 ms for up to 20 seconds, then asserts once more, so a timeout fails on
        // the last result instead of passing silently.
        val end = System.currentTimeMillis() + 20_000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(check())
    }

    @Test
    fun `a return after a sale saves with its own number, puts the stock back and shows in history`() {
        val sale = till()
        sale.onKodeInputChange("A"); sale.addFromKodeInput(); sale.onQtyInputChange("3"); sale.addItemToCart()
        sale.onCashInputChange("30000"); sale.saveTransaction()
        // Item A starts at 10 in stock, so selling 3 leaves 7, and returning 1 below brings it to
        // 8.
        assertEquals(7.0, stok("A"))

        val vm = retur()
        val noTrx = vm.state.returHead.noTrx
        assertTrue(noTrx.startsWith("RJ"))
        vm.add("A")
        // With no PPN rate set, one unit of A totals its plain price.
        assertEquals(10000.0, vm.state.totalBayar)
        vm.saveTransaction()
        assertEquals(8.0, stok("A"))
        val head = runBlocking { db.returJualDao().selectByNoTrx(noTrx) }!!
        assertEquals(10000.0, head.tunai)
        assertTrue(vm.state.showList)
        assertEquals(listOf(noTrx), vm.state.historyResult?.items?.map { it.noTrx })
        // A save switches to the history list and prepares a fresh number, so the next return
        // never reuses the saved one.
        assertNotEquals(noTrx, vm.state.returHead.noTrx)
    }

    @Test
    fun `an empty return cannot be saved`() {
        val vm = retur()
        vm.saveTransaction()
        // An empty cart only sets a toast, and no head row reaches the database.
        assertEquals("Keranjang retur masih kosong", vm.state.toastMessage)
        assertTrue(runBlocking { db.returJualDao().selectAllList() }.isEmpty())
    }

    @Test
    fun `PPN is charged on taxable lines and a non-cash return is recorded as such`() {
        // At an 11% rate only A is taxed: a DPP of 10000 plus 1100 tax, plus B's two untaxed units
        // at 5000 each, gives 21100.
        snr.keikopos.data.AppSettingService().setItem("ppn_rate", "11")
        val vm = retur()
        vm.add("A")          // taxable
        vm.add("B", "2")     // not taxable
        assertEquals(10000.0, vm.state.dpp)
        assertEquals(21100.0, vm.state.totalBayar, 1e-6)
        // On the non-cash tab the whole total is stored in nonTunai and tunai stays at zero.
        vm.onTabSelected("non_tunai")
        val noTrx = vm.state.returHead.noTrx
        vm.saveTransaction()
        val head = runBlocking { db.returJualDao().selectByNoTrx(noTrx) }!!
        assertEquals(21100.0, head.nonTunai!!, 1e-6)
        assertEquals(0.0, head.tunai)
    }

    @Test
    fun `a returned varian goes back onto the varian and the item stock follows the varians`() = runBlocking {
        // V1 is found by its own barcode, and returning 2 raises it from 4 to 6. A's stock rows
        // then sum to the varian total, not to the fixture's 10 plus 2.
        db.barangVarianDao().upsert(BarangVarianEntity("V1", "A", barcode = "A-RED", stok = 4.0))
        val vm = retur()
        vm.add("A-RED", "2")
        vm.saveTransaction()
        assertEquals(6.0, db.barangVarianDao().selectById("V1")!!.stok)
        assertEquals(6.0, db.stockDao().selectByKode("A").sumOf { it.stok })
    }

    @Test
    fun `delete and restore ask a supervisor and move the stock out and in again`() {
        val vm = retur()
        vm.add("A", "2")
        vm.saveTransaction()
        assertEquals(12.0, stok("A"))
        val head = vm.state.historyResult!!.items!!.single()

        // Deleting opens the supervisor dialog. A wrong password leaves stock at 12, while the
        // right one takes the 2 returned units out again on the view model's scope, hence the
        // poll.
        vm.deleteHistory(head)
        assertTrue(vm.state.authState.showAuthDialog)
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        assertEquals(12.0, stok("A"))
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        eventually { stok("A") == 10.0 }
        assertEquals(1, vm.state.historyResult!!.items!!.single().isDeleted)

        // Restore needs the same dialog. Right after confirmAuth the row is marked undeleted and
        // the 2 units are back.
        vm.undeleteHistory(head)
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        assertEquals(0, vm.state.historyResult!!.items!!.single().isDeleted)
        assertEquals(12.0, stok("A"))
    }
}
