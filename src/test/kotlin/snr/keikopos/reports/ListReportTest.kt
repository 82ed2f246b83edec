/*
 * Checks the list reports built by listReport, generateLaporanByName and ListReportGenerator over
 * data seeded in each test, all filtered to December 2026 by the filter field. The stock, stock
 * value, stock movement, sales return, SPK and product price reports are checked on their rows,
 * groups and totals, with amounts formatted with thousands commas. The generator's HTML and XLSX
 * output is checked for content, and the workbook for text versus numeric cells.
 */
package snr.keikopos.reports

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import androidx.compose.runtime.mutableStateOf
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.sections.generateLaporanByName
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.feature.laporan.ReportFilterState
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.feature.sections.listReport
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ListReportTest : ReportTestBase() {
    /**
     * JUnit 5 creates a new test instance for each method by default, so the status set in the SPK
     * test does not carry into other tests.
     */
    private val filter = ReportFilterState().apply { setDari("2026-12-01"); setSampai("2026-12-31") }

    @Test
    fun `the stock reports show each item's stock, its value and its movement`() = runBlocking<Unit> {
        db.barangDao().upsert(BarangEntity("A", "A", "Apel", satuan = "PCS", hpp = 2500.0, harga = 4000.0))
        db.barangDao().upsert(BarangEntity("B", "B", "Beras", satuan = "KG", hpp = 10000.0, harga = 12000.0))
        db.stockDao().upsert(StockEntity("GA", "A", "G", stok = 4.0))
        val stock = listReport("Stock", filter, null)
        // Both items are listed, and B, which has no stock row, shows 0.
        assertEquals(listOf("Stok: 4", "Stok: 0"), stock.groups.map { it.headData.last() })
        val nilai = listReport("Nilai Stock", filter, null)
        // Only A has stock, so only A is valued: 4 x hpp 2500 = 10,000.
        assertEquals(listOf(listOf("A", "Apel", "PCS", "4", "2,500", "10,000")), nilai.items)
        assertEquals("10,000", nilai.summary.last())
        sale("J1", "2026-12-02 10:00:00", null, listOf("A", 2, 4000, 2500))
        // After 2 are sold in the period, the row holds 6, 0, 2 and 4: the last value follows the
        // stock row and the 2 matches the sale.
        assertEquals(listOf(listOf("A", "Apel", "", "PCS", "6", "0", "2", "4")), listReport("Mutasi Stock", filter, null).items)
        db.stockOpnameDao().upsert(StockOpnameEntity("O1", "O1", "2026-12-03 10:00:00", "A", lokasi = "G", sebelum = 4.0, sekarang = 5.0, selisih = 1.0))
        db.stockDao().upsert(StockEntity("GA", "A", "G", stok = 5.0))
        // The opname and the stock row at 5 move only the last value; the 6 and the 2 sold stay as
        // they were.
        assertEquals(listOf(listOf("A", "Apel", "", "PCS", "6", "0", "2", "5")), listReport("Mutasi Stock", filter, null).items)
        val xlsx = File(dir, "nilai.xlsx")
        ListReportGenerator().generateXlsx(nilai, xlsx.path)
        // Only checks that a non-empty file was written.
        assertTrue(xlsx.length() > 0)
    }

    @Test
    fun `the retur report lists each saved note with its lines, only in the period`() = runBlocking<Unit> {
        val dao = db.returJualDao()
        dao.upsert(ReturJualHeadEntity("R1", "R1", "2026-12-05 09:00:00", "C1", "Budi", nominal = 8000.0))
        dao.upsertDetail(ReturJualDetailEntity("R1-1", "R1", "A", "Apel", 4000.0, 2.0, 8000.0))
        // R0 is dated November and falls outside the period, so only R1 is grouped.
        dao.upsert(ReturJualHeadEntity("R0", "R0", "2026-11-05 09:00:00", "C1", "Budi", nominal = 1000.0))
        val data = listReport("Retur Jual", filter, null)
        assertEquals(listOf("R1"), data.groups.map { it.headerCols.first() })
        // Line number, code, name, price, qty and subtotal, where 2 x 4000 = 8,000.
        assertEquals(listOf("1", "A", "Apel", "4,000", "2", "8,000"), data.groups[0].rows[0])
        assertEquals("8,000", data.totalVals.last())
        val html = ListReportGenerator().renderHtml(data)
        assertTrue("LAPORAN RETUR JUAL" in html && "Apel" in html)
    }

    @Test
    fun `the SPK report lists saved orders by status`() = runBlocking<Unit> {
        db.barangDao().upsert(BarangEntity("P", "P", "Roti"))
        db.productionOrderDao().upsert(ProductionOrderEntity("S1", "SPK-1", "2026-12-02 08:00:00", "P", qtyRencana = 10.0, status = "OPEN"))
        db.productionOrderDao().upsert(ProductionOrderEntity("S2", "SPK-2", "2026-12-03 08:00:00", "P", qtyRencana = 5.0, status = "COMPLETED"))
        val all = listReport("SPK", filter, null)
        assertEquals(2, all.groups.size)
        // Narrows the same filter to OPEN, which leaves SPK-1 only.
        filter.selectedStatus.value = "OPEN"
        val open = listReport("SPK", filter, null).groups.single()
        // The group's context holds the order number and the product name looked up from item P.
        assertTrue("No.SPK: SPK-1" in open.kontekstTop && "Produk: Roti" in open.kontekstTop)
    }

    @Test
    fun `dates from the dialog are read in the stored form, an end day through its last second`() {
        assertEquals("2026-12-01 00:00:00", ReportFilterState.normalizeDate("2026-12-01T00:00:00", "00:00:00"))
        // Both the form with a T and a bare date end as yyyy-MM-dd HH:mm:ss, and the bare end date
        // gets 23:59:59.
        assertEquals("2026-12-31 23:59:59", ReportFilterState.normalizeDate("2026-12-31", "23:59:59"))
    }

    @Test
    fun `Daftar Produk lists the items with a price column per customer type`() = runBlocking<Unit> {
        db.barangDao().upsert(BarangEntity("A", "A", "Apel", satuan = "PCS", harga = 4000.0))
        db.barangDao().upsert(BarangEntity("B", "B", "Beras", satuan = "KG", harga = 12000.0))
        db.customerTypeDao().upsert(CustomerTypeEntity("T1", "Grosir"))
        db.barangHargaCustomerDao().upsert(BarangHargaCustomerEntity("H1", "A", "T1", 3500.0))
        val url = mutableStateOf(""); val show = mutableStateOf(false)
        // The report is written to a file whose path lands in url. The Grosir column there shows
        // A's customer-type price of 3,500.
        generateLaporanByName("Daftar Produk", "TAMPILKAN", filter, RepositorySwitcher(), FileDownloader(), null, mutableStateOf("Daftar Produk"), url, show)
        val html = File(url.value).readText()
        assertTrue("Grosir" in html && "Apel" in html && "Beras" in html && "3,500" in html)
    }

    @Test
    fun `a workbook keeps codes of digits as text and amounts as numbers`() {
        val xlsx = File(dir, "kode.xlsx")
        ListReportGenerator().generateXlsx(ListReportData("Kode", headers = listOf("Kode", "Harga"),
            rows = listOf(listOf("007", "5"), listOf("8991234567890", "1,500"))), xlsx.path)
        XSSFWorkbook(xlsx).use { wb ->
            val sheet = wb.getSheetAt(0)
            // Data starts at row index 4. Codes made of digits stay text, so 007 keeps its leading
            // zeros and the 13-digit code is not turned into a number.
            assertEquals(listOf("007", "8991234567890"), listOf(4, 5).map { sheet.getRow(it).getCell(0).stringCellValue })
            // Amounts with thousands commas become numbers, so 1,500 is stored as 1500.0.
            assertEquals(listOf(5.0, 1500.0), listOf(4, 5).map { sheet.getRow(it).getCell(1).numericCellValue })
        }
    }
}
