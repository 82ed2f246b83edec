/*
 * Shared base for the ops tests, giving each test its own database. openData closes any open
 * database, points the keikopos.dataDir property at the test's folder and sets the session user
 * and location. It then seeds two locations, item A and 10 of A at TK. Subclasses call openData in
 * setUp and DatabaseHelper.close in tearDown. awaitUntil lets them poll until background work
 * shows up in state or in the database.
 */
package snr.keikopos.ops

import java.io.File
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity

/** A fresh data folder per test, with two locations (TK, GD) and item A holding 10 at TK. */
abstract class OpsFixture {
    protected val db get() = DatabaseHelper.database
    protected val session get() = SessionManager.getInstance()

    protected fun openData(dir: File) = runBlocking {
        // The previous database is closed before the data-folder property changes; the writes
        // below then go to this test's folder.
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
        session.setUserId("kasir")
        session.lokasi = "TK"
        db.lokasiDao().upsert(LokasiEntity("TK", "TK", "Toko"))
        db.lokasiDao().upsert(LokasiEntity("GD", "GD", "Gudang"))
        db.barangDao().upsert(BarangEntity(id = "A", kode = "A", nama = "Apel", satuan = "PCS", hpp = 1000.0))
        db.stockDao().upsert(StockEntity("TKA", "A", "TK", stok = 10.0))
    }

    /**
     * Sums every stock row of the item at that location; with no rows the sum is 0.0.
     */
    protected fun stok(kode: String, lokasi: String) =
        runBlocking { db.stockDao().selectByKode(kode).filter { it.lokasi == lokasi }.sumOf { it.stok } }

    /** Waits for the view model's coroutines (on the Swing thread) until [done] holds. */
    protected fun awaitUntil(done: () -> Boolean) {
        // Gives up after 20 seconds, checking every 20 ms; check throws IllegalStateException with
        // "timed out" when the deadline passes.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
