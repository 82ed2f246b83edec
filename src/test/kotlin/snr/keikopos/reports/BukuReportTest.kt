/*
 * Checks the ledger-style reports produced by `listReport`: the stock card, profit and loss, the
 * balance sheet views, the general ledger, equity changes, cash flow, and the unit and
 * production-cost reports. Data is written straight through the DAOs or with `saveJurnalUmum`, and
 * each report is read over the December 2026 filter. Expected values are the formatted strings the
 * report shows, with comma thousands separators.
 */
package snr.keikopos.reports

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.feature.akuntansi.connected_account.saveConnectedAccounts
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumRow
import snr.keikopos.feature.akuntansi.jurnal_umum.saveJurnalUmum
import snr.keikopos.feature.laporan.ReportFilterState
import snr.keikopos.feature.sections.listReport
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import kotlin.test.assertEquals

class BukuReportTest : ReportTestBase() {
    /**
     * Each report is read from 1 to 31 December 2026.
     */
    private val filter = ReportFilterState().apply { setDari("2026-12-01"); setSampai("2026-12-31") }

    @Test
    fun `Kartu Stock lists the movements in date order with the running balance`() = runBlocking<Unit> {
        db.barangDao().upsert(BarangEntity("A", "A", "Apel", satuan = "PCS"))
        db.stockDao().upsert(StockEntity("GA", "A", "G", stok = 12.0))
        listOf("B1" to "2026-12-02 09:00:00", "B2" to "2026-12-04 09:00:00").forEachIndexed { i, (no, tgl) ->
            db.beliDao().upsert(BeliHeadEntity(no, no, tgl))
            db.beliDao().upsertDetail(BeliDetailEntity("$no-1", no, 1, "A", "Apel", qty = if (i == 0) 10.0 else 5.0))
        }
        sale("J1", "2026-12-03 10:00:00", null, listOf("A", 3, 4000, 2500))
        // Current stock is 12, and the period adds 10 + 5 − 3 = 12, so the opening balance is 0.
        // In date order the running balance is 10, then 10 − 3 = 7, then 7 + 5 = 12. The columns
        // checked are number, in, out and balance.
        val card = listReport("Kartu Stock", filter, null).groups.single()
        assertEquals("Saldo Awal: 0", card.infoLines.last())
        assertEquals(listOf(listOf("B1", "10", "0", "10"), listOf("J1", "0", "3", "7"), listOf("B2", "5", "0", "12")),
            card.rows.map { listOf(it[1], it[3], it[4], it[5]) })
    }

