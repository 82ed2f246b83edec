/*
 * Tests three register save functions directly against a fresh data folder: giros, supplier down
 * payments and carriers. Each save returns null on success or a refusal message, which the tests
 * compare as text. The giro test follows one giro through its status changes. The down payment
 * test sets the sisa field by hand to stand for use by a purchase.
 */
package snr.keikopos.ops

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.transaksi.bilyet_giro.loadBilyetGiro
import snr.keikopos.feature.transaksi.bilyet_giro.saveBilyetGiro
import snr.keikopos.feature.transaksi.bilyet_giro.setBilyetGiroStatus
import snr.keikopos.feature.transaksi.expedisi.loadExpedisi
import snr.keikopos.feature.transaksi.expedisi.saveExpedisi
import snr.keikopos.feature.transaksi.uang_muka_supplier.saveUangMukaSupplier
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Giro register, supplier down payments and carriers. */
class RegisterTest : OpsFixture() {
    @TempDir lateinit var dir: File

    /**
     * No view models are created here, so tearDown only closes the database.
     */
    @BeforeEach fun setUp() = openData(dir)
    @AfterEach fun tearDown() = DatabaseHelper.close()

    @Test
    fun `a giro is added, listed while in circulation, cleared once only`() = runBlocking {
        // A giro with no nominal set is refused; once nominal, bank and type are given it saves.
        assertEquals("Nominal harus lebih dari 0", saveBilyetGiro(BilyetGiroEntity("G1", "BG-001")))
        assertNull(saveBilyetGiro(BilyetGiroEntity("G1", "BG-001", nominal = 500000.0, namaBank = "BCA", jenis = "MASUK")))
        val bg = loadBilyetGiro("BEREDAR").single()
        // Marking the giro CAIR takes it out of the BEREDAR list; a second status change from CAIR
        // is refused with a message that names the giro number.
        assertNull(setBilyetGiroStatus(bg, "CAIR"))
        assertEquals(emptyList(), loadBilyetGiro("BEREDAR"))
        val cair = loadBilyetGiro("CAIR").single()
        assertEquals("BG BG-001 sudah CAIR", setBilyetGiroStatus(cair, "DITOLAK"))
    }

    @Test
    fun `a supplier advance starts unused and may not shrink below what purchases used`() = runBlocking {
        assertEquals("Pilih supplier terlebih dahulu", saveUangMukaSupplier(UangMukaSupplierEntity("U1", kodeSupplier = "", nominal = 1.0)))
        // A new advance starts with sisa equal to its nominal of 300000.
        assertNull(saveUangMukaSupplier(UangMukaSupplierEntity("U1", "UM1", kodeSupplier = "S1", nominal = 300000.0)))
        val dao = db.uangMukaSupplierDao()
        assertEquals(300000.0, dao.selectBySupplier("S1").single().sisa)
        // Setting sisa to 100000 stands for 200000 already used.
        dao.upsert(dao.selectById("U1")!!.copy(sisa = 100000.0)) // a purchase used 200.000
        assertEquals("Nominal lebih kecil dari uang muka yang sudah terpakai",
            saveUangMukaSupplier(dao.selectById("U1")!!.copy(nominal = 150000.0)))
        assertNull(saveUangMukaSupplier(dao.selectById("U1")!!.copy(nominal = 250000.0)))
        // A nominal of 250000 with 200000 used leaves a sisa of 50000.
        assertEquals(50000.0, dao.selectById("U1")!!.sisa)
    }

    @Test
    fun `a carrier needs a name and is listed`() = runBlocking {
        // A name made only of a space counts as empty.
        assertEquals("Nama expedisi belum diisi", saveExpedisi(ExpedisiEntity("E1", " ")))
        assertNull(saveExpedisi(ExpedisiEntity("E1", "JNE", telepon = "021")))
        assertEquals(listOf("JNE"), loadExpedisi().map { it.namaExpedisi })
    }
}
