/*
 * Drives the purchase-return view model through a full return and an empty return, and calls its
 * detail-saving step directly for a variant line. Each test seeds stock rows first and then builds
 * the view model, so its first loads already see them. After every call that launches work, the
 * test calls `settle` before asserting on `vm.state` or the database.
 */
package snr.keikopos.purchase

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.feature.transaksi.returbeli.ReturBeliViewModel
import snr.keikopos.feature.transaksi.returbeli.deleteHistory
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReturBeliViewModelTest : PurchaseTestBase() {
    /**
     * Settling here lets the first loads finish, so `returHead.noTrx` and the lists are filled in
     * before the test reads them.
     */
    private fun newVm() = ReturBeliViewModel(RepositorySwitcher(), SessionManager.getInstance()).also { settle(it.scope) }

    @Test
    fun `a return saves with its own number, lowers stock, shows in history, and deletes and undeletes`() {
        runBlocking { db.stockDao().upsert(StockEntity(id = "TKB1", kode = "B1", lokasi = "TK", stok = 10.0, stokAkhir = 10.0)) }
        val vm = newVm()
        // The number is kept from before the save. The view model then moves to a new number
        // (checked below), while the saved history row carries this one.
        val noTrx = vm.state.returHead.noTrx
        vm.onBarangSelected(v_BarangModel(kode = "B1", nama = "Sabun", satuan = "PCS", hpp = 1000.0, bkp = 1))
        settle(vm.scope)
        // The entered price comes from the item's hpp of 1000, not from any sale price.
        assertEquals(1000.0, vm.state.inputHarga)
        vm.onQtyChange("3")
        vm.addItem()
        // 3 × 1000 = 3000.
        assertEquals(3000.0, vm.state.grandTotal)
        vm.saveTransaction()
        settle(vm.scope)

        assertEquals(ToastLevel.Success, vm.state.toastLevel)
        assertNotEquals(noTrx, vm.state.returHead.noTrx)
        // Stock at TK was 10, and the return of 3 leaves 10 − 3 = 7.
        runBlocking { assertEquals(7.0, db.stockDao().selectByKode("B1").single().stok) }
        assertTrue(vm.state.showList)
        val head = vm.state.historyResult!!.items!!.single()
        assertEquals(noTrx, head.noTrx)
        assertEquals(3000.0, vm.state.totalSum)
        vm.onHistoryExpand(noTrx)
        settle(vm.scope)
        assertEquals(listOf(3.0), vm.state.expandedDetails[noTrx]!!.map { it.qty })

        // `deleteHistory` is a suspend extension function, so it runs inside runBlocking, unlike
        // `undeleteHistory`.
        runBlocking { vm.deleteHistory(head) }
        settle(vm.scope)
        assertEquals(1, vm.state.historyResult!!.items!!.single().isDeleted)
        // Once the only note is flagged as deleted, it no longer counts toward the history total,
        // so the total drops from 3000 to 0.
        assertEquals(0.0, vm.state.totalSum)
        vm.undeleteHistory(head)
        settle(vm.scope)
        assertEquals(0, vm.state.historyResult!!.items!!.single().isDeleted)
    }

    @Test
    fun `an empty return is refused`() {
        val vm = newVm()
        vm.saveTransaction()
        settle(vm.scope)
        assertEquals("Keranjang retur masih kosong", vm.state.toastMessage)
        // No header is stored under the view model's current number, so the refusal happened
        // before anything was written.
        runBlocking { assertNull(db.returBeliDao().selectByNoTrx(vm.state.returHead.noTrx)) }
    }

    @Test
    fun `a variant line lowers the variant, marks its unit HABIS and resyncs the item stock`() {
        runBlocking {
            db.stockDao().upsert(StockEntity(id = "TKB1", kode = "B1", lokasi = "TK", stok = 5.0, stokAkhir = 5.0))
            db.barangVarianDao().upsert(BarangVarianEntity(id = "V1", kodeBarang = "B1", barcode = "U1", stok = 5.0))
            db.barangUnitDao().upsert(BarangUnitEntity(id = "U1", kodeBarang = "B1", barcode = "U1", lokasi = "TK"))
        }
        val vm = newVm()
        // The cart and the save step are skipped, and the line goes straight to the detail writer.
        // Variant V1 goes from 5 to 5 − 2 = 3, and unit U1, which shares the variant's barcode, is
        // marked HABIS. The item's stock row then reads 3, the same as the variant total.
        runBlocking { vm.saveTransactionDetails(listOf(ReturBeliModel(kodeBarang = "B1", qty = 2.0, varianId = "V1", lokasi = "TK"))) }
        runBlocking {
            assertEquals(3.0, db.barangVarianDao().selectById("V1")!!.stok)
            assertEquals("HABIS", db.barangUnitDao().selectById("U1")!!.status)
            assertEquals(3.0, db.stockDao().selectByKode("B1").single().stok)
        }
    }
}
