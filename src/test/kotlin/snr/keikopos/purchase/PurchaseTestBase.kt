/*
 * Gives each purchase test its own data folder, runs coroutines sent to the main dispatcher at
 * once on the calling thread, and seeds two items, a supplier, a customer type and a customer-type
 * price. Subclasses inherit the before and after hooks, and `settle` lets a test wait until a view
 * model's launched work is done before it reads state.
 */
package snr.keikopos.purchase

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.SupplierEntity

/** A fresh data folder per test, the main dispatcher run in place, and a few master rows. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class PurchaseTestBase {
    @TempDir
    lateinit var dir: File
    /**
     * A getter, not a stored value, so every use reads `DatabaseHelper.database` again rather than
     * keeping a handle across the close in `open()`.
     */
    protected val db get() = DatabaseHelper.database
    protected val main = UnconfinedTestDispatcher()

    @BeforeEach
    fun open() {
        // The close runs before `keikopos.dataDir` is pointed at this test's temp folder, so no
        // handle from an earlier test is left open when the folder changes.
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
        Dispatchers.setMain(main)
        runBlocking {
            // B1 is the only item with bkp = 1. H1 gives B1 a GROSIR price of 1300 against its own
            // harga of 1500.
            db.barangDao().upsert(BarangEntity(id = "B1", kode = "B1", nama = "Sabun", satuan = "PCS", hpp = 1000.0, harga = 1500.0, bkp = 1))
            db.barangDao().upsert(BarangEntity(id = "B2", kode = "B2", nama = "Sikat", satuan = "PCS", hpp = 2000.0, harga = 2600.0))
            db.supplierDao().upsert(SupplierEntity(id = "S1", kode = "S1", nama = "PT Maju", saldoAkhir = 0.0))
            db.customerTypeDao().upsert(CustomerTypeEntity(id = "CT1", nama = "GROSIR"))
            db.barangHargaCustomerDao().upsert(BarangHargaCustomerEntity(id = "H1", kodeBarang = "B1", customerTypeId = "CT1", harga = 1300.0))
        }
    }

    @AfterEach
    fun close() {
        DatabaseHelper.close()
        Dispatchers.resetMain()
    }
}

/** Waits until every coroutine the view model started in [scope] has finished. */
fun settle(scope: CoroutineScope) = runBlocking {
    // One pass is not enough, because a child that finishes may have launched more work, so the
    // loop joins the active children and then checks again until none are left. Only direct
    // children of the scope's job are seen.
    while (true) {
        val running = scope.coroutineContext.job.children.filter { it.isActive }.toList()
        if (running.isEmpty()) break
        running.forEach { it.join() }
    }
}
