/*
 * Drives the production feature's functions against a temporary data folder, with one SPK per
 * test: saving and deleting BOM lines, and saving, starting, costing, completing and cancelling an
 * SPK. setUp seeds product P and two materials, each with stock 100 at TK, and a BOM of 2 M1 and 4
 * M2 per unit of P. Each action runs through step, which launches it in the test's scope and keeps
 * dismissing snackbars so that a suspended showSnackbar can return. The tests then read the
 * order's status, stock, journal balances and HPP straight from the DAOs, and wait with awaitUntil
 * where the work goes on in the background.
 */
package snr.keikopos.ops

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.feature.produksi.*
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.runScreenTest
import snr.keikopos.global.setTestContent
import snr.keikopos.global.waitForText
import snr.keikopos.shared.repository.BillOfMaterialsRepository
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.shared.repository.SaldoAkunRepository
import snr.keikopos.util.DateTimeUtils
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** BOM, and an SPK from creation through start, overhead and completion (stock, HPP, journals), or cancellation. */
class ProductionTest : OpsFixture() {
    @TempDir lateinit var dir: File
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later steps. tearDown
     * cancels the scope so nothing launched outlives the test.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val snackbar = SnackbarHostState()
    private val toast = mutableStateOf(ToastLevel.Info)
    private val labels = ProductionLabels.get(null)
    private val spkRepo = ProductionOrderRepository()

    @BeforeEach
    fun setUp() = runBlocking {
        openData(dir)
        db.barangDao().upsert(BarangEntity(id = "P", kode = "P", nama = "Roti", satuan = "PCS"))
        db.barangDao().upsert(BarangEntity(id = "M1", kode = "M1", nama = "Tepung", satuan = "KG", hpp = 1000.0))
        db.barangDao().upsert(BarangEntity(id = "M2", kode = "M2", nama = "Gula", satuan = "KG", hpp = 500.0))
        db.stockDao().upsert(StockEntity("TKM1", "M1", "TK", stok = 100.0))
        db.stockDao().upsert(StockEntity("TKM2", "M2", "TK", stok = 100.0))
        val bom = BillOfMaterialsRepository()
        // Per unit of P the BOM asks for 2 of M1 and 4 of M2. saveBomItem returns null on success
        // and the refusal text otherwise, as the first test shows.
        assertNull(saveBomItem(bom, "P", "M1", 2.0, "KG", null))
        assertNull(saveBomItem(bom, "P", "M2", 4.0, "KG", null))
    }

    @AfterEach
    fun tearDown() { scope.cancel(); DatabaseHelper.close() }

    /** Runs a step that ends in a snackbar, dismissing snackbars until it has finished; returns the last one shown. */
    private fun step(block: suspend () -> Unit): String? {
        var shown: String? = null
        // The block runs on Dispatchers.Default while this thread polls below.
        val job = scope.launch { block() }
        // showSnackbar suspends until its snackbar is dismissed, so each poll records the current
        // message and dismisses it. Without that, the block would hang and job.isCompleted would
        // never turn true. Only the last message is kept, and the closed-period test compares it
        // with the refusal.
        awaitUntil { snackbar.currentSnackbarData?.let { shown = it.visuals.message; it.dismiss() }; job.isCompleted }
        return shown
    }

    /**
     * single() throws unless exactly one order exists, so each test creates at most one SPK.
     */
    private fun order() = runBlocking { db.productionOrderDao().selectAllList().single() }

