package snr.keikopos.reports

import org.junit.jupiter.api.Test
import snr.keikopos.feature.laporan.ReportFilterState
import snr.keikopos.feature.sections.buildReportUrl
import snr.keikopos.services.loadReportResult
import stubs.reportServer
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ReportViewerTest : ReportTestBase() {
    @Test
    fun `a route-only report is fetched from the report server as PDF pages`() {
        val server = reportServer(0).apply { start() }
        try {
            System.setProperty("keikopos.reportUrl", "http://127.0.0.1:${server.address.port}")
            val url = buildReportUrl("api/WebReport/Customer/DaftarPiutang", ReportFilterState().apply { customerNama.value = "A & B" })
            val (pages, pdf) = loadReportResult(url)
            assertEquals(1, pages.size)
            assertNotNull(pdf)
        } finally {
            System.clearProperty("keikopos.reportUrl")
            server.stop(0)
        }
    }
}
