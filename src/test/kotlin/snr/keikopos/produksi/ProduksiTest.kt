/*
 * Exercises the production screen functions directly, without a UI, by passing them Compose state
 * holders and a snackbar host, then reads the database. Each test first re-points the data folder
 * at a fresh temporary directory. It then seeds location TK, product P, and materials M1 and M2
 * with stock, and saves P's bill of materials. Screen functions run through act, which stays in
 * the call until everything they launched has finished, so the assertions after it read settled
 * data. Orders are read back with order, which fails unless exactly one production order exists.
 */
package snr.keikopos.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.feature.produksi.*
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.RekananModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository
import snr.keikopos.shared.repository.ProductionOrderRepository
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** SPK form rules, material use and partners (the BOM-to-journal flow is in ops/ProductionTest). P is made of 2 × M1 and 1 × M2. */
class ProduksiTest {
    @TempDir lateinit var dir: File
    /**
     * A getter, so each use goes through DatabaseHelper.database again instead of holding whatever
     * instance existed when the test object was built.
     */
    private val db get() = DatabaseHelper.database
    private val session get() = SessionManager.getInstance()
    private val labels = ProductionLabels.get(null)
    private val snackbar = SnackbarHostState()
    /**
     * The screen functions write their toast level here, and tests read it to detect a warning.
     */
    private val toast = mutableStateOf(ToastLevel.Info)
    private val spkRepo = ProductionOrderRepository()
    private val bomRepo = BillOfMaterialsRepository()

    @BeforeEach
    fun setUp() = runBlocking {
        // Any earlier connection is closed before keikopos.dataDir is set to this test's folder.
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
        session.setUserId("admin"); session.lokasi = "TK"
        db.lokasiDao().upsert(LokasiEntity("TK", "TK", "Toko"))
        db.barangDao().upsert(BarangEntity(id = "P", kode = "P", nama = "Roti", hpp = 0.0))
        db.barangDao().upsert(BarangEntity(id = "M1", kode = "M1", nama = "Tepung", hpp = 1000.0))
        db.barangDao().upsert(BarangEntity(id = "M2", kode = "M2", nama = "Gula", hpp = 500.0))
        db.stockDao().upsert(StockEntity("TKM1", "M1", "TK", stok = 100.0))
        db.stockDao().upsert(StockEntity("TKM2", "M2", "TK", stok = 50.0))
        // saveBomItem returns null when it saved, so anything else fails setup; P needs 2 KG of M1
        // and 1 KG of M2.
        assertEquals(null, saveBomItem(bomRepo, "P", "M1", 2.0, "KG", null))
        assertEquals(null, saveBomItem(bomRepo, "P", "M2", 1.0, "KG", null))
    }

    @AfterEach
    fun tearDown() = DatabaseHelper.close()

    /** Runs a screen action, closing each snackbar it shows (no snackbar host runs here); waits for what it launches. */
    private fun act(block: suspend CoroutineScope.() -> Unit) = runBlocking {
        // Twenty seconds bound the wait, so a screen function that never finishes fails the test
        // instead of hanging it.
        withTimeout(20_000) {
            // block runs with the launched coroutine as its receiver, so work it starts on this is
            // a child that keeps job active until it ends. Meanwhile every snackbar is dismissed,
            // because showing one suspends until dismissal and no host runs here to do it.
            val job = launch { block() }
            while (job.isActive) { snackbar.currentSnackbarData?.dismiss(); delay(5) }
        }
    }

    private fun order() = runBlocking { db.productionOrderDao().selectAllList().single() }
    /**
     * saveSpk receives the plans, the overhead and the order being edited (null for a new one) as
     * state holders, with generateNoSpk as its number source. The remaining arguments are fixed
     * values whose meaning follows saveSpk's parameter order.
     */
    private fun createSpk(vararg plans: PlannedProduct, overhead: List<OverheadItem> = emptyList(), edit: ProductionOrderEntity? = null) = act {
        val s = { v: String -> mutableStateOf(v) }
        saveSpk(snackbar, ::generateNoSpk, session, spkRepo, db.productionOverheadCostDao(), this, {}, FocusRequester(),
            mutableStateOf(plans.toList()), toast, mutableStateOf(overhead), mutableStateOf(edit), s(""), s("IN_HOUSE"), s(""), s(""), s(""),
            s(""), s(""), labels, mutableStateOf(true), s(""), s(""), s(""))
    }

