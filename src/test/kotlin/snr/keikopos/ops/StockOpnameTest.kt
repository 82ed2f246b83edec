/*
 * Tests StockOpnameViewModel on fixture item A, counted 10 at TK. setUp grants the Editing right,
 * builds the view model and waits for its transaction number and locations. count enters an item
 * code, searches, types the physical count and saves, then waits for the saved toast. The tests
 * check the resulting stock, the history delete and restore, variants, batch creation and
 * refusals.
 */
package snr.keikopos.ops

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameViewModel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals

class StockOpnameTest : OpsFixture() {
    @TempDir lateinit var dir: File
    /**
     * Built fresh in each setUp and cleared in tearDown before the database closes.
     */
    private lateinit var vm: StockOpnameViewModel

    @BeforeEach
    fun setUp() {
        openData(dir)
        session.setCurrentHakAkses(HakAksesEntity("ADM", "ADMIN", "Editing"))
        vm = StockOpnameViewModel(RepositorySwitcher(session), session)
        // The transaction number and the location list load in the background; saving before they
        // arrive would use empty values.
        awaitUntil { vm.state.opname.noTrx.isNotBlank() && vm.state.listLokasi.isNotEmpty() }
    }

    @AfterEach
    fun tearDown() { vm.clear(); DatabaseHelper.close() }

    private fun count(kode: String, fisik: String) {
        vm.onKodeBarangChange(kode)
        vm.searchBarang()
        // searchBarang loads the item in the background; the wait ends once the opname carries
        // that code.
        awaitUntil { vm.state.opname.kodeBarang == kode }
        vm.onSekarangChange(fisik)
        vm.saveTransaction()
        awaitUntil { vm.state.toastMessage?.contains("tersimpan") == true }
    }

    @Test
    fun `an opname of item A from 10 to 7 sets its stock to 7, delete keeps the history row restorable`() {
        count("A", "7")
        assertEquals(7.0, stok("A", "TK"))
        awaitUntil { vm.state.listHistory.isNotEmpty() }
        val row = vm.state.listHistory.single()
        // The row keeps the system stock before the count (10 from the fixture) next to the
        // counted 7.
        assertEquals(10.0, row.stokSistem)
        assertEquals(7.0, row.sekarang)

        vm.deleteHistory(row)
        // Delete only sets isDeleted to 1, so the row stays listed and restore can set it back to
        // 0.
        awaitUntil { vm.state.listHistory.singleOrNull()?.isDeleted == 1 }
        vm.restoreHistory(row)
        awaitUntil { vm.state.listHistory.singleOrNull()?.isDeleted == 0 }
    }

    @Test
    fun `a counted variant sets that variant and the item's stock follows the variants`() = runBlocking {
        // Two variants of A, with 6 and 4 in stock.
        db.barangVarianDao().upsert(BarangVarianEntity("V1", "A", "A-MERAH", nilai1 = "Merah", stok = 6.0))
        db.barangVarianDao().upsert(BarangVarianEntity("V2", "A", "A-BIRU", nilai1 = "Biru", stok = 4.0))
        vm.onKodeBarangChange("A-MERAH")
        vm.searchBarang()
        // Searching a variant code selects that variant and shows its own stock of 6 as system
        // stock.
        awaitUntil { vm.state.opname.varianId == "V1" }
        assertEquals(6.0, vm.state.opname.stokSistem)
        vm.onSekarangChange("2")
        vm.saveTransaction()
        awaitUntil { vm.state.toastMessage?.contains("tersimpan") == true }
        assertEquals(2.0, db.barangVarianDao().selectById("V1")!!.stok)
        // The item's stock at TK becomes the sum of its variants, 2 + 4 = 6, replacing the
        // fixture's 10.
        assertEquals(6.0, stok("A", "TK"))
    }

    @Test
    fun `a new batch is stored for the item and selected with no stock`() = runBlocking {
        vm.onKodeBarangChange("A")
        vm.searchBarang()
        awaitUntil { vm.state.opname.kodeBarang == "A" }
        // A batch added after item A is loaded becomes the selected batch, with a system stock of
        // 0.
        vm.openAddBatch()
        vm.onAddBatchNoChange("B-01")
        vm.onAddBatchTglChange("2027-01-31")
        vm.addBatch()
        awaitUntil { vm.state.selectedBatch?.noBatch == "B-01" }
        assertEquals("B-01", vm.state.inputNoBatch)
        assertEquals(0.0, vm.state.opname.stokSistem)
        // The batch row is stored with its expiry date.
        assertEquals("2027-01-31", db.batchStockDao().selectByNoBatch("B-01")!!.tglExpired)
    }

    @Test
    fun `saving without an item or a count is refused`() {
        vm.saveTransaction()
        // Both refusals happen synchronously; item A's stock stays at 10.
        assertEquals("Pilih barang terlebih dahulu", vm.state.toastMessage)
        vm.onKodeBarangChange("A")
        vm.searchBarang()
        awaitUntil { vm.state.opname.kodeBarang == "A" }
        vm.saveTransaction()
        assertEquals("Stok fisik belum diisi", vm.state.toastMessage)
        assertEquals(10.0, stok("A", "TK"))
    }
}
