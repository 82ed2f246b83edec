/*
 * Checks RepositorySwitcher on a fresh data folder. It covers which repositories upload in each
 * operation mode, how a receivable payment changes its invoice, how a stock transfer moves stock,
 * and how a terminal id clash is reported.
 */
package snr.keikopos.data

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.toEntity
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class RepositoryTest : DataTestBase() {
    @Test
    fun `the operation mode decides whether plain repositories upload`() = runBlocking {
        var uploads = 0
        // The uploader hook is shared state, so here it counts calls and is reset to null in
        // finally for later tests.
        RepositoryHelper.uploader = { uploads++ }
        try {
            val session = SessionManager()
            val rs = RepositorySwitcher(session)
            // In the default mode, the plain repository is the local one itself, and uploading
            // does not call the hook.
            assertSame(rs.localPiutangRepository, rs.piutangRepository)
            rs.returJualRepository.uploadUnsynced()
            assertEquals(0, uploads)

            session.operationMode = "CLOUD_VPS"
            assertNotSame(rs.localPiutangRepository, rs.piutangRepository)
            rs.returJualRepository.uploadUnsynced()
            rs.localReturJualRepository.uploadUnsynced()
            // In CLOUD_VPS the plain repository is a different object, and its upload calls the
            // hook once. The local repository's upload still does not call it, which gives 1.
            assertEquals(1, uploads)
        } finally {
            RepositoryHelper.uploader = null
        }
    }

    @Test
    fun `a receivable payment lowers its invoice and deleting it gives the amount back`() = runBlocking {
        db.customerDao().upsert(CustomerEntity("C1", "C1", "Budi", saldoAwal = 50.0))
        db.jualDao().upsert(JualHeadEntity("J1", "J1", "2024-05-01 10:00:00", customer = "C1", total = 300.0, sisaFaktur = 300.0, lunas = 0))
        val rs = RepositorySwitcher(SessionManager())
        val repo = rs.piutangRepository
        val pay = PiutangModel("P1", "BP1", "2024-05-02 09:00:00", kodeCustomer = "C1", customer = "C1", noFaktur = "J1", bayar = 300.0, tunai = 300.0)
        // The opening balance is 50 and the invoice is 300. Paying all 300 clears the invoice,
        // marks it lunas and leaves the customer's balance at 50.
        repo.upsertPiutang(pay)
        assertEquals(emptyList(), repo.getUnpaidInvoices("C1"))
        assertEquals(1, db.jualDao().selectByNoTrx("J1")!!.lunas)
        assertEquals(50.0, rs.customerRepository.getCustomerByKode("C1")!!.saldo)

        // Deleting the payment restores the 300 owed, but the payment row is only flagged deleted.
        // Undeleting applies it again and brings sisaFaktur back to 0.
        repo.deletePiutang(pay.toEntity())
        assertEquals(300.0, repo.getUnpaidInvoices("C1").single().sisaFaktur)
        // The deleted payment stays in the history (for undelete).
        assertEquals(1, repo.getRecentPiutang(1, "", "2024-05-02", "2024-05-02")!!.items!!.single().isDeleted)
        repo.undeletePiutang(pay.toEntity())
        assertEquals(0.0, db.jualDao().selectByNoTrx("J1")!!.sisaFaktur)
    }

    @Test
    fun `a transfer moves the stock in base units and deleting it moves it back`() = runBlocking {
        db.barangDao().upsert(BarangEntity(kode = "A", nama = "Air", satuan = "PCS"))
        db.stockDao().upsert(StockEntity("GDA", "A", "GD", stok = 20.0))
        val repo = RepositorySwitcher(SessionManager()).transferStockRepository
        val head = TransferStockHeadModel("TS1", "TS1", "2024-05-02 09:00:00", "GD", "TK", 2.0, 1)
        // The 12 is moved as base units: GD goes from 20 to 8 and TK gets 12. The stored detail
        // reads 12 PCS, although it was entered as DUS with konversi 6.
        repo.saveTransaction(head, listOf(TransferStockDetailModel("TS1-1", "TS1", 1, kodeBarang = "A", qty = 12.0, satuan = "DUS", konversi = 6.0)))
        suspend fun stok(lokasi: String) = db.stockDao().selectByKode("A").single { it.lokasi == lokasi }.stok
        assertEquals(8.0, stok("GD"))
        assertEquals(12.0, stok("TK"))
        val detail = repo.getDetails("TS1").single()
        assertEquals(12.0 to "PCS", detail.qty to detail.satuan)
        assertEquals(12.0, repo.getRecentHistory("", 1, 10, "2024-05-02", "2024-05-02")!!.items!!.single().totalQty)

        // Deleting reverses both moves, and TK's row stays with 0.
        repo.deleteTransaction("TS1")
        assertEquals(20.0, stok("GD"))
        assertEquals(0.0, stok("TK"))
    }

    @Test
    fun `a terminal id held by another device is a conflict`() = runBlocking {
        // Another device already holds terminal 01, the id a new session starts with here. So
        // registering reports a conflict naming '01' and never calls onSuccess.
        RepositoryHelper.boundedDeviceRepository.upsert(BoundedDeviceModel("BND-x", "other-device", "01", "PC", true, 0L))
        val session = SessionManager()
        var conflict: String? = null
        var bound: String? = null
        session.registerTerminal(onConflict = { conflict = it }, onSuccess = { bound = it })
        assertEquals(null, bound)
        assertEquals(true, conflict?.contains("'01'"))

        // With 02 saved, registration succeeds, and the device list maps this session's device id
        // to 02.
        session.saveTerminalId("02")
        session.registerTerminal(onConflict = { conflict = "again" }, onSuccess = { bound = it })
        assertEquals("02", bound)
        assertEquals("02", RepositoryHelper.boundedDeviceRepository.getByDeviceId(session.deviceId)?.terminalId)
    }
}