    /**
     * Plans only product P at the given quantity text, with the other form states blank or fixed,
     * and waits for the save through step.
     */
    private fun createSpk(qty: String) = step {
        saveSpk(snackbar, ::generateNoSpk, session, spkRepo, db.productionOverheadCostDao(), scope, {}, FocusRequester(),
            mutableStateOf(listOf(PlannedProduct("P", qty))), toast, mutableStateOf(emptyList()), mutableStateOf(null),
            mutableStateOf(""), mutableStateOf("IN_HOUSE"), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf("TK"), labels, mutableStateOf(true), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""))
    }

    /** Debet minus kredit of [kode] over all journals. */
    private fun saldo(kode: String) = runBlocking { db.jurnalDetailDao().selectAllList().filter { it.isDeleted == 0 && it.kodeAkun == kode }.sumOf { it.debet - it.kredit } }

    @Test
    fun `a BOM line must name another item and a positive quantity`() = runBlocking {
        val bom = BillOfMaterialsRepository()
        // Both refusals come back as the return value and add no line, so the BOM still holds only
        // the two lines from setUp.
        assertEquals("Bahan tidak boleh sama dengan produk jadi", saveBomItem(bom, "P", "P", 1.0, null, null))
        assertEquals("Qty harus lebih dari 0", saveBomItem(bom, "P", "M1", 0.0, null, null))
        assertEquals(listOf("M1", "M2"), loadBomItems("P").map { it.kodeBahan }.sorted())
    }

    @Test
    fun `removing one BOM line, then all, leaves none`() {
        // Removes the line held in the selected state, here M1, for product P.
        step {
            deleteSelectedBom(snackbar, BillOfMaterialsRepository(), mutableStateOf(loadBomItems("P").first { it.kodeBahan == "M1" }),
                mutableStateOf(snr.keikopos.models.BarangModel(kode = "P")), {}, toast)
        }
        assertEquals(listOf("M2"), runBlocking { loadBomItems("P").map { it.kodeBahan } })
        val items = mutableStateOf(runBlocking { loadBomItems("P") })
        // deleteAllBomItems works from the list loaded into items, which by now holds M2 alone.
        step { deleteAllBomItems(snackbar, items, BillOfMaterialsRepository(), toast) }
        assertEquals(emptyList(), runBlocking { loadBomItems("P") })
    }

    @Test
    fun `an SPK for 5 started, given 10000 overhead and completed puts 5 units in stock at HPP (materials + overhead) per unit`() {
        // At 5 units the BOM gives 10 of M1 and 20 of M2 to take out when the SPK starts.
        createSpk("5")
        assertEquals("OPEN", order().status)

        // startSpk moves the status from OPEN to IN_PROGRESS. Stock and journal follow afterwards,
        // hence the wait below.
        step { startSpk(session, spkRepo, {}, snackbar, labels, scope, mutableStateOf(order()), mutableStateOf(true), toast) }
        // materials out of stock and the start journal written in the background
        awaitUntil { stok("M1", "TK") == 90.0 && stok("M2", "TK") == 80.0 && saldo("1111031001") == -20000.0 && saldo("1111031002") == 20000.0 }
        assertEquals("IN_PROGRESS", order().status)
        // started in an earlier period: completing keeps the start journal's date
        val mulai = runBlocking { db.jurnalHeadDao().selectById("${order().noSpk}-MULAI")!! }
        // copy keeps the head's id, so upsert replaces the start journal's date instead of adding
        // a second head.
        runBlocking { db.jurnalHeadDao().upsert(mulai.copy(tanggal = "2026-01-31 10:00:00")) }

        step {
            // One overhead line of 10000 given as text; the save writes the total into the order's
            // biayaOverhead.
            saveOverheadCosts(db.productionOverheadCostDao(), spkRepo, {}, snackbar, mutableStateOf(listOf(OverheadItem(nama = "Listrik", biaya = "10000"))),
                mutableStateOf(order()), mutableStateOf(true), toast)
        }
        assertEquals(10000.0, order().biayaOverhead)

        step {
            // Reports 5 of P finished through ResultItem; invoke() runs the completion the screen
            // would start.
            SpkCompleteFlow(spkRepo, 5.0, 0.0, {}, snackbar, labels, scope, mutableStateOf(order()), mutableStateOf(listOf(ResultItem("P", qtySelesai = "5"))),
                session, mutableStateOf(true), mutableStateOf(""), mutableStateOf(""), toast).invoke()
        }
        // The stock of P rises from no stock row to the 5 finished units.
        awaitUntil { stok("P", "TK") == 5.0 }
        assertEquals("COMPLETED", order().status)
        // materials 2 x 5 x 1000 + 4 x 5 x 500 = 20000, overhead 10000: 30000 / 5
        awaitUntil { runBlocking { db.barangDao().selectByKode("P")!!.hpp } == 6000.0 }
        // the journal's lines are written one by one: wait until WIP is credited too
        awaitUntil { saldo("1111031003") == 30000.0 && saldo("1111031002") == 0.0 }     // WIP ends at zero
        assertEquals(-20000.0, saldo("1111031001")) // raw materials out
        assertEquals(-10000.0, saldo("1111011001")) // overhead paid from cash
        assertEquals("2026-01-31 10:00:00", runBlocking { db.jurnalHeadDao().selectById(mulai.id)!!.tanggal })
        // Biaya Produksi counts the materials with the overhead
        assertEquals("30000.0", snr.keikopos.feature.laporan.produksi.generateBiayaProduksi("", "", "", "", labels) { it.toString() }.totalRow[3])
    }

    @Test
    fun `in a month closed by Tutup Buku an SPK is neither started nor completed, with the journal's refusal`() {
        createSpk("5")
        val today = DateTimeUtils.getCurrentDateTimeString()
        // Closes the current month: substring(5, 7) and take(4) read the month and the year from
        // the yyyy-MM-dd start of the date string.
        runBlocking { SaldoAkunRepository(db).tutupBuku(today.substring(5, 7).toInt(), today.take(4).toInt(), 0L) }
        val refusal = "Periode ${today.take(7)} sudah ditutup"
        // step returns the last snackbar, which must be the period refusal for start and for
        // completion alike.
        assertEquals(refusal, step { startSpk(session, spkRepo, {}, snackbar, labels, scope, mutableStateOf(order()), mutableStateOf(true), toast) })
        assertEquals(refusal, step {
            SpkCompleteFlow(spkRepo, 5.0, 0.0, {}, snackbar, labels, scope, mutableStateOf(order()), mutableStateOf(listOf(ResultItem("P", qtySelesai = "5"))),
                session, mutableStateOf(true), mutableStateOf(""), mutableStateOf(""), toast).invoke()
        })
        assertEquals("OPEN", order().status)
        assertEquals(100.0, stok("M1", "TK"))
        // No journal head exists at all, so neither refused action wrote a journal.
        assertEquals(emptyList(), runBlocking { db.jurnalHeadDao().selectAllList() })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the start and cancel confirmations of an order can be declined`() = runScreenTest {
        createSpk("5")
        // Renders the SPK screen over the same data, so the order from createSpk is listed with
        // its Mulai and Batal buttons.
        setTestContent { SPKScreen(onBack = {}) }
        for (button in listOf("Mulai", "Batal")) {
            waitForText(button)
            onNodeWithText(button).performClick()
            // Tidak declines. Once the UI is idle no Tidak node is left, so the dialog has closed
            // before the next button is tried.
            onNodeWithText("Tidak").performClick()
            waitForIdle()
            assertEquals(emptyList(), onAllNodesWithText("Tidak").fetchSemanticsNodes())
        }
        assertEquals("OPEN", order().status)
    }

    @Test
    fun `cancelling an open order only marks it cancelled`() {
        createSpk("5")
        // Cancelling an OPEN order only changes its status: M1 stays at 100 because nothing was
        // taken out.
        step { cancelSpk(spkRepo, {}, snackbar, labels, mutableStateOf(order()), mutableStateOf(true), toast) }
        assertEquals("CANCELLED", order().status)
        assertEquals(100.0, stok("M1", "TK"))
    }
}
