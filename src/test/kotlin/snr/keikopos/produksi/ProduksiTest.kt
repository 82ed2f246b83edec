package snr.keikopos.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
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
import snr.keikopos.models.BarangModel
import snr.keikopos.models.RekananModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository
import snr.keikopos.shared.repository.ProductionOrderRepository
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Product P is made of 2 × M1 (HPP 1.000) and 1 × M2 (HPP 500); TK holds 100 M1 and 50 M2. */
class ProduksiTest {
    @TempDir lateinit var dir: File
    private val db get() = DatabaseHelper.database
    private val session get() = SessionManager.getInstance()
    private val labels = ProductionLabels.get(null)
    private val snackbar = SnackbarHostState()
    private val toast = mutableStateOf(ToastLevel.Info)
    private val spkRepo = ProductionOrderRepository()
    private val bomRepo = BillOfMaterialsRepository()

    @BeforeEach
    fun setUp() = runBlocking {
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
        session.setUserId("admin"); session.lokasi = "TK"
        db.lokasiDao().upsert(LokasiEntity("TK", "TK", "Toko"))
        db.barangDao().upsert(BarangEntity(id = "P", kode = "P", nama = "Roti", hpp = 0.0))
        db.barangDao().upsert(BarangEntity(id = "M1", kode = "M1", nama = "Tepung", hpp = 1000.0))
        db.barangDao().upsert(BarangEntity(id = "M2", kode = "M2", nama = "Gula", hpp = 500.0))
        db.stockDao().upsert(StockEntity("TKM1", "M1", "TK", stok = 100.0))
        db.stockDao().upsert(StockEntity("TKM2", "M2", "TK", stok = 50.0))
        val p = BarangModel(kode = "P")
        assertEquals(null, saveBomItem(bomRepo, p, "M1", 2.0, "KG", null))
        assertEquals(null, saveBomItem(bomRepo, p, "M2", 1.0, "KG", null))
    }

    @AfterEach
    fun tearDown() = DatabaseHelper.close()

    /** Runs a screen action, closing each snackbar it shows (no snackbar host runs here); waits for what it launches. */
    private fun act(block: suspend CoroutineScope.() -> Unit) = runBlocking {
        withTimeout(20_000) {
            val job = launch { block() }
            while (job.isActive) { snackbar.currentSnackbarData?.dismiss(); delay(5) }
        }
    }

    private fun stok(kode: String) = runBlocking { db.stockDao().selectByKode(kode).sumOf { it.stok } }
    private fun order() = runBlocking { db.productionOrderDao().selectAllList().single() }
    private fun journals() = runBlocking {
        db.jurnalHeadDao().selectAllList().associate { it.keterangan!!.substringBefore(" ") to db.jurnalDetailDao().selectByNoJurnal(it.noJurnal) }
    }

    private fun createSpk(vararg plans: PlannedProduct, overhead: List<OverheadItem> = emptyList(), edit: ProductionOrderEntity? = null) = act {
        val s = { v: String -> mutableStateOf(v) }
        saveSpk(snackbar, ::generateNoSpk, session, spkRepo, db.productionOverheadCostDao(), this, {}, FocusRequester(),
            mutableStateOf(plans.toList()), toast, mutableStateOf(overhead), mutableStateOf(edit), s(""), s("IN_HOUSE"), s(""), s(""), s(""),
            s(""), s(""), labels, mutableStateOf(true), s(""), s(""), s(""))
    }

    private fun started(overhead: List<OverheadItem> = emptyList()): ProductionOrderEntity {
        createSpk(PlannedProduct("P", "5"), overhead = overhead)
        act { startSpk(session, spkRepo, {}, snackbar, labels, this, mutableStateOf(order()), mutableStateOf(true), toast) }
        return order()
    }

    @Test
    fun `BOM lines are kept per product, one or all can be deleted`() = runBlocking {
        val lines = db.billOfMaterialsDao().selectByProduk("P")
        assertEquals(listOf("M1" to 2.0, "M2" to 1.0), lines.map { it.kodeBahan to it.qty }.sortedBy { it.first })
        act { deleteSelectedBom(snackbar, bomRepo, mutableStateOf(lines.first()), mutableStateOf(BarangModel(kode = "P")), {}, toast) }
        assertEquals(1, db.billOfMaterialsDao().selectByProduk("P").size)
        act { deleteAllBomItems(snackbar, mutableStateOf(db.billOfMaterialsDao().selectByProduk("P")), bomRepo, toast) }
        assertTrue(db.billOfMaterialsDao().selectByProduk("P").isEmpty())
        assertEquals("Isi bahan dan qty", saveBomItem(bomRepo, BarangModel(kode = "P"), "M1", 0.0, null, null))
    }

    @Test
    fun `an SPK is created OPEN from its valid plans only, numbered per day, an edit replaces its plans`() = runBlocking {
        createSpk(PlannedProduct("P", "5"), PlannedProduct("P", "0"))
        val o = order()
        assertEquals("OPEN" to 5.0, o.status to o.qtyRencana)
        assertTrue(o.noSpk.endsWith("-0001"))
        assertEquals(1, db.productionPlanDao().selectByNoSpk(o.noSpk).size)
        assertTrue(generateNoSpk().endsWith("-0002"))
        createSpk(PlannedProduct("", "3"))
        assertEquals(ToastLevel.Warning, toast.value)
        createSpk(PlannedProduct("P", "2"), PlannedProduct("M1", "1"), edit = o)
        assertEquals(o.noSpk to 3.0, order().noSpk to order().qtyRencana)
        assertEquals(listOf(1.0, 2.0), db.productionPlanDao().selectByNoSpk(o.noSpk).map { it.qtyRencana }.sorted())
    }

