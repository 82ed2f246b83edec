/*
 * Drives the chart of accounts through CoAViewModel and reads its grouped item flow. It then seeds
 * a ledger with one journal and checks the balance sheet and the month-closing record in
 * SaldoAkunRepository.
 */
package snr.keikopos.akuntansi

import snr.keikopos.data.DataTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.coa.CoAGroupedItem
import snr.keikopos.feature.akuntansi.coa.CoAViewModel
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import snr.keikopos.shared.repository.SaldoAkunRepository

/** The accounting jobs the journal tests in reports/AkuntansiTest.kt leave out: CoA edits and Tutup Buku. */
class CoATutupBukuTest : DataTestBase() {
    @Test
    fun `an account is added, edited and deleted, then its emptied header`() = runBlocking {
        val vm = CoAViewModel(CoARepository())
        // Each save and delete returns null when it succeeds. Saving code 1101 a second time edits
        // the same account, so one AkunItem remains, named Kas Besar.
        assertNull(vm.saveHeader(AkunHeaderEntity(0, "11", "Kas & Bank", 1)))
        assertNull(vm.saveAkun(AkunEntity("1101", 1, "Kas Toko")))
        assertNull(vm.saveAkun(AkunEntity("1101", 1, "Kas Besar")))
        val akun = vm.items.first().filterIsInstance<CoAGroupedItem.AkunItem>().single().akun
        assertEquals("Kas Besar", akun.nama)

        assertNull(vm.deleteAkun(akun))
        val header = vm.items.first().filterIsInstance<CoAGroupedItem.HeaderItem>().single().header
        assertNull(vm.deleteHeader(header))
        // The items up to the first category header other than NERACA form the balance-sheet part.
        // After the deletions, only the group headers ASET, KEWAJIBAN and MODAL remain there.
        assertEquals(listOf("ASET", "KEWAJIBAN", "MODAL"),
            vm.items.first().takeWhile { it !is CoAGroupedItem.CategoryHeader || it.category == "NERACA" }
                .filterIsInstance<CoAGroupedItem.GroupHeader>().map { it.group.nama })
    }

    @Test
    fun `Tutup Buku closes a month whose balance sheet balances`() = runBlocking {
        db.akunHeaderDao().upsert(AkunHeaderEntity(1, "11", "Kas", 1))
        db.akunHeaderDao().upsert(AkunHeaderEntity(2, "41", "Pendapatan", 4))
        db.akunDao().upsert(AkunEntity("1101", 1, "Kas"))
        db.akunDao().upsert(AkunEntity("4101", 2, "Penjualan", "Kredit"))
        db.jurnalHeadDao().upsert(JurnalHeadEntity("J1", "J1", "2026-01-05 10:00:00"))
        // One balanced journal in January 2026: 500 debit to cash 1101 and 500 credit to sales
        // 4101.
        db.jurnalDetailDao().upsert(JurnalDetailEntity("J1-1", "J1", "1101", debet = 500.0))
        db.jurnalDetailDao().upsert(JurnalDetailEntity("J1-2", "J1", "4101", kredit = 500.0))

        val neraca = LaporanAkuntansiRepository().getNeraca(System.currentTimeMillis()).associate { it.namaCategory to it.saldo }
        assertEquals(500.0, neraca["AKTIVA"])
        // The test expects passiva to match aktiva at 500, although only the sales account holds
        // the credit.
        assertEquals(neraca["AKTIVA"], neraca["PASSIVA"])
        val repo = SaldoAkunRepository(db)
        assertNull(repo.getLastClosedPeriod())
        // Closing January 2026 makes it the last closed period and writes one period-status row
        // marked not open (statusTerbuka 0).
        repo.tutupBuku(1, 2026, 1L)
        assertEquals(1 to 2026, repo.getLastClosedPeriod())
        assertEquals(0, db.periodStatusDao().selectAll().single().statusTerbuka)
    }
}
