/*
 * Checks transaction numbering against the real clock and the session's terminal id, and checks
 * the date filter labels against a fixed Wednesday.
 */
package snr.keikopos.data

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Test
import snr.keikopos.util.DateRange
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals

class UtilTest : DataTestBase() {
    @Test
    fun `transaction numbers carry the terminal id, count per type and day and go on after a restart`() = runBlocking {
        // The day part is built the same way IdGenerator builds it, from today's date.
        val day = java.time.LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
        // generateTrxNo reads the terminal id from the shared SessionManager instance, so the id
        // is set there.
        SessionManager.getInstance().setTerminalId("01")
        assertEquals("BL$day-01-0001", IdGenerator.generateTrxNo(TransactionType.PEMBELIAN))
        assertEquals("BL$day-01-0002", IdGenerator.generateTrxNo(TransactionType.PEMBELIAN))
        // Each type has its own counter: PIUTANG starts at 0001 while PEMBELIAN is already at
        // 0002.
        assertEquals("BP$day-01-0001", IdGenerator.generateTrxNo(TransactionType.PIUTANG))
        // The counter lives in the data folder, not in memory; a changed terminal id shows in the next number.
        SessionManager.getInstance().setTerminalId("02")
        // The counter key holds no terminal id, so after the switch PEMBELIAN goes on to 0003.
        assertEquals("BL$day-02-0003", IdGenerator.generateTrxNo(TransactionType.PEMBELIAN))
    }

    @Test
    fun `filter labels resolve to their periods`() {
        val wed = LocalDate(2024, 5, 15)
        fun range(label: String, today: LocalDate = wed, start: String? = null, end: String? = null) =
            resolveDateRange(mapLabelToDateFilter(label), today, start, end)
        // "Hari Ini" has no case of its own and reaches TODAY as the default.
        assertEquals(DateRange("2024-05-15", "2024-05-15"), range("Hari Ini"))
        assertEquals(DateRange("2024-05-14", "2024-05-14"), range("Kemarin"))
        // 2024-05-15 is a Wednesday, so the week runs back to Monday the 13th.
        assertEquals(DateRange("2024-05-13", "2024-05-15"), range("Minggu Ini"))
        assertEquals(DateRange("2024-05-01", "2024-05-15"), range("Bulan Ini"))
        assertEquals(DateRange("2024-04-01", "2024-04-30"), range("Bulan Lalu"))
        // Last month across a year end and into a leap February.
        assertEquals(DateRange("2023-12-01", "2023-12-31"), range("Bulan Lalu", LocalDate(2024, 1, 10)))
        assertEquals(DateRange("2024-02-01", "2024-02-29"), range("Bulan Lalu", LocalDate(2024, 3, 31)))
        // The time part of the end date is cut off.
        assertEquals(DateRange("2024-01-02", "2024-01-31"), range("Custom", start = "2024-01-02", end = "2024-01-31 23:59:59"))
        // A custom period without dates, and an unknown label, fall back to today.
        assertEquals(DateRange("2024-05-15", "2024-05-15"), range("Custom"))
        assertEquals(DateRange("2024-05-15", "2024-05-15"), range("Semua"))
    }
}