    @Test
    fun `starting takes the BOM materials out of stock and books them into work in process`() = runBlocking {
        val o = started()
        assertEquals("IN_PROGRESS", o.status)
        assertEquals(90.0, stok("M1"))
        assertEquals(45.0, stok("M2"))
        assertEquals(2, db.productionMaterialUseDao().selectByNoSpk(o.noSpk).size)
        val lines = journals().getValue("Bahan")
        assertEquals(12500.0, lines.sumOf { it.debet })
        assertEquals(lines.sumOf { it.debet }, lines.sumOf { it.kredit })
    }

    @Test
    fun `a material added takes its batch stock, removing it drops it from the order`() = runBlocking {
        val o = started()
        db.batchStockDao().upsert(BatchStockEntity("B1", "M1", "B1", null, "TK", 20.0))
        val items = mutableStateOf(emptyList<snr.keikopos.db.entities.ProductionMaterialUseEntity>())
        act {
            addSpkMaterial(3.0, snackbar, FocusRequester(), mutableStateOf("B1"), mutableStateOf(o), mutableStateOf("M1"), mutableStateOf(null),
                mutableStateOf(null), items, mutableStateOf("3"), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), toast)
        }
        assertEquals(17.0, db.batchStockDao().selectByBarang("M1").single().stok)
        assertEquals(3, db.productionMaterialUseDao().selectByNoSpk(o.noSpk).size)
        removeMaterialUse(items.value.single().id, items)
        assertEquals(2, db.productionMaterialUseDao().selectByNoSpk(o.noSpk).size)
    }

    @Test
    fun `completion puts the product into stock at HPP (materials + overhead) per unit and books it`() = runBlocking {
        val o = started()
        val ovh: MutableState<List<OverheadItem>> = mutableStateOf(listOf(OverheadItem(nama = "Listrik", biaya = "10000")))
        act { saveOverheadCosts(db.productionOverheadCostDao(), spkRepo, {}, snackbar, ovh, mutableStateOf(o), mutableStateOf(true), toast) }
        assertEquals(10000.0, order().biayaOverhead)
        val complete = mutableStateOf<ProductionOrderEntity?>(order())
        val results = mutableStateOf(listOf(ResultItem("P", qtySelesai = "5")))
        act {
            SpkCompleteFlow(spkRepo, 5.0, 0.0, {}, snackbar, labels, this, complete, results, session, mutableStateOf(true),
                mutableStateOf(""), mutableStateOf(""), toast).invoke()
        }
        assertEquals("COMPLETED" to 5.0, order().status to order().qtyHasil)
        assertEquals(5.0, stok("P"))
        assertEquals(4500.0, db.barangDao().selectByKode("P")!!.hpp)
        val j = journals()
        assertEquals(listOf(22500.0, 22500.0), j.getValue("Hasil").let { l -> listOf(l.sumOf { it.debet }, l.sumOf { it.kredit }) })
    }

    @Test
    fun `overhead given in the form is booked into WIP once, and completion takes it all out of WIP`() = runBlocking {
        val o = started(listOf(OverheadItem(nama = "Listrik", biaya = "10000")))
        act {
            SpkCompleteFlow(spkRepo, 5.0, 0.0, {}, snackbar, labels, this, mutableStateOf(o), mutableStateOf(listOf(ResultItem("P", qtySelesai = "5"))),
                session, mutableStateOf(true), mutableStateOf(""), mutableStateOf(""), toast).invoke()
        }
        val wip = db.connectedAccountDao().selectAllList().single { it.functionCode == "STOCK_WIP" }.kodeAkun
        val j = journals()
        assertEquals(12500.0, j.getValue("Bahan").sumOf { it.debet })
        assertEquals(10000.0, j.getValue("Overhead").filter { it.kodeAkun == wip }.sumOf { it.debet })
        assertEquals(22500.0, j.getValue("Hasil").filter { it.kodeAkun == wip }.sumOf { it.kredit })
        assertEquals(4500.0, db.barangDao().selectByKode("P")!!.hpp)
    }

    @Test
    fun `a partner is added, edited and deleted, a blank name is refused`() = runBlocking {
        assertEquals("Nama rekanan belum diisi", saveRekanan(RekananModel(nama = " ")))
        assertEquals(null, saveRekanan(RekananModel(nama = "CV Maju")))
        val r = loadRekanan().single()
        saveRekanan(r.copy(telepon = "0812"))
        assertEquals(listOf("0812"), loadRekanan().map { it.telepon })
        runRekananDeleteAction { db.rekananDao().setDeleted(r.id, 1) }
        assertTrue(loadRekanan().isEmpty())
    }

    @Test
    fun `cancelling sets the order CANCELLED`() {
        createSpk(PlannedProduct("P", "5"))
        act { cancelSpk(spkRepo, {}, snackbar, labels, mutableStateOf(order()), mutableStateOf(true), toast) }
        assertEquals("CANCELLED", order().status)
        assertEquals(100.0, stok("M1"))
    }
}
