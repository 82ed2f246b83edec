/*
 * Helpers behind the report viewer. loadReportResult reads PDF bytes from a web address or a file
 * and renders every page with PDFBox, returning the images together with the bytes so print and
 * save can reuse them without reading again. printPdf and saveReportPdf take those bytes,
 * ReportPageItem draws one page at a zoom, and FileDownloader hands other report files to the
 * desktop.
 */
package snr.keikopos.services

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.awt.print.PrinterJob
import java.io.File
import java.net.URI
import javax.swing.JFileChooser
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.rendering.PDFRenderer

/** Opens a generated report file (HTML, XLSX) in the program the OS has for it. */
class FileDownloader {
    fun openLocalFile(path: String) {
        val f = File(path)
        // When the Java desktop API cannot open files, this falls back to the xdg-open command,
        // which must be on the path. The started process is not waited for.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(f)
        else ProcessBuilder("xdg-open", f.absolutePath).start()
    }
}

/** Reads a PDF report (an http(s) URL or a local path) and renders each page as an image. */
fun loadReportResult(reportUrl: String): Pair<List<ImageBitmap>, ByteArray?> {
    val bytes = if (reportUrl.startsWith("http://") || reportUrl.startsWith("https://"))
        URI(reportUrl).toURL().readBytes() else File(reportUrl).readBytes()
    Loader.loadPDF(bytes).use { doc ->
        val renderer = PDFRenderer(doc)
        // Pages are rendered at 96 DPI, so an A4 page comes out about 794 pixels wide. All pages
        // are rendered before returning, and use closes the document even if rendering throws.
        return (0 until doc.numberOfPages).map { renderer.renderImageWithDPI(it, 96f).toComposeImageBitmap() } to bytes
    }
}

/** Asks for a file name and writes the PDF there. */
fun saveReportPdf(bytes: ByteArray?) {
    if (bytes == null) return
    // The dialog opens on laporan.pdf in the chooser's default folder. A chosen existing file is
    // overwritten, and a cancelled dialog writes nothing.
    val chooser = JFileChooser().apply { selectedFile = File("laporan.pdf") }
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.writeBytes(bytes)
}

object LocalReportRenderer {
    /** Sends the PDF to a printer of the OS print system, after its print dialog. */
    fun printPdf(bytes: ByteArray) {
        Loader.loadPDF(bytes).use { doc ->
            val job = PrinterJob.getPrinterJob()
            job.setPageable(PDFPageable(doc))
            // Printing happens only when the user confirms the dialog. The document stays open
            // until print returns.
            if (job.printDialog()) job.print()
        }
    }
}

@Composable
fun ReportPageItem(page: ImageBitmap, scale: Float) {
    // Bitmap pixels are used as dp. At 96 DPI and scale 1.0, a 794-pixel page is 794 dp wide, and
    // at scale 0.5 it is 397 dp.
    Image(page, contentDescription = null, modifier = Modifier.width((page.width * scale).dp).background(Color.White))
}
