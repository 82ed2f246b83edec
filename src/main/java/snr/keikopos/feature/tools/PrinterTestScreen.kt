package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import javax.print.PrintServiceLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem

/**
 * Prints a sample receipt in the chosen format through [ReceiptService] to the printer named in
 * the settings; returns the message to show.
 */
fun printTestPage(settings: AppSettingService = AppSettingService(), service: ReceiptService = ReceiptService(appSettingService = settings)): String {
    val printer = settings.printerName
    if (printer.isBlank() || printer.equals("none", ignoreCase = true)) return "Printer belum dipilih di Settings"
    return try {
        service.printReceipt(
            ReceiptData(
                format = SessionManager.getInstance().getPrinterFormat(), noTrx = "TEST-PRINT",
                items = listOf(ReceiptItem(1, "TEST", "Test Printer", 1.0, "PCS", 1000.0, 1000.0)),
                customerNama = "Umum", subtotal = 1000.0, totalBayar = 1000.0, grandTotal = 1000.0, cash = 1000.0,
                user = SessionManager.getInstance().userName ?: "", storeName = settings.storeName,
                storeAddress = settings.storeAddress, storePhone = settings.storePhone, storeNpwp = settings.storeNpwp,
                promoText = settings.promoText
            )
        )
        "Halaman test dikirim ke $printer"
    } catch (e: Exception) {
        "Gagal mencetak: ${e.message}"
    }
}

class PrinterTestScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { ContentBody(onBack = { navigator.pop() }) } }
    }

    @Composable
    fun ContentBody(onBack: () -> Unit) {
        val settings = remember { AppSettingService() }
        val printers = remember { PrintServiceLookup.lookupPrintServices(null, null).map { it.name } }
        var message by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Test Printer", subtitle = "Uji koneksi dan cetak struk.", onBack = onBack)
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Printer: ${settings.printerName.ifBlank { "-" }} (${settings.printerWidth} mm)", style = MaterialTheme.typography.titleMedium)
                Text("Printer di sistem: ${printers.joinToString().ifBlank { "tidak ada" }}")
                CustomButton(text = "Cetak Halaman Test", icon = Icons.Default.Print, isLoading = busy, onClick = {
                    busy = true
                    scope.launch {
                        message = withContext(Dispatchers.IO) { printTestPage(settings) }
                        busy = false
                    }
                })
                if (message.isNotEmpty()) Text(message)
            }
        }
    }
}
