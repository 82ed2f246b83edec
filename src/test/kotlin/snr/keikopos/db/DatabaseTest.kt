/*
 * Exercises the database layer directly through its DAOs on a fresh data folder. It covers file
 * creation and column upgrade, upsert versus insert, soft delete, syncing stock to variant totals,
 * the v_barang view, period bounds on text dates and the comma-list permission check.
 */
package snr.keikopos.db

import snr.keikopos.data.DataTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.*
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DatabaseTest : DataTestBase() {
    /**
     * Test rows: a variant with only id, product and stock set, and a stock row whose id is the
     * location plus the product code.
     */
    private fun varian(id: String, kode: String, stok: Double) = BarangVarianEntity(id, kode, stok = stok)
    private fun stock(lokasi: String, kode: String, stok: Double) = StockEntity(lokasi + kode, kode, lokasi, stok = stok)

    @Test
    fun `a new data folder gets the schema, and a reopened file keeps the rows`() = runBlocking {
        db.barangDao().upsert(BarangEntity(id = "A", kode = "A", nama = "Apel"))
        assertTrue(File(dir, "keikopos.db").isFile)
        DatabaseHelper.close()
        // After the close, getDatabase reopens the same file, and the row is still there.
        assertEquals("Apel", DatabaseHelper.getDatabase().barangDao().selectByKode("A")?.nama)
        assertEquals(1, db.barangDao().selectAllVBarang().size)
        // A file from an earlier version, whose barang table lacks later columns, gets them.
        DatabaseHelper.close()
        java.sql.DriverManager.getConnection("jdbc:sqlite:${File(dir, "keikopos.db")}").use { it.createStatement().executeUpdate("ALTER TABLE barang DROP COLUMN barcode") }
        // This access reopens the altered file. The upsert with a barcode and the read-back
        // succeed only if opening restored the column.
        db.barangDao().upsert(BarangEntity(id = "B", kode = "B", nama = "Beras", barcode = "899001"))
        assertEquals("Beras", db.barangDao().selectByKode("B")?.nama)
    }

    @Test
    fun `upsert replaces the row with the same key, insert refuses it`() = runBlocking {
        val dao = db.customerTypeDao()
        dao.upsert(CustomerTypeEntity("T1", "Umum", sortOrder = 2))
        // Same id T1: the second upsert replaces the first, so only Grosir is listed, and with
        // isActive 0 nothing is active.
        dao.upsert(CustomerTypeEntity("T1", "Grosir", sortOrder = 1, isActive = 0))
        assertEquals(listOf("Grosir"), dao.selectAllList().map { it.nama })
        assertEquals(emptyList(), dao.selectAllActive())
        // insert with an existing key throws. insertOrReplace below swaps the row instead, which
        // leaves the price at 2.0.
        assertFailsWith<Exception> { dao.insert(CustomerTypeEntity("T1", "Lagi")) }
        db.barangItemDao().insertOrReplace(BarangItemEntity("R1", "A", hargaJual = 1.0))
        db.barangItemDao().insertOrReplace(BarangItemEntity("R1", "A", hargaJual = 2.0))
        assertEquals(listOf(2.0), db.barangItemDao().selectAllList().map { it.hargaJual })
    }

    @Test
    fun `soft delete hides rows from look-ups, periods and sums but not from whole-table lists`() = runBlocking {
        val vd = db.barangVarianDao()
        vd.upsert(varian("V1", "A", 1.0)); vd.upsert(varian("V2", "A", 2.0))
        // After the soft delete, look-ups by product skip V2, but selectAll still returns both
        // rows.
        vd.setDeleted("V2", 1)
        assertEquals(listOf("V1"), vd.selectByBarang("A").map { it.id })
        assertEquals(2, vd.selectAll().size)

        val jual = db.jualDao()
        jual.upsert(JualHeadEntity("1", "J1", tanggal = "2026-01-10 10:00:00", total = 5.0))
        jual.upsertDetail(JualDetailEntity("d1", "J1", kodeBarang = "A", qty = 3.0, lokasi = "TK"))
        val heads = jual.selectAllHeads()
        // heads is a Flow, and a fresh first() after the soft delete reflects it.
        assertEquals(listOf("J1"), heads.first().map { it.noTrx })
        jual.setDeletedByNoTrx("J1", 1)
        assertEquals(emptyList(), heads.first())
        assertEquals(emptyList(), jual.selectHeadsByPeriod("2026-01-01", "2026-01-31"))
        assertEquals(emptyList(), jual.sumQtyByBarangAndPeriode("2026-01-01", "2026-01-31", null))
        jual.setDeletedByNoTrx("J1", 0)
        // Undeleting brings the 3.0 back into the sum, and the row reads isSynced 0.
        assertEquals(3.0, jual.sumQtyByBarangAndPeriode("2026-01-01", "2026-01-31", null).single().totalQty)
        assertEquals(0, jual.selectByNoTrx("J1")?.isSynced)
    }

    @Test
    fun `stock follows the sum of the variants over all locations`() = runBlocking {
        val sd = db.stockDao()
        db.lokasiDao().upsert(LokasiEntity("G", "G")); db.lokasiDao().upsert(LokasiEntity("TK", "TK"))
        sd.upsert(stock("G", "A", 4.0)); sd.upsert(stock("TK", "A", 3.0))
        db.barangVarianDao().upsert(varian("V1", "A", 5.0)); db.barangVarianDao().upsert(varian("V2", "A", 5.0))
        db.barangVarianDao().upsert(varian("V3", "B", 2.0))
        sd.upsert(stock("G", "C", 9.0))
        val diff = sd.selectStockVarianDiscrepancy()
        // A has 7 in stock over G and TK against a variant total of 10. B has variants of 2 but no
        // stock row, so its stock is 0. C has stock but no variants and is not listed.
        assertEquals(listOf("A" to 7.0, "B" to 0.0), diff.map { it.kode to it.stok })
        assertEquals(10.0, diff.first().stokVarian)

        db.barangVarianDao().updateStok("V2", 6.0, 1L)
        // After V2 goes to 6, A's variants total 11, so the extra 4 lands on G (4 to 8) and TK
        // stays at 3. B gets a G row of 2, and C, having no variants, keeps 9.
        syncStockFromVariants("A", sd)
        syncStockFromVariants("B", sd)
        syncStockFromVariants("C", sd)
        assertEquals(listOf(8.0, 3.0), sd.selectByKode("A").map { it.stok })
        assertEquals(listOf("G" to 2.0), sd.selectByKode("B").map { it.lokasi to it.stok })
        assertEquals(9.0, sd.selectByKode("C").single().stok)
        assertEquals(emptyList(), sd.selectStockVarianDiscrepancy())
    }

    @Test
    fun `v_barang gives each product per location with its stock, prices and last purchase price`() = runBlocking {
        db.barangDao().upsert(BarangEntity(id = "A", kode = "A", hpp = 7.0, harga = 10.0))
        db.barangDao().upsert(BarangEntity(id = "B", kode = "B", harga = 3.0, enable = 0))
        db.stockDao().upsert(stock("G", "A", 4.0)); db.stockDao().upsert(stock("TK", "A", 6.0))
        db.stockDao().upsert(stock("X", "A", 99.0).copy(isDeleted = 1))
        val beli = db.beliDao()
        beli.upsert(BeliHeadEntity("1", "B1", tanggal = "2026-01-01 08:00:00"))
        beli.upsertDetail(BeliDetailEntity("d1", "B1", kodeBarang = "A", hpp = 8.0))
        beli.upsert(BeliHeadEntity("2", "B2", tanggal = "2026-02-01 08:00:00"))
        beli.upsertDetail(BeliDetailEntity("d2", "B2", kodeBarang = "A", hpp = 9.0))

        val rows = db.barangDao().selectAllVBarang().sortedWith(compareBy({ it.kode }, { it.lokasi }))
        // There is one row per product and live location. X is soft-deleted and left out, and B,
        // with no stock row, appears once with no location and stock 0.
        assertEquals(listOf("A" to "G", "A" to "TK", "B" to null), rows.map { it.kode to it.lokasi })
        assertEquals(listOf(4.0, 6.0, 0.0), rows.map { it.stok })
        assertEquals(listOf(10.0, 10.0, 3.0), rows.map { it.harga })
        // lastHpp comes from the latest purchase by date, which is B2's 9.0, not the product's own
        // hpp of 7.0. B has no purchase, so its value is null.
        assertEquals(9.0, rows.first().lastHpp)
        assertNull(rows.last().lastHpp)
        // status follows enable, and B has enable 0.
        assertEquals(listOf(1, 1, 0), rows.map { it.status })
        assertEquals(6.0, db.barangDao().selectVBarangByKodeAndLokasi("A", "TK")?.stok)
        // An unknown location still yields a row, with that location and stock 0.
        assertEquals("Z" to 0.0, db.barangDao().selectVBarangByKodeAndLokasi("A", "Z")?.let { it.lokasi to it.stok })
    }

    @Test
    fun `period selects take the text dates of the whole first and last day`() = runBlocking {
        val jual = db.jualDao()
        // Four sales: J0 on the last second of January at TK, J1 on the first second at G, and J2
        // and J3 just outside the month at TK.
        listOf("2026-01-31 23:59:59" to "TK", "2026-01-01 00:00:00" to "G", "2026-02-01 00:00:00" to "TK",
            "2025-12-31 23:59:59" to "TK").forEachIndexed { i, (tgl, lokasi) ->
            jual.upsert(JualHeadEntity("$i", "J$i", tanggal = tgl, total = 1.0))
            jual.upsertDetail(JualDetailEntity("d$i", "J$i", kodeBarang = "A", qty = 1.0 + i, lokasi = lokasi))
        }
        // Bare dates cover whole days, so both edge rows are in and the rows just outside are out.
        // Heads come oldest first.
        assertEquals(listOf("J1", "J0"), jual.selectHeadsByPeriod("2026-01-01", "2026-01-31").map { it.noTrx })
        assertEquals(setOf("d0", "d1"), jual.selectDetailsByPeriod("2026-01-01", "2026-01-31").map { it.id }.toSet())
        assertEquals(3.0, jual.sumQtyByBarangAndPeriode("2026-01-01", "2026-01-31", null).single().totalQty)
        // d0 has qty 1 and d1 has qty 2, which gives 3; with TK only d0 counts. The location comes
        // from the detail rows.
        assertEquals(1.0, jual.sumQtyByBarangAndPeriode("2026-01-01", "2026-01-31", "TK").single().totalQty)

        val dov = db.diskonOverrideDao()
        dov.upsert(DiskonOverrideEntity("o1", "J1", createdAt = "2026-03-05 12:00:00"))
        dov.upsert(DiskonOverrideEntity("o2", "J2", createdAt = "2026-03-06 00:00:01"))
        // This select takes full date-times, so the bounds carry times, and o2, one second into
        // the next day, is left out.
        assertEquals(listOf("o1"), dov.selectByPeriod("2026-03-05 00:00:00", "2026-03-05 23:59:59").map { it.id })

        // Production rows hold a bare yyyy-MM-dd date.
        val mu = db.productionMaterialUseDao()
        mu.upsert(ProductionMaterialUseEntity("m1", "S1", "A", qty = 2.0, kodeLokasi = "G", tanggal = "2026-03-05"))
        mu.upsert(ProductionMaterialUseEntity("m2", "S1", "A", qty = 5.0, kodeLokasi = "G", tanggal = "2026-03-06"))
        // Only m1 on 03-05 counts, giving 2.0.
        assertEquals(2.0, mu.sumQtyByBarangAndPeriode("2026-03-05", "2026-03-05", "G").single().totalQty)
        mu.deleteByNoSpk("S1")
        assertEquals(emptyList(), mu.selectByNoSpk("S1"))

        val tr = db.transferStockDao()
        tr.upsert(TransferStockHeadEntity("t", "T1", tanggal = "2026-03-05 09:00:00", lokasiAsal = "G", lokasiTujuan = "TK"))
        tr.upsertDetail(TransferStockDetailEntity("td", "T1", "A", qty = 4.0))
        assertEquals(4.0, tr.sumMasukByBarangAndPeriode("2026-03-05", "2026-03-05", "TK").single().totalQty)
        // A transfer into TK counts as incoming for TK, and nothing leaves TK.
        assertEquals(emptyList(), tr.sumKeluarByBarangAndPeriode("2026-03-05", "2026-03-05", "TK"))
    }

    @Test
    fun `hasPermission reads the level's comma list in both call forms`() {
        val kasir = HakAksesEntity("1", "KASIR", akses = "Penjualan, LPenjualan")
        // The space after the comma does not stop a match, and a longer name such as Penjualan2
        // does not match. A null level has no permission.
        assertTrue(kasir.hasPermission("Penjualan"))
        assertFalse(hasPermission(kasir, "Penjualan2"))
        assertFalse(null.hasPermission("Penjualan"))
    }
}
