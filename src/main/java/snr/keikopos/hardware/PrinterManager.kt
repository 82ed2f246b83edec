/*
 * Sends raw ESC/POS bytes to a print queue found by its name. Text receipts become bytes at one
 * byte per character and bitmaps pass as given, then both go through one lookup-and-print path. A
 * single lazily made instance serves the whole app.
 */
package snr.keikopos.hardware

import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc

/** Sends receipt bytes to a printer known to the machine by its queue name. */
interface PrinterManager {
    fun printReceipt(printerName: String, text: String)
    fun printBitmap(printerName: String, data: ByteArray)
}

/**
 * The machine's print system (javax.print). The bytes go out raw (ESC/POS), so the queue must be
 * a raw one, e.g. a CUPS raw queue; a raw queue whose device writes to a file stands in for a
 * receipt printer.
 */
class SystemPrinterManager : PrinterManager {
    // ESC/POS control codes are single bytes: ISO-8859-1 keeps \u0000-\u00FF byte for byte.
    override fun printReceipt(printerName: String, text: String) = printRaw(printerName, text.toByteArray(Charsets.ISO_8859_1))

    override fun printBitmap(printerName: String, data: ByteArray) = printRaw(printerName, data)

    private fun printRaw(printerName: String, bytes: ByteArray) {
        // Names match ignoring case and the first match wins; no match throws
        // IllegalStateException, which reaches the caller.
        val service = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name.equals(printerName, ignoreCase = true) }
            ?: throw IllegalStateException("Printer '$printerName' tidak ditemukan")
        service.createPrintJob().print(SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null)
    }
}

fun getPrinterManager(): PrinterManager = printerManager

/**
 * The JvmName keeps this getter from clashing with getPrinterManager() on the JVM.
 */
@get:JvmName("printerManagerInstance")
val printerManager: PrinterManager by lazy { SystemPrinterManager() }
