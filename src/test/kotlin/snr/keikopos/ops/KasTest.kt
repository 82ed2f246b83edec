/*
 * Checks that KasViewModel's cash-out, cash-in and operating-cost entries post journals against
 * account 1101 and reach the daily cashier recap. setUp seeds two account headers and three
 * accounts into a fresh data folder. open builds a view model and waits for its background load.
 * save picks an account by code, enters an amount and waits for the history row. saldo then reads
 * the stored journals directly. tearDown clears every view model opened, then closes the database.
 */
package snr.keikopos.ops

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.feature.transaksi.kas_keluar.JenisKas
import snr.keikopos.feature.transaksi.kas_keluar.KasViewModel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals

class KasTest : OpsFixture() {
    @TempDir lateinit var dir: File
    /**
     * Every view model a test opens is collected here, so tearDown can clear each one before
     * DatabaseHelper.close runs.
     */
    private val vms = mutableListOf<KasViewModel>()

    @BeforeEach
    fun setUp() = runBlocking {
        openData(dir)
        db.akunHeaderDao().upsert(AkunHeaderEntity(1, "11", "KAS & BANK"))
        db.akunHeaderDao().upsert(AkunHeaderEntity(6, "61", "BIAYA OPERASIONAL"))
        // 1101 is the cash account that every saldo check reads; the first test expects it to be
        // absent from the accounts offered for kas keluar.
        db.akunDao().upsert(AkunEntity("1101", 1, "Kas"))
        db.akunDao().upsert(AkunEntity("4901", 1, "Pendapatan Lain", "Kredit"))
        db.akunDao().upsert(AkunEntity("6101", 6, "Biaya Listrik"))
    }

    @AfterEach
    fun tearDown() { vms.forEach { it.clear() }; DatabaseHelper.close() }

    /**
     * The options and the transaction number are filled in the background, so reading state before
     * both are present would see empty values.
     */
    private fun open(jenis: JenisKas) = KasViewModel(jenis, session).also { vms += it; awaitUntil { it.state.akunOptions.isNotEmpty() && it.state.noTrx.isNotBlank() } }

    private fun save(vm: KasViewModel, kode: String, nominal: String) {
        // Accounts are selected by the label that akunLabel builds, not by code, so the option is
        // looked up first; first throws if the code is not offered.
        vm.onAkunSelected(vm.state.akunOptions.first { it.kode == kode }.let { KasViewModel.akunLabel(it) })
        vm.onNominalChange(nominal)
        vm.save()
        // save returns before the write has finished; waiting for the history row makes the saldo
        // reads that follow see the journal.
        awaitUntil { vm.state.history.isNotEmpty() }
    }

    /** Debet minus kredit of [kode] over all journals of [sumber]. */
    private fun saldo(kode: String, sumber: String) = runBlocking {
        // Only journal heads of the given source are kept, so KAS_KELUAR and KAS_MASUK postings of
        // the same account are summed apart.
        val heads = db.jurnalHeadDao().selectAllList().filter { it.sumber == sumber }.map { it.noJurnal }
        db.jurnalDetailDao().selectAllList().filter { it.noJurnal in heads && it.kodeAkun == kode }.sumOf { it.debet - it.kredit }
    }

    @Test
    fun `kas keluar of 50000 and kas masuk of 20000 are journals against the cash account`() {
        val keluar = open(JenisKas.KELUAR)
        assertEquals(listOf("4901", "6101"), keluar.state.akunOptions.map { it.kode })
        save(keluar, "6101", "50000")
        // Kas keluar of 50000 to 6101 credits cash, giving -50000, and debits the cost account,
        // giving +50000.
        assertEquals(-50000.0, saldo("1101", "KAS_KELUAR"))
        assertEquals(50000.0, saldo("6101", "KAS_KELUAR"))
        assertEquals(50000.0, keluar.state.history.single().nominal)

        val masuk = open(JenisKas.MASUK)
        save(masuk, "4901", "20000")
        // Kas masuk of 20000 from 4901 debits cash, giving +20000, and credits 4901, giving
        // -20000.
        assertEquals(20000.0, saldo("1101", "KAS_MASUK"))
        assertEquals(-20000.0, saldo("4901", "KAS_MASUK"))

        // The cashier recap of the day takes both in.
        val today = snr.keikopos.util.DateTimeUtils.getCurrentDateTimeString().take(10)
        val rekap = runBlocking { RepositorySwitcher(session).getLocalDailyUserRepository().getDailyUsers(today, true) }.single()
        assertEquals(50000.0, rekap.kasKeluar)
        assertEquals(20000.0, rekap.kasMasuk)
        // Tunai is kas masuk minus kas keluar: 20000 - 50000 = -30000.
        assertEquals(-30000.0, rekap.tunai)
    }

    @Test
    fun `Done pressed twice while saving writes one journal`() {
        val keluar = open(JenisKas.KELUAR)
        keluar.onAkunSelected(KasViewModel.akunLabel(keluar.state.akunOptions.first { it.kode == "6101" }))
        keluar.onNominalChange("50000")
        // Two saves with no wait between them; a cash saldo of -50000 rather than -100000 shows
        // that only one journal was written.
        keluar.save(); keluar.save()
        awaitUntil { keluar.state.history.isNotEmpty() }
        assertEquals(-50000.0, saldo("1101", "KAS_KELUAR"))
    }

    @Test
    fun `an operating cost is offered only Biaya accounts`() {
        val biaya = open(JenisKas.BIAYA)
        assertEquals(listOf("6101"), biaya.state.akunOptions.map { it.kode })
        save(biaya, "6101", "15000")
        assertEquals(15000.0, saldo("6101", "BIAYA_OPERASIONAL"))
    }

    @Test
    fun `saving without an account or amount is refused`() {
        val keluar = open(JenisKas.KELUAR)
        keluar.onNominalChange("50000")
        keluar.save()
        // Refusals set the toast straight away, so it is checked without waiting.
        assertEquals("Pilih akun terlebih dahulu", keluar.state.toastMessage)
        keluar.onAkunSelected(KasViewModel.akunLabel(keluar.state.akunOptions.first()))
        // An empty amount counts as not more than 0 and is refused in the same way as zero.
        keluar.onNominalChange("")
        keluar.save()
        assertEquals("Nominal harus lebih dari 0", keluar.state.toastMessage)
        // Neither refused save wrote a journal head.
        assertEquals(0, runBlocking { db.jurnalHeadDao().selectAllList().size })
    }
}
