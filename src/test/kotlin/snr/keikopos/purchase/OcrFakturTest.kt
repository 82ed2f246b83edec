/*
 * Runs the purchase view model's invoice OCR against a local HTTP server, using invoice images
 * drawn in code. Each view model's OCR endpoint is pointed at that server's port. settleOcr keeps
 * advancing the test clock until the view model's coroutines end, so retry waits pass at once. A
 * readable invoice must become matched cart lines with quantity and price, and bytes that are not
 * an image must end in an error toast.
 */
package snr.keikopos.purchase

import androidx.lifecycle.viewModelScope
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.pembelian.processOcrImage
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.OcrServer
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Invoice OCR against the stand-in service, which reads the image with tesseract-ocr. */
class OcrFakturTest : PurchaseTestBase() {
    /**
     * Port 0 lets the system choose a free port, which is read back through server.port; the
     * server starts as the test object is built and stops after each test.
     */
    private val server = OcrServer(0).also { it.start() }

    @AfterEach
    fun stop() = server.stop()

    private fun newVm() = PembelianViewModel(RepositorySwitcher(), SessionManager.getInstance()).also {
        settle(it.viewModelScope)
        it.state = it.state.copy(ocrBaseUrl = "http://127.0.0.1:${server.port}/v1/chat/completions")
    }

    /** As [settle], with the OCR client's retry wait passing at once on the test clock. */
    private fun settleOcr(scope: CoroutineScope) = runBlocking {
        // The loop runs while any child of the scope is active. Advancing the scheduler runs
        // queued work and skips virtual delays, and the 10 ms real pause lets work running off the
        // test clock progress.
        while (scope.coroutineContext.job.children.any { it.isActive }) {
            main.scheduler.advanceUntilIdle()
            delay(10)
        }
    }

    private fun invoiceImage(vararg lines: String): ByteArray {
        // The height allows an 80 px top plus 70 px per line, so two lines give 220 px with
        // baselines at 80 and 150.
        val img = BufferedImage(900, 80 + 70 * lines.size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, img.width, img.height)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
            lines.forEachIndexed { i, l -> drawString(l, 40, 80 + 70 * i) }
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test
    fun `an invoice image comes back as cart lines matched to the items`() {
        // The test is skipped, not failed, when the tesseract program can't be run, and
        // runCatching turns a missing program into false.
        assumeTrue(runCatching { ProcessBuilder("tesseract", "--version").start().waitFor() == 0 }.getOrDefault(false), "tesseract-ocr missing")
        val vm = newVm()
        vm.processOcrImage(invoiceImage("Sabun 2 1200", "Sikat 3 2000"))
        settleOcr(vm.viewModelScope)
        // Each drawn line reads as name, quantity and price: Sabun and Sikat match B1 and B2 with
        // quantities 2 and 3, and each price becomes its line's hpp.
        assertEquals(listOf("B1" to 2.0, "B2" to 3.0), vm.state.cartItems.map { it.kodeBarang to it.qty })
        assertEquals(listOf(1200.0, 2000.0), vm.state.cartItems.map { it.hpp })
        assertTrue(vm.state.ocrItems.all { it.matched })
    }

    @Test
    fun `an unreadable image is refused`() {
        val vm = newVm()
        // Plain text bytes can't be read as an image, so the cart stays empty and the toast is an
        // error starting with OCR gagal.
        vm.processOcrImage("not an image".toByteArray())
        settleOcr(vm.viewModelScope)
        assertTrue(vm.state.cartItems.isEmpty())
        assertEquals(ToastLevel.Error, vm.state.toastLevel)
        assertTrue(vm.state.toastMessage!!.startsWith("OCR gagal"))
    }
}
