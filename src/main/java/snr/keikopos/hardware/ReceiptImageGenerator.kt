/*
 * Lays out a sales receipt as fixed-width text lines and draws them onto a one-bit image as wide
 * as the paper. The pixels are then packed eight to a byte into a raster command that ends in line
 * feeds.
 */
package snr.keikopos.hardware

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.models.JualDetailModel

/** Draws the sales receipt as a picture and packs it as an ESC/POS raster image (GS v 0). */
object ReceiptImageGenerator {
    fun generateRasterData(
        storeName: String, storeAddress: String, storePhone: String, storeNpwp: String,
        noTrx: String, customerNama: String, cartItems: List<JualDetailModel>,
        subtotal: Double, discAkhir: Double, grandTotal: Double, cash: Double, card: Double,
        kembali: Double, user: String, isReprint: Boolean, dateTimeStr: String, printerWidth: Int,
        dpp: Double, ppnRate: Double, ppnAmount: Double
    ): ByteArray {
        // 80 gives 42 characters per line; any other width, such as 58, gives 32.
        val cpl = if (printerWidth == 80) 42 else 32
        // Pads so the right text ends at column cpl, e.g. cpl 32 with an 8- and a 6-character part
        // gives 18 spaces; at least one space is kept, so overlong rows run past cpl.
        fun row(l: String, r: String) = l + " ".repeat(maxOf(1, cpl - l.length - r.length)) + r
        val lines = mutableListOf(storeName, storeAddress, storePhone)
        if (storeNpwp.isNotBlank()) lines += "NPWP: $storeNpwp"
        lines += listOf("-".repeat(cpl), "NO. TRX: $noTrx", "MEMBER : $customerNama", "-".repeat(cpl))
        cartItems.forEach { item ->
            lines += (item.namaBarang ?: "").chunked(cpl).take(2)
            lines += row("  ${formatDecimal(item.qty ?: 0.0)} ${item.satuan ?: ""} x ${formatCurrency(item.harga ?: 0.0)}", formatCurrency(item.subTotal ?: 0.0))
            if ((item.subDiscount ?: 0.0) > 0) lines += row("    Potongan", "(-${formatCurrency(item.subDiscount ?: 0.0)})")
        }
        lines += "-".repeat(cpl)
        lines += row("SUBTOTAL", formatCurrency(subtotal))
        if (discAkhir > 0) lines += row("DISC AKHIR", "-${formatCurrency(discAkhir)}")
        if (ppnAmount > 0) lines += listOf(row("DPP", formatCurrency(dpp)), row("PPN ${ppnRate.toInt()}%", formatCurrency(ppnAmount)))
        lines += row(if (ppnAmount > 0) "TOTAL BAYAR" else "GRAND TOTAL", formatCurrency(grandTotal))
        if (cash > 0) lines += row("TUNAI", formatCurrency(cash))
        if (card > 0) lines += row("NON TUNAI", formatCurrency(card))
        // A negative kembali prints as KURANG with the shortfall made positive.
        lines += if (kembali >= 0) row("KEMBALI", formatCurrency(kembali)) else row("KURANG", formatCurrency(-kembali))
        lines += listOf("-".repeat(cpl), "$dateTimeStr  $user")
        if (isReprint) lines += "** REPRINT **"
        lines += listOf("Terima Kasih Atas Kunjungan Anda", "", "", "")

        val widthDots = if (printerWidth == 80) 576 else 384
        val lineHeight = 24
        val image = BufferedImage(widthDots, lines.size * lineHeight + 8, BufferedImage.TYPE_BYTE_BINARY)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        // Scales the font so cpl monospaced characters fill the width: the size becomes 12 times
        // widthDots over the measured width of cpl M's.
        g.font = Font(Font.MONOSPACED, Font.PLAIN, 12).let { f ->
            f.deriveFont(f.size2D * widthDots / g.getFontMetrics(f).stringWidth("M".repeat(cpl)))
        }
        lines.forEachIndexed { i, text -> g.drawString(text, 0, (i + 1) * lineHeight - 6) }
        g.dispose()

        val bytesPerRow = widthDots / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00))
        // Width in bytes and height in dots, each sent low byte first, e.g. a height of 600 sends
        // 0x58 then 0x02.
        out.write(byteArrayOf((bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
            (image.height and 0xFF).toByte(), (image.height shr 8).toByte()))
        for (y in 0 until image.height) for (bx in 0 until bytesPerRow) {
            var b = 0
            // The leftmost pixel takes the top bit and only pure black pixels set a bit, so a
            // single black pixel at bit 0 gives 0x80.
            for (bit in 0 until 8) if (image.getRGB(bx * 8 + bit, y) and 0xFFFFFF == 0) b = b or (0x80 shr bit)
            out.write(b)
        }
        out.write(byteArrayOf(0x0A, 0x0A, 0x0A, 0x0A))
        return out.toByteArray()
    }
}
