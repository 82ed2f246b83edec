/*
 * Tests synchronisation between simulated devices, all talking to one SyncServer on a free local
 * port. Each device is its own data folder under the temporary directory; switching means closing
 * the database and pointing the keikopos.dataDir property elsewhere. Rows are pushed with
 * SyncService or SyncRepository uploads and pulled into another folder. The checks cover sync
 * flags, detail lines and totals. Server and database are closed after each test.
 */
package snr.keikopos.sync

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.transaksi.penjualan.saveTransaction
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.SyncService
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import stubs.SyncServer
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** What MainScreen sends for a changed terminal id. */
data class Cabang(val terminalId: String, val isEditTerminal: Boolean)

/** Sync through SyncService and SyncRepository against the sync stand-in, one data folder per device. */
class SyncTest {
    @TempDir
    lateinit var dir: File
    /**
     * Under JUnit's default instance per test, every test starts its own server, and stop() shuts
     * it down.
     */
    private val server = SyncServer(0, null).also { it.start() }
    private val url = "http://127.0.0.1:${server.port}"
    /**
     * A getter rather than a stored value, so every use reads whichever database the current
     * device folder has opened.
     */
    private val db get() = DatabaseHelper.database

    @AfterEach
    fun stop() {
        // Wrapped in runCatching because one test has already stopped the server itself.
        runCatching { server.stop() }
        DatabaseHelper.close()
    }

    /** Opens (and makes) the data folder of one device, in CLOUD_VPS mode unless told otherwise. */
    private fun device(name: String, mode: String = "CLOUD_VPS") {
        // Closing first makes the next database use open the folder set here. The operation mode
        // lives in the singleton session and decides whether anything is sent.
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", File(dir, name).path)
        SessionManager.getInstance().operationMode = mode
    }

    /** The rows the stand-in holds for the cabang table of this account. */
    private fun cabangOnServer() =
        java.net.URI("$url/sync/cabang?account=${SessionManager.getInstance().muEmail ?: "local"}").toURL().readText()

    private suspend fun sale(noTrx: String, synced: Int = 0) {
        // isSynced 0 marks the sale as pending upload, and 1 marks it as already sent.
        db.jualDao().upsert(JualHeadEntity(noTrx, noTrx, "2026-01-05 10:00:00", total = 5000.0, isSynced = synced))
        db.jualDao().upsertDetail(JualDetailEntity("$noTrx-1", noTrx, 1, "A", "Apel", 2.0, harga = 2500.0, subTotal = 5000.0))
    }

    @Test
    fun `a sale goes up and comes down on another data folder`() = runBlocking {
        device("kasir1")
        db.barangDao().upsert(BarangEntity("A", "A", "Apel", harga = 2500.0))
        sale("J001")
        val repo = SyncRepository(url)
        val service = SyncService(repo)
        service.processPendingOnce()
        // The result's message is passed as the failure text, so a failed sync shows its reason.
        assertTrue(service.lastSyncResult.value!!.success, service.lastSyncResult.value!!.message)
        assertEquals(0, repo.unsyncedCountFlow.first())
        // A direct sync sends the Cabang row at once, and the server stores it as JSON in this
        // account's cabang table.
        SessionManager.getInstance().requestDirectSync("cabang", "UPDATE", Cabang("02", true))
        assertTrue(cabangOnServer().contains("\"terminalId\":\"02\""))

        device("kasir2")
        val other = SyncService(SyncRepository(url))
        // Master data and transactions are pulled in separate calls. The pulled sale arrives
        // already flagged as synced.
        other.pullAndSaveAllMasterData()
        other.pullAndMergeTransactions()
        assertEquals("Apel", db.barangDao().selectByKode("A")?.nama)
        assertEquals(1, db.jualDao().selectByNoTrx("J001")?.isSynced)
        assertEquals(5000.0, db.jualDao().selectDetailsByNoTrx("J001").single().subTotal)
    }