    @Test
    fun `the books - profit is income less costs, the balance sheet balances as Tutup Buku checks it`() = runBlocking<Unit> {
        // Makes headers 1 to 5 with codes "11" to "51", each header in category i + 1.
        listOf("Aset", "Hutang", "Modal", "Pendapatan", "Beban").forEachIndexed { i, n ->
            db.akunHeaderDao().upsert(AkunHeaderEntity(i + 1, "${i + 1}1", n, i + 1))
        }
        listOf(AkunEntity("1101", 1, "Kas"), AkunEntity("3101", 3, "Modal", "Kredit"), AkunEntity("4101", 4, "Penjualan", "Kredit"),
            AkunEntity("5101", 5, "Beban")).forEach { db.akunDao().upsert(it) }
        saveConnectedAccounts(mapOf("KAS" to "1101"))
        fun row(kode: String, d: Double, k: Double) = JurnalUmumRow(kode, kode, d, k)
        // The capital is booked on 30 November, before the period, so it only enters through the
        // opening balances.
        saveJurnalUmum("2026-11-30", "Setor modal", listOf(row("1101", 10000.0, 0.0), row("3101", 0.0, 10000.0)), "admin")
        saveJurnalUmum("2026-12-05", "Jual", listOf(row("1101", 900.0, 0.0), row("4101", 0.0, 900.0)), "admin")
        saveJurnalUmum("2026-12-06", "Listrik", listOf(row("5101", 300.0, 0.0), row("1101", 0.0, 300.0)), "admin")
        // Profit is December's sales of 900 less the 300 cost, which is 600.
        assertEquals("600", listReport("Laba Rugi HTML", filter, null).totalRow.last())
        val staffel = listReport("Neraca - Staffel", filter, null).groups.map { it.subtotalRow.last() }
        val neraca = LaporanAkuntansiRepository().getNeraca(System.currentTimeMillis()).map { it.saldo }
        // Kas is 10000 + 900 − 300 = 10,600 on the asset side. On the other side, capital 10,000
        // plus profit 600 is also 10,600, so the two groups match, and the repository's balance
        // sheet gives the same figures.
        assertEquals(listOf("10,600", "10,600"), staffel)
        assertEquals(listOf(10600.0, 10600.0), neraca)
        // This sets the selected account on the shared filter, so the reports after it in this
        // test run with 1101 selected.
        assertEquals("10,600", listReport("Buku Besar HTML", filter.apply { selectedAkun.value = "1101" }, null).groups.single().subtotalRow.last())
        assertEquals(listOf("Modal Awal", "10,000"), listReport("Perubahan Modal", filter, null).rows.first())
        assertEquals("Saldo Kas Akhir 10,600", listReport("Arus Kas", filter, null).totalRow.last())
        // The movement columns are December's lines, 900 + 300 = 1,200 on each side.
        assertEquals(listOf("", "Total", "0", "1,200", "1,200", "0"), listReport("Neraca - Mutasi", filter, null).totalRow)
    }

    @Test
    fun `the unit reports follow a unit from entry to sale, HPP Produk Jadi sums materials and overheads`() = runBlocking<Unit> {
        db.barangDao().upsert(BarangEntity("A", "A", "Apel", hpp = 200.0))
        // U1 is already sold, and J1 sells it for 1,500 against its 1,000 purchase cost, a margin
        // of 500. U2 is still on hand under production code KP1.
        db.barangUnitDao().upsert(BarangUnitEntity("U1", "A", "SN1", "Apel", 0.0, 1000.0, status = "TERJUAL", createdAt = "2026-12-02 09:00:00"))
        db.barangUnitDao().upsert(BarangUnitEntity("U2", "A", "SN2", "Apel", hppBeli = 1000.0, createdAt = "2026-12-02 09:00:00", kodeProduksi = "KP1"))
        db.jualDao().upsert(JualHeadEntity("J1", "J1", "2026-12-03 10:00:00", total = 1500.0))
        db.jualDao().upsertDetail(JualDetailEntity("J1-1", "J1", 1, "A", "Apel", 1.0, harga = 1500.0, unitId = "U1"))
        assertEquals(listOf("Masuk", "Penjualan"), listReport("Kartu Unit", filter, null).groups.first().rows.map { it[2] })
        assertEquals(listOf(listOf("A", "Apel", "2", "1", "0", "0", "1")), listReport("Mutasi Unit", filter, null).rows)
        assertEquals(listOf("SN1", "1,000", "1,500", "500"), listReport("Penjualan Unit", filter, null).rows.single().drop(4))
        assertEquals(listOf("Kode Produksi: KP1"), listReport("Stok Unit per Kode Produksi", filter, null).groups.map { it.infoLines.single() })
        db.productionResultDao().upsert(ProductionResultEntity("R1", "S1", "A", 4.0, tanggalSelesai = "2026-12-10 10:00:00"))
        db.productionMaterialUseDao().upsert(ProductionMaterialUseEntity("M1", "S1", "A", 3.0))
        db.productionOverheadCostDao().upsert(ProductionOverheadCostEntity("O1", "S1", "Listrik", 200.0))
        // Production S1 yields 4 of A. The material used is 3 × hpp 200 = 600, and the overhead is
        // 200, so the total is 800 and the cost per unit is 800 / 4 = 200.
        assertEquals(listOf("S1", "Apel", "4", "600", "200", "800", "200"), listReport("HPP Produk Jadi", filter, null).rows.single())
    }
}
