/*
 * Checks the accounting side from start to end: building a chart of accounts, saving manual
 * journals, closing a month, posting sale and purchase journals in a batch, making a year-end
 * closing journal, and checking journals against transactions. Most tests first call `chart()` to
 * seed headers and accounts through the view model, so its checks apply. Journal-posting tests
 * also connect transaction roles to account codes with `saveConnectedAccounts`, because without
 * them a sale cannot be posted. Sales come from the inherited `sale` helper.
 */
package snr.keikopos.reports

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.CrossCheckRow
import snr.keikopos.feature.akuntansi.crossCheck
import snr.keikopos.feature.tools.buatJurnalPenutup
import snr.keikopos.feature.tools.cekJurnal
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import snr.keikopos.feature.akuntansi.coa.CoAGroupedItem
import snr.keikopos.feature.akuntansi.coa.CoAViewModel
import snr.keikopos.feature.akuntansi.connected_account.saveConnectedAccounts
import snr.keikopos.feature.akuntansi.jurnal.JurnalViewModel
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumRow
import snr.keikopos.feature.akuntansi.jurnal_umum.saveJurnalUmum
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SaldoAkunRepository
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AkuntansiTest : ReportTestBase() {
    /**
     * Each save returns null when it is accepted and a message when it is refused. The accounts
     * point at headers 1 and 2, which are the two headers saved just above. Accounts created with
     * "Kredit" are the credit-side ones.
     */
    private suspend fun chart() {
        val vm = CoAViewModel(CoARepository())
        assertNull(vm.saveHeader(AkunHeaderEntity(0, "11", "Kas & Bank", 1)))
        assertNull(vm.saveHeader(AkunHeaderEntity(0, "41", "Pendapatan", 4)))
        listOf(AkunEntity("1101", 1, "Kas"), AkunEntity("1102", 1, "Bank"), AkunEntity("1103", 1, "Persediaan"),
            AkunEntity("1104", 1, "Piutang"), AkunEntity("2101", 2, "Hutang", "Kredit"), AkunEntity("4101", 2, "Penjualan", "Kredit"),
            AkunEntity("5101", 2, "HPP")).forEach { assertNull(vm.saveAkun(it)) }
    }

    /**
     * The account code is used as both the code and the name of the row.
     */
    private fun row(kode: String, debet: Double, kredit: Double) = JurnalUmumRow(kode, kode, debet, kredit)

    @Test
    fun `the chart lists category, group, header and account, a header with accounts stays`() = runBlocking<Unit> {
        chart()
        val vm = CoAViewModel(CoARepository())
        val items = vm.items.first()
        assertEquals(CoAGroupedItem.CategoryHeader("NERACA"), items[0])
        assertEquals("ASET", (items[1] as CoAGroupedItem.GroupHeader).group.nama)
        assertEquals("Kas & Bank", (items[2] as CoAGroupedItem.HeaderItem).header.nama)
        assertEquals("1101", (items[3] as CoAGroupedItem.AkunItem).akun.kode)
        assertEquals("Header masih memiliki akun", vm.deleteHeader((items[2] as CoAGroupedItem.HeaderItem).header))
        assertNotNull(vm.saveAkun(AkunEntity("9999", 0, "Tanpa header")))
    }

    @Test
    fun `a balanced journal saves, an unbalanced one is refused, a closed month takes no more`() = runBlocking<Unit> {
        chart()
        // Debit 5000 and credit 5000 balance, so this one saves. The next has a credit of only
        // 4000, so it is refused and writes nothing, leaving one head with two lines.
        assertNull(saveJurnalUmum("2026-12-10", "Setor modal", listOf(row("1102", 5000.0, 0.0), row("1101", 0.0, 5000.0)), "admin"))
        assertTrue(saveJurnalUmum("2026-12-10", "Salah", listOf(row("1102", 5000.0, 0.0), row("1101", 0.0, 4000.0)), "admin")!!.startsWith("Jurnal tidak balance"))
        assertEquals(1, db.jurnalHeadDao().selectAllList().size)
        assertEquals(2, db.jurnalDetailDao().selectAllList().size)
        // Closing 12/2026 makes December the last closed period, so any later journal dated in
        // that month is refused.
        SaldoAkunRepository(db).tutupBuku(12, 2026, 0)
        assertEquals(12 to 2026, SaldoAkunRepository(db).getLastClosedPeriod())
        assertEquals("Periode 2026-12 sudah ditutup",
            saveJurnalUmum("2026-12-11", "Lagi", listOf(row("1102", 1.0, 0.0), row("1101", 0.0, 1.0)), "admin"))
    }

    @Test
    fun `running the batch writes the journals of a sale and a purchase once`() = runBlocking<Unit> {
        chart()
        saveConnectedAccounts(mapOf("KAS" to "1101", "BANK" to "1102", "PIUTANG" to "1104", "HUTANG" to "2101",
            "PENJUALAN" to "4101", "HPP" to "5101", "PERSEDIAAN" to "1103"))
        sale("J1", "2026-12-02 10:00:00", null, listOf("A", 2, 1000, 600))
        db.beliDao().upsert(BeliHeadEntity("B1", "B1", "2026-12-01 09:00:00", namaSupplier = "PT A", total = 3000.0, sisa = 3000.0))
        val vm = JurnalViewModel(RepositorySwitcher(), "admin")
        assertEquals(2, vm.runBatch().posted)
        assertEquals(0, vm.runBatch().posted)
        val details = db.jurnalDetailDao().selectAllList()
        assertEquals(details.sumOf { it.debet }, details.sumOf { it.kredit })
        assertEquals(2000.0, details.single { it.kodeAkun == "4101" }.kredit)
        assertEquals(1200.0, details.single { it.kodeAkun == "5101" }.debet)
        assertEquals(3000.0, details.single { it.kodeAkun == "2101" }.kredit)
    }

    @Test
    fun `a sale whose accounts are not connected is left out and named`() = runBlocking<Unit> {
        // No accounts are connected, so the sale is skipped and reported with its number and the
        // reason.
        sale("J1", "2026-12-02 10:00:00", null, listOf("A", 1, 1000, 600))
        val r = JurnalViewModel(RepositorySwitcher(), "admin").runBatch()
        assertEquals(0, r.posted)
        assertEquals(listOf("J1 (akun default belum diatur)"), r.skipped)
    }

    @Test
    fun `Jurnal Penutup moves the year's income and costs to retained earnings, once`() = runBlocking<Unit> {
        chart()
        assertNull(CoAViewModel(CoARepository()).saveAkun(AkunEntity("3101", 2, "Laba Ditahan", "Kredit")))
        // Without a LABA_DITAHAN account connected, the closing journal is refused.
        assertEquals("Akun LABA_DITAHAN belum diatur di Akun Default Transaksi", buatJurnalPenutup(2026, "admin"))
        saveConnectedAccounts(mapOf("LABA_DITAHAN" to "3101"))
        assertNull(saveJurnalUmum("2026-06-01", "Jual", listOf(row("1101", 900.0, 0.0), row("4101", 0.0, 900.0)), "admin"))
        assertNull(saveJurnalUmum("2026-06-02", "Beban", listOf(row("5101", 300.0, 0.0), row("1101", 0.0, 300.0)), "admin"))
        assertNull(buatJurnalPenutup(2026, "admin"))
        // The closing journal JP-2026 reverses each income and cost balance. Sales of 900, booked
        // as a credit, get a debit of +900. The cost of 300 gets a credit of −300. The difference,
        // 900 − 300 = 600, is credited to 3101 as −600. A second run for the same year is refused.
        val closing = db.jurnalDetailDao().selectByNoJurnal("JP-2026").associate { it.kodeAkun to (it.debet - it.kredit) }
        assertEquals(mapOf("4101" to 900.0, "5101" to -300.0, "3101" to -600.0), closing)
        assertEquals("Jurnal penutup 2026 sudah dibuat", buatJurnalPenutup(2026, "admin"))
    }

    @Test
    fun `Cek Jurnal names unbalanced journals and unknown accounts, Cross-Check the sales not journalled`() = runBlocking<Unit> {
        chart()
        // X1 debits 100 and credits 90, so it is off by 10. Its credit line also uses 7777, which
        // is not in the chart, so `cekJurnal` reports two problems.
        db.jurnalHeadDao().upsert(JurnalHeadEntity("X1", "X1", "2026-12-01 10:00:00"))
        db.jurnalDetailDao().upsert(JurnalDetailEntity("X1-1", "X1", "1101", debet = 100.0))
        db.jurnalDetailDao().upsert(JurnalDetailEntity("X1-2", "X1", "7777", kredit = 90.0))
        assertEquals(listOf("Tidak balance, selisih 10", "Akun 7777 tidak ada di daftar akun"), cekJurnal().map { it.masalah })
        // The sale of 1 × 1000 appears as 1000 in the transactions and 0 in the journals, and one
        // transaction is counted as not yet journalled.
        sale("J1", "2026-12-02 10:00:00", null, listOf("A", 1, 1000, 600))
        val rows = crossCheck(LaporanAkuntansiRepository())
        assertEquals(CrossCheckRow("Penjualan", 1000.0, 0.0), rows[0])
        assertEquals(1.0, rows.single { it.label == "Transaksi belum dijurnal" }.jurnal)
    }
}
