package snr.keikopos.hardware

import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc

/**
 * Sends receipts to a printer of the machine's print system (javax.print) by its queue name.
 * The bytes go out raw (ESC/POS), so the queue must be a raw one, e.g. a CUPS raw queue; a raw
 * queue whose device writes to a file stands in for a receipt printer.
 */
class PrinterManager {
    fun printReceipt(printerName: String, text: String) {
        // ESC/POS control codes are single bytes: ISO-8859-1 keeps \u0000-\u00FF byte for byte.
        printRaw(printerName, text.toByteArray(Charsets.ISO_8859_1))
    }

    fun printBitmap(printerName: String, data: ByteArray) = printRaw(printerName, data)

    fun printRaw(printerName: String, bytes: ByteArray) {
        val service = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name.equals(printerName, ignoreCase = true) }
            ?: throw IllegalStateException("Printer '$printerName' tidak ditemukan")
        service.createPrintJob().print(SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null)
    }
}

fun getPrinterManager(): PrinterManager = printerManager

@get:JvmName("printerManagerInstance")
val printerManager: PrinterManager by lazy { PrinterManager() }
