/*
 * Runs listReport over the purchase, receivable, payable, sales and cost reports for December
 * 2026, with rows seeded straight through the DAOs. Each report is picked by its title and
 * filtered by a ReportFilterState whose from and to dates bound the period. The tests compare the
 * formatted rows, total row or group headers that come back.
 */
package snr.keikopos.reports

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.dao.HutangDao
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.feature.laporan.ReportFilterState
import snr.keikopos.feature.sections.isReportOffered
import snr.keikopos.feature.sections.listReport
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TransaksiReportsTest : ReportTestBase() {
    /**
     * Shared period for most report calls: the whole of December 2026.
     */
    private val filter = ReportFilterState().apply { setDari("2026-12-01"); setSampai("2026-12-31") }

    /**
     * The purchase's cash is its total less the open rest. Its single detail line is item A at
     * 2000, with the quantity that makes up the total; for example, 10000 gives 5 units.
     */
    private suspend fun beli(no: String, tgl: String, supp: String, total: Double, sisa: Double = 0.0) {
        db.beliDao().upsert(BeliHeadEntity(no, no, tgl, supp, "Supp $supp", total = total, tunai = total - sisa, sisa = sisa, sisaFaktur = sisa))
        db.beliDao().upsertDetail(BeliDetailEntity("$no-1", no, 1, "A", "Apel", 2000.0, total / 2000.0, "PCS", subTotal = total))
    }

    @Test
    fun `purchase By Supplier sums the saved purchases per supplier in the period`() = runBlocking<Unit> {
        assertTrue(isReportOffered("By Supplier", cloud = false))
        beli("B1", "2026-12-02 10:00:00", "S1", 10000.0)
        beli("B2", "2026-12-03 10:00:00", "S1", 4000.0, sisa = 4000.0)
        beli("B3", "2026-12-03 11:00:00", "S2", 6000.0)
        beli("B0", "2026-11-30 10:00:00", "S1", 99000.0)
        // B0 lies before the period, so it adds nothing.
        val data = listReport("By Supplier", filter, null)
        // S1 has B1 paid 10000 in cash and B2 owing 4000: two purchases, 10000 cash, 0 in the next
        // column, 4000 open and 14000 in all. S2 has one cash purchase of 6000.
        assertEquals(listOf(listOf("S1", "Supp S1", "2", "10,000", "0", "4,000", "14,000"),
            listOf("S2", "Supp S2", "1", "6,000", "0", "0", "6,000")), data.rows)
        assertEquals("20,000", data.totalRow.last())
        // The in-period details add up to 5 + 2 + 3 = 10 units of A, worth 20000.
        assertEquals(listOf(listOf("A", "Apel", "10", "PCS", "20,000")), listReport("By Barang", filter, null).rows)
        db.lokasiDao().upsert(LokasiEntity("L2", "L2", "Gudang"))
        db.beliDao().upsert(BeliHeadEntity("B4", "B4", "2026-12-04 10:00:00", "S1", "Supp S1", lokasi = "L2", total = 500.0))
        // The location filter takes the location's name. Only B4 is stored at that location, so
        // the earlier purchases, which have none, drop out.
        val gudang = ReportFilterState().apply { setDari("2026-12-01"); setSampai("2026-12-31"); selectedLokasi.value = "Gudang" }
        assertEquals(listOf("B4"), listReport("By Nota", gudang, null).groups.map { it.headerCols.first() })
    }

    @Test
    fun `Piutang Jatuh Tempo lists an open invoice past its due date, not a paid one`() = runBlocking<Unit> {
        val jual = db.jualDao()
        jual.upsert(JualHeadEntity("J1", "J1", "2026-11-01 10:00:00", "C1", "Budi", total = 5000.0, jTempo = "2026-12-01", sisa = 5000.0, sisaFaktur = 5000.0, lunas = 0))
        jual.upsert(JualHeadEntity("J2", "J2", "2026-11-02 10:00:00", "C1", "Budi", total = 3000.0, jTempo = "2026-12-01", sisa = 3000.0, sisaFaktur = 0.0))
        jual.upsert(JualHeadEntity("J3", "J3", "2026-12-20 10:00:00", "C1", "Budi", total = 2000.0, jTempo = "2027-01-19", sisa = 2000.0, sisaFaktur = 2000.0, lunas = 0))
        // J1 is past its due date with its invoice rest still open. J2's invoice rest is 0, and J3
        // falls due after the period ends.
        assertEquals(listOf("J1"), listReport("Piutang Jatuh Tempo", filter, null).rows.map { it[0] })
        // The receivables list keeps J3 and also J1, even though J1's sale date lies before the
        // period. J2, with no invoice rest, is left out.
        assertEquals(listOf("J1", "J3"), listReport("Daftar Piutang", filter, null).rows.map { it[0] })
        db.customerDao().upsert(CustomerEntity("C1", "C1", "Budi", saldoAwal = 1000.0))
        // The customer's last column adds the opening balance to the open invoices: 1000 + 5000 +
        // 2000 = 8000, with J2's 3000 not counted.
        assertEquals("8,000", listReport("Daftar Customer", filter, null).rows.single().last())
    }

    @Test
    fun `Pembayaran Hutang lists the supplier payments of the period`() = runBlocking<Unit> {
        HutangDao(db).upsert(HutangEntity("H1", "H1", "2026-12-05 09:00:00", "S1", "Supp S1", "B2", bayar = 4000.0, tunai = 4000.0))
        HutangDao(db).upsert(HutangEntity("H0", "H0", "2026-11-05 09:00:00", "S1", "Supp S1", "B1", bayar = 1000.0, tunai = 1000.0))
        val data = listReport("Pembayaran Hutang", filter, null)
        // Only H1 falls in the period. Its row carries the paid purchase B2, the 4000 payment, 0
        // in the next column and 4000 in all.
        assertEquals(listOf(listOf("H1", "2026-12-05 09:00:00", "Supp S1", "B2", "4,000", "0", "4,000")), data.rows)
    }

    @Test
    fun `Sales Sumaries sums the sales per day and Biaya Operasional lists the cost journals`() = runBlocking<Unit> {
        sale("J1", "2026-12-02 10:00:00", "C1", listOf("A", 2, 4000, 2500))
        sale("J2", "2026-12-02 11:00:00", null, listOf("A", 1, 4000, 2500))
        // Both sales fall on one day, giving 2 sales and 8000 + 4000 = 12000.
        assertEquals(listOf(listOf("2026-12-02", "2", "12,000", "12,000", "0", "0")), listReport("Sales Sumaries", filter, null).rows)
        db.jurnalHeadDao().upsert(JurnalHeadEntity("K1", "BO-1", "2026-12-03 08:00:00", "Listrik", "BIAYA_OPERASIONAL", "6-100", "kasir1"))
        // The journal balances: 150000 debited to the cost account and credited to the other
        // account.
        db.jurnalDetailDao().upsert(JurnalDetailEntity("K1-1", "BO-1", "6-100", "", 150000.0, 0.0, "Listrik"))
        db.jurnalDetailDao().upsert(JurnalDetailEntity("K1-2", "BO-1", "1-100", "", 0.0, 150000.0, "Listrik"))
        // A KAS_KELUAR journal, which the cost report leaves out.
        db.jurnalHeadDao().upsert(JurnalHeadEntity("K2", "KK-1", "2026-12-03 09:00:00", "Kas", "KAS_KELUAR", "6-200", "kasir1"))
        // Only the BIAYA_OPERASIONAL journal is listed, once, at 150000 rather than the 300000 of
        // both its lines together.
        assertEquals(listOf(listOf("BO-1", "2026-12-03 08:00:00", "6-100", "Listrik", "kasir1", "150,000")),
            listReport("Biaya Operasional", filter, null).rows)
    }
}