    /**
     * Saves an order for 5 P, starts it, and then reads it again so the caller sees what startSpk
     * wrote.
     */
    private fun started(): ProductionOrderEntity {
        createSpk(PlannedProduct("P", "5"))
        act { startSpk(session, spkRepo, {}, snackbar, labels, this, mutableStateOf(order()), mutableStateOf(true), toast) }
        return order()
    }

    @Test
    fun `an SPK is created OPEN from its valid plans only, numbered per day, an edit replaces its plans`() = runBlocking {
        // The 0 plan is dropped, which leaves one plan row and qtyRencana 5.
        createSpk(PlannedProduct("P", "5"), PlannedProduct("P", "0"))
        val o = order()
        assertEquals("OPEN" to 5.0, o.status to o.qtyRencana)
        // Numbers end with the terminal id and a four-digit counter, and the next one generated
        // ends in 0002.
        assertTrue(o.noSpk.endsWith("-${session.getTerminalId()}-0001"))
        assertEquals(1, db.productionPlanDao().selectByNoSpk(o.noSpk).size)
        assertTrue(generateNoSpk().endsWith("-0002"))
        // A plan with a blank product code is refused with a warning and adds no order, since
        // order() below still finds exactly one.
        createSpk(PlannedProduct("", "3"))
        assertEquals(ToastLevel.Warning, toast.value)
        // Editing keeps the number and replaces the plans: 2 P plus 1 M1 give qtyRencana 3, and
        // the old 5-unit plan is gone.
        createSpk(PlannedProduct("P", "2"), PlannedProduct("M1", "1"), edit = o)
        assertEquals(o.noSpk to 3.0, order().noSpk to order().qtyRencana)
        assertEquals(listOf(1.0, 2.0), db.productionPlanDao().selectByNoSpk(o.noSpk).map { it.qtyRencana }.sorted())
    }

    @Test
    fun `a material added takes its batch stock, removing it drops it from the order`() = runBlocking {
        // The started order already holds two material-use rows, as the counts below show (3 after
        // the add, 2 after the removal). A 20-unit M1 batch is then added for the material to draw
        // on.
        val o = started()
        db.batchStockDao().upsert(BatchStockEntity("B1", "M1", "B1", null, "TK", 20.0))
        val items = mutableStateOf(emptyList<snr.keikopos.db.entities.ProductionMaterialUseEntity>())
        act {
            // Using 3 M1 from batch B1 takes the batch from 20 to 17 and adds a third material-use
            // row.
            addSpkMaterial(3.0, snackbar, FocusRequester(), mutableStateOf("B1"), mutableStateOf(o), mutableStateOf("M1"), mutableStateOf(null),
                mutableStateOf(null), items, mutableStateOf("3"), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), toast)
        }
        assertEquals(17.0, db.batchStockDao().selectByBarang("M1").single().stok)
        assertEquals(3, db.productionMaterialUseDao().selectByNoSpk(o.noSpk).size)
        // Removing the added row by its id leaves the original two.
        removeMaterialUse(items.value.single().id, items)
        assertEquals(2, db.productionMaterialUseDao().selectByNoSpk(o.noSpk).size)
    }

    @Test
    fun `a partner is added, edited and deleted, a blank name is refused`() = runBlocking {
        // A name made only of spaces counts as blank; saveRekanan returns the error text, or null
        // once it has saved.
        assertEquals("Nama rekanan belum diisi", saveRekanan(RekananModel(nama = " ")))
        assertEquals(null, saveRekanan(RekananModel(nama = "CV Maju")))
        val r = loadRekanan().single()
        // Saving a copy with the same id updates the partner, and still only one row exists.
        saveRekanan(r.copy(telepon = "0812"))
        assertEquals(listOf("0812"), loadRekanan().map { it.telepon })
        runRekananDeleteAction { deleteRekanan(r.id) }
        assertTrue(loadRekanan().isEmpty())
    }

}
