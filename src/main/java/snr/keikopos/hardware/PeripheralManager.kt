/*
 * Opens the cash drawer by sending a short ESC/POS byte string to the receipt printer named in the
 * app settings, and only when the sale amount is positive.
 */
package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager

/** Cash drawer behind the receipt printer: opened with the ESC p pulse through the print system. */
object PeripheralManager {
    fun openCashDrawerIfConfigured(amount: Double, sessionManager: SessionManager) {
        val printerName = AppSettingService().printerName
        // A zero or negative amount, a blank printer name or "none" in any case returns before
        // anything is sent.
        if (amount <= 0 || printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return
        try {
            printerManager.printReceipt(printerName, "\u001B@\u001Bp\u0000@@")
        } catch (_: Exception) {
        }
    }
}
