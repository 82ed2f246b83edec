/*
 * Checks today's cashier recap. A seeded sale and a logged void are read by RekapKasirViewModel,
 * which loads in the background. Printing a recap row with no printer configured only sets a
 * message.
 */
package snr.keikopos.reports

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RekapKasirTest : ReportTestBase() {
    @Test
    fun `Rekap Kasir of today shows each cashier's sales and the voids, printing needs a printer`() = runBlocking<Unit> {
        val now = DateTimeUtils.getCurrentDateTimeString()
        sale("J1", now, null, listOf("A", 2, 1000, 600))
        // The void refers to a transaction that was never seeded, so the recap has a single row
        // for kasir1 and the void appears only in the summary text.
        db.jualVoidDao().upsert(JualVoidEntity("V1", "J9", "VOID", 5000.0, "kasir1", createdAt = now))
        val vm = RekapKasirViewModel(SessionManager.getInstance(), RepositorySwitcher())
        // The view model loads on its own. Polling every 50 ms until loading ends and a row
        // exists, with a ten-second limit, keeps the assertions off a half-filled state.
        withTimeout(10_000) { while (vm.state.isLoading || vm.state.list.isEmpty()) delay(50) }
        val rekap = vm.state.list.single()
        assertEquals("kasir1", rekap.userId)
        // 2 units at 1000 from the seeded sale.
        assertEquals(2000.0, rekap.jual)
        assertTrue("Batal: 5,000" in vm.state.voidSummary)
        vm.printRekap(rekap)
        assertEquals("Printer belum disetting" to true, vm.state.message)
    }
}
