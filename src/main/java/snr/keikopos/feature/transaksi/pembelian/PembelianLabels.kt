/*
 * Builds one text job of barcode labels for purchase lines and sends it to the printer named in
 * AppSettingService. Each line with a non-blank kodeBarang is looked up through the repository, so
 * the master's name and price are used over the cart's. The print call runs on the IO dispatcher,
 * and success or failure both end as one snackbar message.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.LabelSize
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.hardware.barcodeLabelText
import snr.keikopos.hardware.printerManager
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher

/** Prints one barcode label per saved item on the receipt/label printer of the settings. */
suspend fun printBarcodeLabels(
    rs: RepositorySwitcher, items: List<BeliDetailModel>, withHarga: Boolean, size: LabelSize, snackbar: SnackbarHostState,
    printer: PrinterManager = printerManager
) {
    val printerName = AppSettingService().printerName
    val message = try {
        val text = StringBuilder()
        for (d in items) {
            val kode = d.kodeBarang?.takeIf { it.isNotBlank() } ?: continue
            val barang = rs.barangRepository.getBarangByKode(kode)
            // When the item is not found, the label uses the cart name, and formatCurrency
            // receives a null price. When withHarga is false, no price is passed at all.
            text.append(barcodeLabelText(barang?.nama ?: d.namaBarang.orEmpty(), kode, if (withHarga) formatCurrency(barang?.harga) else null, size))
        }
        withContext(Dispatchers.IO) { printer.printReceipt(printerName, text.toString()) }
        "${items.size} label dikirim ke printer $printerName"
    } catch (e: Exception) {
        "Gagal cetak label: ${e.message}"
    }
    snackbar.showSnackbar(message)
}
