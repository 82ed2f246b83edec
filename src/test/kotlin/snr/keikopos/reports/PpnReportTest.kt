/*
 * Checks the PPN reports built by `loadPpnRows`. On the sales side, the taxed base comes from
 * lines with bkp = 1 less their share of the sale's end discount, and the tax is what the total
 * adds on top. On the purchase side, the tax comes from the purchase header, and purchases without
 * PPN are left out.
 */
package snr.keikopos.reports

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.ppn.PpnRow
import snr.keikopos.feature.laporan.ppn.loadPpnRows
import kotlin.test.assertEquals

class PpnReportTest : ReportTestBase() {
    @Test
    fun `PPN Keluaran takes DPP from the taxed lines less their share of the end discount and PPN from what the total adds, untaxed sales stay out`() = runBlocking<Unit> {
        val dao = db.jualDao()
        // The lines total 15000, and the end discount is 3000. The taxed line's share of the
        // discount is 10000 / 15000 × 3000 = 2000, so DPP is 8000. The total 12880 is 15000 − 3000
        // + 880, so PPN is 880. J2 has only untaxed lines, so it is left out.
        dao.upsert(JualHeadEntity("J1", "J1", "2026-12-02 10:00:00", namaCustomer = "Budi", total = 12880.0, discAkhir = 3000.0))
        dao.upsertDetail(JualDetailEntity("J1-1", "J1", 1, "A", subTotal = 10000.0, bkp = 1))
        dao.upsertDetail(JualDetailEntity("J1-2", "J1", 2, "B", subTotal = 5000.0, bkp = 0))
        dao.upsert(JualHeadEntity("J2", "J2", "2026-12-03 10:00:00", total = 5000.0))
        dao.upsertDetail(JualDetailEntity("J2-1", "J2", 1, "B", subTotal = 5000.0, bkp = 0))
        val rows = loadPpnRows(PpnReportType.KELUARAN, "2026-12-01", "2026-12-31")
        assertEquals(listOf("J1"), rows.map { it.noTrx })
        assertEquals(8000.0, rows[0].dpp, 0.001)
        assertEquals(880.0, rows[0].ppn, 0.001)
    }

    @Test
    fun `PPN Masukan lists the purchases that carry PPN, their taxed lines as DPP`() = runBlocking<Unit> {
        db.beliDao().upsert(BeliHeadEntity("B1", "B1", "2026-12-02 10:00:00", namaSupplier = "PT A", ppn = 1100.0, total = 16100.0))
        // DPP is the taxed line's 10500 less its 500 discount, which is 10000. The untaxed line
        // and B2, which has a PPN of 0, do not count.
        db.beliDao().upsertDetail(BeliDetailEntity("B1-1", "B1", 1, "A", subTotal = 10500.0, subDiscount = 500.0, bkp = 1))
        db.beliDao().upsertDetail(BeliDetailEntity("B1-2", "B1", 2, "B", subTotal = 5000.0, bkp = 0))
        db.beliDao().upsert(BeliHeadEntity("B2", "B2", "2026-12-02 11:00:00", namaSupplier = "PT B", ppn = 0.0, total = 5000.0))
        assertEquals(listOf(PpnRow("B1", "2026-12-02 10:00:00", "PT A", 10000.0, 1100.0)),
            loadPpnRows(PpnReportType.MASUKAN, "2026-12-01", "2026-12-31"))
    }
}
