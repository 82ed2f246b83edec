/*
 * Drives generateLaporan for December 2026 over a seeded set of sales and reads back the CSV or
 * HTML file it writes into tempDir. Each run passes the group-by, output type, file name and
 * optional customer and sort filters. The shared reportUrl and showViewer states receive the HTML
 * path and the viewer flag.
 */
package snr.keikopos.reports

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.feature.sections.generateLaporan
import snr.keikopos.services.FileDownloader
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SalesReportTest : ReportTestBase() {
    /**
     * Written by generateLaporan: the path of the HTML report and whether the viewer should open.
     */
    private val reportUrl = mutableStateOf("")
    private val showViewer = mutableStateOf(false)

    private suspend fun run(groupBy: SalesGroupBy, type: String, fileName: String, customer: String = "", sort: String = "") =
        generateLaporan(groupBy, type, fileName, FileDownloader(), mutableStateOf("2026-12-01 00:00:00"), mutableStateOf("2026-12-31 23:59:59"),
            mutableStateOf(customer), mutableStateOf(""), mutableStateOf(""), mutableStateOf(sort), mutableStateOf(""),
            mutableStateOf(groupBy.name), reportUrl, showViewer)

    /**
     * J1 (customer C1) totals 7000 at a cost of 5200, J2 (walk-in) totals 3000 at a cost of 1800,
     * and J0 falls outside the period.
     */
    private suspend fun seed() {
        sale("J1", "2026-12-02 10:00:00", "C1", listOf("A", 2, 1000, 600), listOf("B", 1, 5000, 4000))
        sale("J2", "2026-12-03 11:00:00", null, listOf("A", 3, 1000, 600))
        sale("J0", "2026-11-30 09:00:00", "C1", listOf("A", 10, 1000, 600))   // before the period
    }

    @Test
    fun `sales grouped by item over a period sum what was sold in it`() = runBlocking<Unit> {
        seed()
        run(SalesGroupBy.BARANG, "CSV", "per-barang")
        val lines = File(tempDir, "per-barang.csv").readLines()
        // lines[1] is the first data row after the header. Item A sells 2 + 3 = 5 units for 5000
        // at a cost of 3000, leaving 2000 in the last column.
        assertEquals("\"1\",\"Barang A\",\"5\",\"5,000\",\"2,000\"", lines[1])
        // The total row counts 6 units for 10000, and 10000 less the 7000 cost gives 3000.
        assertEquals("\"\",\"TOTAL\",\"6\",\"10,000\",\"3,000\"", lines.last())
    }

    @Test
    fun `Tampilkan writes the HTML report and opens the viewer on it`() = runBlocking<Unit> {
        seed()
        run(SalesGroupBy.NOTA, "TAMPILKAN", "per-nota")
        assertTrue(showViewer.value)
        val html = File(reportUrl.value).readText()
        // Walk-in sales are headed UMUM, and J0's date keeps it out.
        assertTrue("J1 - Cust C1" in html && "J2 - UMUM" in html && "J0" !in html)
        // 10,000 is the period total of J1 and J2.
        assertTrue(">10,000<" in html)
    }

    @Test
    fun `grouping by customer leaves out walk-in sales, a customer filter keeps its own`() = runBlocking<Unit> {
        seed()
        run(SalesGroupBy.CUSTOMER, "CSV", "cust")
        // Dropping the header and total rows leaves one customer row: C1 with one sale of 7000. J0
        // is outside the period and J2 has no customer.
        assertEquals(listOf("\"1\",\"Cust C1\",\"1\",\"7,000\""), File(tempDir, "cust.csv").readLines().drop(1).dropLast(1))
        run(SalesGroupBy.BARANG, "CSV", "cust-barang", customer = "C1")
        // Filtering on C1 leaves only J1: 3 units and 7000, and 7000 less costs of 1200 and 4000
        // gives 1800.
        assertEquals("\"\",\"TOTAL\",\"3\",\"7,000\",\"1,800\"", File(tempDir, "cust-barang.csv").readLines().last())
    }

    @Test
    fun `top sales ranks by the chosen key, an empty period gives an empty report`() = runBlocking<Unit> {
        seed()
        sale("J3", "2026-12-04 12:00:00", null, listOf("C", 1, 20000, 1000))
        // Reads the second column of the first data row, with its CSV quotes stripped.
        fun first(f: String) = File(tempDir, "$f.csv").readLines()[1].split(",")[1].trim('"')
        run(SalesGroupBy.TOP_SALES, "CSV", "top-qty")
        // By the default key, A ranks first with 5 units against C's 1.
        assertEquals("Barang A", first("top-qty"))
        run(SalesGroupBy.TOP_SALES, "CSV", "top-subtotal", sort = "SubTotal")
        // By SubTotal, C's single 20000 line outranks A's 5000.
        assertEquals("Barang C", first("top-subtotal"))
        // Flagging every in-period sale as deleted leaves the period empty, yet the HTML report
        // still carries its TOTAL row.
        listOf("J1", "J2", "J3").forEach { db.jualDao().setDeletedByNoTrx(it, 1) }
        run(SalesGroupBy.BARANG, "TAMPILKAN", "kosong")
        assertTrue(File(reportUrl.value).readText().contains("TOTAL"))
    }
}
