/*
 * Stand-in for the report server ("WebReport" API) that the reports tab asks, in CLOUD_VPS mode,
 * for the reports it has no local generator for (routes of buildReportRoute). It is not part of
 * the program and is built only with the tests. Every api/WebReport/... route answers with a
 * one-page PDF naming the report and the filter it was asked with; it holds no data of its own.
 * Start: mvn -B -q test-compile exec:java@report-stub   (argument: [port, default 8091]);
 * the program finds it through the setting report_url or -Dkeikopos.reportUrl.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

fun main(args: Array<String>) {
    val server = reportServer(args.getOrNull(0)?.toInt() ?: 8091)
    server.start()
    println("Report server stand-in on http://localhost:${server.address.port}/api/WebReport/")
}

fun reportServer(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/api/WebReport/") { ex ->
        val route = ex.requestURI.path.removePrefix("/api/WebReport/")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val pdf = reportPdf("Laporan $route", query.map { (k, v) -> "$k: $v" } +
            listOf("", "Server laporan tidak tersedia: halaman ini dari stand-in."))
        ex.responseHeaders.add("Content-Type", "application/pdf")
        ex.sendResponseHeaders(200, pdf.size.toLong())
        ex.responseBody.use { it.write(pdf) }
    }
}

private fun reportPdf(title: String, lines: List<String>): ByteArray = PDDocument().use { doc ->
    val page = PDPage().also { doc.addPage(it) }
    PDPageContentStream(doc, page).use { cs ->
        cs.beginText()
        cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 14f)
        cs.newLineAtOffset(50f, 740f)
        cs.showText(title)
        cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 10f)
        lines.forEach { cs.newLineAtOffset(0f, -16f); cs.showText(it) }
        cs.endText()
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}