    @Test
    fun `two terminals of one account number their sales apart, and after syncing each sale keeps its own lines`() = runBlocking {
        suspend fun sellAndSync(name: String, terminalId: String, kode: String): String {
            device(name)
            // Each device gets its own terminal id before numbering, which is what keeps the two
            // sales' numbers apart.
            SessionManager.getInstance().setTerminalId(terminalId)
            val noTrx = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)
            JualRepository().saveTransaction(JualHeadModel(noTrx, noTrx, "2026-01-05 10:00:00", total = 5000.0),
                listOf(JualDetailModel(kodeBarang = kode, namaBarang = kode, qty = 1.0, harga = 5000.0, subTotal = 5000.0)))
            SyncService(SyncRepository(url)).run { processPendingOnce(); pullAndMergeTransactions() }
            return noTrx
        }
        val first = sellAndSync("kasir1", "01", "A")
        val second = sellAndSync("kasir2", "02", "B")
        // kasir1 pulls again because kasir2's sale reached the server after kasir1's last pull.
        device("kasir1")
        SyncService(SyncRepository(url)).pullAndMergeTransactions()
        for (name in listOf("kasir1", "kasir2")) {
            device(name)
            // Both folders must hold each sale with only its own line, showing that merging did
            // not mix details across sales.
            assertEquals(listOf("A"), db.jualDao().selectDetailsByNoTrx(first).map { it.kodeBarang })
            assertEquals(listOf("B"), db.jualDao().selectDetailsByNoTrx(second).map { it.kodeBarang })
        }
    }

    @Test
    fun `only unsynced rows go up, and deltas bring only what came since the last pull`() = runBlocking {
        device("kasir1")
        sale("J001", synced = 1)
        sale("J002")
        // Only J002 is pending. J001 is already flagged as synced, so it never reaches the server
        // or kasir2.
        SyncRepository(url).uploadAllUnsynced()
        assertEquals(1, db.jualDao().selectByNoTrx("J002")?.isSynced)

        device("kasir2")
        val repo2 = SyncRepository(url)
        repo2.downloadAllDeltas()
        assertNull(db.jualDao().selectByNoTrx("J001"))
        // kasir2 changes J002 locally and flags it unsent, so the later pull meets a local edit.
        db.jualDao().upsert(db.jualDao().selectByNoTrx("J002")!!.copy(total = 1.0, isSynced = 0))

        device("kasir1")
        db.jualDao().upsert(db.jualDao().selectByNoTrx("J002")!!.copy(total = 7000.0, isSynced = 0))
        sale("J003")
        SyncRepository(url).uploadAllUnsynced()

        // kasir2's own unsent change of J002 stays; J003 is the new delta.
        device("kasir2")
        repo2.downloadTransactionDeltas()
        assertEquals(1.0, db.jualDao().selectByNoTrx("J002")?.total)
        assertEquals(5000.0, db.jualDao().selectByNoTrx("J003")?.total)
    }

    @Test
    fun `with the server stopped each sync reports its failure and the rows stay pending`() = runBlocking {
        device("kasir1")
        sale("J001")
        // The sync URL setting points at the stopped server, so the background manager's attempts
        // fail.
        server.stop()
        AppSettingService().setItem("sync_url", url)
        repeat(2) {
            BackgroundSyncManager.triggerImmediateSyncAndWait()
            // consumeLastSyncFailed reports a failure once and then reads false. Two rounds show
            // that each attempt sets the flag again.
            assertTrue(BackgroundSyncManager.consumeLastSyncFailed())
            assertFalse(BackgroundSyncManager.consumeLastSyncFailed())
        }
        // The failed attempts leave J001 pending.
        assertEquals(1, SyncRepository(url).getAllUnsyncedTransactions().size)
    }

    @Test
    fun `stand-alone mode sends nothing`() = runBlocking {
        // In STAND_ALONE mode neither processPendingOnce nor a direct sync contacts the server. No
        // result is recorded, the server holds no cabang row and the sale stays at isSynced 0.
        device("kasir1", mode = "STAND_ALONE")
        sale("J001")
        val service = SyncService(SyncRepository(url))
        service.processPendingOnce()
        SessionManager.getInstance().requestDirectSync("cabang", "UPDATE", Cabang("02", true))
        assertNull(service.lastSyncResult.value)
        assertFalse(cabangOnServer().contains("terminalId"))
        assertEquals(0, db.jualDao().selectByNoTrx("J001")?.isSynced)
    }
}
