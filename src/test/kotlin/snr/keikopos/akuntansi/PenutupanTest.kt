package snr.keikopos.akuntansi

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import snr.keikopos.shared.repository.SaldoAkunRepository

class PenutupanTest : AkuntansiTestBase() {
    @Test
    fun `Cek Jurnal finds an unbalanced journal and a line on an unknown account`() = runBlocking {
        chart()
        jurnal("J1", "2025-01-02", Triple("A-KAS", 100.0, 0.0), Triple("A-PENJUALAN", 0.0, 100.0))
        jurnal("J2", "2025-01-03", Triple("A-KAS", 100.0, 0.0), Triple("A-PENJUALAN", 0.0, 90.0))
        jurnal("J3", "2025-01-04", Triple("A-KAS", 5.0, 0.0), Triple("XXX", 0.0, 5.0))
        val problems = JurnalRepository().cekJurnal()
        assertEquals(listOf("J2", "J3"), problems.map { it.noJurnal })
        assertEquals("Akun tidak valid: XXX", problems[1].masalah)
    }

    @Test
    fun `Tutup Buku closes a balanced period`() = runBlocking {
        chart()
        jurnal("J1", "2025-01-02", Triple("A-KAS", 100.0, 0.0), Triple("A-PENJUALAN", 0.0, 100.0))
        val neraca = LaporanAkuntansiRepository().getNeraca(System.currentTimeMillis()).associate { it.namaCategory to it.saldo }
        assertEquals(neraca["AKTIVA"], neraca["PASSIVA"])
        val repo = SaldoAkunRepository(db)
        assertNull(repo.getLastClosedPeriod())
        repo.tutupBuku(1, 2025, 1L)
        assertEquals(1 to 2025, repo.getLastClosedPeriod())
        assertEquals(0, db.periodStatusDao().selectAll().single().statusTerbuka)
    }

    @Test
    fun `Jurnal Penutup moves income and costs of the year to Laba Ditahan, and is written anew when run again`() = runBlocking {
        chart()
        jurnal("J1", "2025-03-01", Triple("A-KAS", 1000.0, 0.0), Triple("A-PENJUALAN", 0.0, 1000.0))
        jurnal("J2", "2025-03-01", Triple("A-HPP", 400.0, 0.0), Triple("A-PERSEDIAAN", 0.0, 400.0))
        jurnal("J3", "2026-01-05", Triple("A-KAS", 50.0, 0.0), Triple("A-PENJUALAN", 0.0, 50.0))
        val repo = JurnalRepository()
        assertNull(repo.buatJurnalPenutup(2024, "A-LABA_DITAHAN", null))
        repeat(2) {
            val head = repo.buatJurnalPenutup(2025, "A-LABA_DITAHAN", null)!!
            assertEquals("2025-12-31 23:59:59", head.tanggal)
            assertEquals(
                mapOf("A-PENJUALAN" to 1000.0, "A-HPP" to -400.0, "A-LABA_DITAHAN" to -600.0),
                repo.getDetails(head.noJurnal).associate { it.kodeAkun to it.debet - it.kredit }
            )
        }
    }
}
