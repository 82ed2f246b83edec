/*
 * Holds every application setting as one immutable SettingValues form and edits it on a single
 * scrollable screen. SettingValues.load reads the stored values once, when the screen body first
 * composes. Each input then replaces the form with a changed copy through the local set helper.
 * Nothing is written until Simpan calls save. The screen also lists the registered terminals,
 * whose edit and delete go straight to the device functions and do not pass through the form.
 * Section wraps each group of inputs in a titled card.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import javax.print.PrintServiceLookup
import kotlinx.coroutines.launch
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.sections.deleteBoundedDevice
import snr.keikopos.feature.sections.updateBoundedDeviceTerminal
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonIconAction
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.models.ReceiptFormat

/**
 * The settings the program reads, as one form: the receipt printer and layout, the store lines on
 * the receipt, the look, the operation mode and server, the OCR and provider keys. Printer, store,
 * look and server address are kept by [AppSettingService]; the mode and the provider key by the
 * [SessionManager].
 */
data class SettingValues(
    val printerName: String = "",
    val printerWidth: Int = 58,
    val autocut: Boolean = false,
    val printerFormat: String = ReceiptFormat.POS.name,
    val storeName: String = "",
    val storeAddress: String = "",
    val storePhone: String = "",
    val storeNpwp: String = "",
    val promoText: String = "",
    val themeStyle: String = "Material",
    val operationMode: String = "STAND_ALONE",
    val syncUrl: String = "",
    val ocrUrl: String = "",
    val ocrApiKey: String = "",
    val providerKey: String = "",
    val suppressSmallWarning: Boolean = false,
    /** Line layout of the MEDIUM and WARTEL receipts ([LAYOUT_KEYS]); a blank value takes the default. */
    val layout: Map<String, String> = emptyMap(),
    /** PPN in percent on taxable sales and returns (setting "ppn_rate"); blank = none. */
    val ppnRate: String = "",
) {
    /**
     * Writes every field back in one pass. A blank provider key is passed on as null rather than
     * as empty text. Layout values and the PPN rate are trimmed first and passed as null when
     * blank, so "  5 " is stored as "5". Only layout keys already present in the map are written.
     * Entries of both formats are written, whichever format is chosen.
     */
    fun save(settings: AppSettingService = AppSettingService(), session: SessionManager = SessionManager.getInstance()) {
        settings.printerName = printerName
        settings.printerWidth = printerWidth
        settings.isPrinterSupportAutocut = autocut
        settings.setItem("printer_format", printerFormat)
        settings.storeName = storeName
        settings.storeAddress = storeAddress
        settings.storePhone = storePhone
        settings.storeNpwp = storeNpwp
        settings.promoText = promoText
        settings.setItem("theme_style", themeStyle)
        settings.setItem("sync_url", syncUrl)
        settings.setItem("ocr_url", ocrUrl)
        settings.setItem("ocr_api_key", ocrApiKey)
        settings.setItem("suppress_small_warning", suppressSmallWarning.toString())
        session.operationMode = operationMode
        session.iakApiKey = providerKey.ifBlank { null }
        layout.forEach { (key, value) -> settings.setItem(key, value.trim().ifBlank { null }) }
        settings.setItem("ppn_rate", ppnRate.trim().ifBlank { null })
    }

    companion object {
        /**
         * Pairs of key suffix and input label. Each suffix is joined to a lower-cased format name,
         * so MEDIUM with "cpl" gives the key "medium_cpl". load builds all eight keys for medium
         * and wartel this way.
         */
        val LAYOUT_KEYS = listOf("cpl" to "Karakter/baris", "len_nama" to "Panjang nama", "ipp" to "Item/halaman", "lf" to "Baris kosong")

        /**
         * Builds the form with positional arguments, so their order must follow the constructor's
         * parameters exactly. Most parameters are Strings, so a swap would compile and quietly put
         * a value in the wrong field. Missing items fall back to empty text, to "Material" for the
         * theme, and to false for the warning switch. That switch is true only for the exact text
         * "true". The layout map holds only keys with a stored value, so an unset key shows an
         * empty input.
         */
        fun load(settings: AppSettingService = AppSettingService(), session: SessionManager = SessionManager.getInstance()) = SettingValues(
            settings.printerName, settings.printerWidth, settings.isPrinterSupportAutocut, session.getPrinterFormat().name,
            settings.storeName, settings.storeAddress, settings.storePhone, settings.storeNpwp, settings.promoText,
            settings.getItem("theme_style") ?: "Material", session.operationMode, settings.getItem("sync_url").orEmpty(),
            settings.getItem("ocr_url").orEmpty(), settings.getItem("ocr_api_key").orEmpty(), session.iakApiKey.orEmpty(),
            settings.getItem("suppress_small_warning") == "true",
            listOf("medium", "wartel").flatMap { f -> LAYOUT_KEYS.map { "${f}_${it.first}" } }
                .mapNotNull { key -> settings.getItem(key)?.let { key to it } }.toMap(),
            settings.getItem("ppn_rate").orEmpty(),
        )
    }
}

/**
 * Entry point as a Voyager screen. ContentWithBack and ContentBody are public and take the back
 * action as a parameter, so they do not depend on a navigator themselves.
 */
class SettingScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if the screen is composed outside a Voyager Navigator; the back
        // action pops this screen off that navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { ContentWithBack(onBack = { navigator.pop() }) } }
    }

    @Composable
    fun ContentWithBack(onBack: () -> Unit) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Settings", subtitle = "Pengaturan aplikasi dan toko", onBack = onBack)
            ContentBody(onBack)
        }
    }

    /**
     * All state here is remembered, so it lives only while this body stays in the composition.
     * Leaving and reopening the screen reloads the form from storage and discards unsaved edits.
     */
    @Composable
    fun ContentBody(onBack: () -> Unit) {
        val session = SessionManager.getInstance()
        // Loaded once when the body enters the composition; values changed elsewhere afterwards
        // are not seen until the body is composed again.
        val form = remember { mutableStateOf(SettingValues.load()) }
        val devices = remember { mutableStateOf<List<BoundedDeviceModel>>(emptyList()) }
        val editingDevice = remember { mutableStateOf<BoundedDeviceModel?>(null) }
        val editTerminalId = remember { mutableStateOf("") }
        val showEditDialog = remember { mutableStateOf(false) }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // Print services known to the Java print system, read once; their names feed the printer
        // dropdown after a leading "none" entry.
        val printers = remember { PrintServiceLookup.lookupPrintServices(null, null).map { it.name } }
        // Runs once when the body enters the composition; devices flagged deleted are left out of
        // the terminal list.
        LaunchedEffect(Unit) { devices.value = RepositoryHelper.boundedDeviceRepository.getAll().filter { !it.isDeleted } }
        // Reading form.value here makes the body recompose after every set, so each input shows
        // the latest copy.
        val v = form.value
        // Applies a change to the current form.value and stores the result. For example, set {
        // copy(autocut = true) } replaces the whole form with a copy that differs only in autocut.
        fun set(change: SettingValues.() -> SettingValues) { form.value = form.value.change() }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Section("Printer Struk") {
                // The dropdown and the text field below edit the same printerName, so a queue name
                // the lookup did not list can still be typed in.
                CustomExposedDropdown(v.printerName, "Printer", listOf("none") + printers, { set { copy(printerName = it) } }, Modifier.fillMaxWidth())
                CustomInput(v.printerName, { set { copy(printerName = it) } }, "Nama printer (antrian sistem)", Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // toInt cannot fail here because the only options offered are "58" and "80".
                    CustomExposedDropdown(v.printerWidth.toString(), "Lebar kertas (mm)", listOf("58", "80"), { set { copy(printerWidth = it.toInt()) } }, Modifier.weight(1f))
                    CustomExposedDropdown(v.printerFormat, "Format struk", ReceiptFormat.entries.map { it.name }, { set { copy(printerFormat = it) } }, Modifier.weight(1f))
                    Text("Autocut")
                    Switch(v.autocut, { set { copy(autocut = it) } })
                }
                // Layout inputs appear only for non-POS formats, and each key is built from the
                // chosen format: WARTEL with "ipp" edits "wartel_ipp". Typing adds or replaces
                // that one map entry and leaves the other format's entries untouched.
                if (v.printerFormat != ReceiptFormat.POS.name) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingValues.LAYOUT_KEYS.forEach { (suffix, label) ->
                        val key = "${v.printerFormat.lowercase()}_$suffix"
                        CustomInput(v.layout[key].orEmpty(), { set { copy(layout = layout + (key to it)) } }, label, Modifier.weight(1f))
                    }
                }
            }
            Section("Toko (kepala struk)") {
                CustomInput(v.storeName, { set { copy(storeName = it) } }, "Nama toko", Modifier.fillMaxWidth())
                CustomInput(v.storeAddress, { set { copy(storeAddress = it) } }, "Alamat", Modifier.fillMaxWidth())
                CustomInput(v.storePhone, { set { copy(storePhone = it) } }, "Telepon", Modifier.fillMaxWidth())
                CustomInput(v.storeNpwp, { set { copy(storeNpwp = it) } }, "NPWP", Modifier.fillMaxWidth())
                CustomInput(v.ppnRate, { set { copy(ppnRate = it) } }, "Tarif PPN penjualan (%)", Modifier.fillMaxWidth())
                CustomInput(v.promoText, { set { copy(promoText = it) } }, "Teks promo (kaki struk)", Modifier.fillMaxWidth())
            }
            Section("Tampilan & Server") {
                CustomExposedDropdown(v.themeStyle, "Gaya tampilan", listOf("Material", "iOS"), { set { copy(themeStyle = it) } }, Modifier.fillMaxWidth())
                CustomExposedDropdown(v.operationMode, "Mode operasi", listOf("STAND_ALONE", "CLOUD_VPS"), { set { copy(operationMode = it) } }, Modifier.fillMaxWidth())
                CustomInput(v.syncUrl, { set { copy(syncUrl = it) } }, "URL server sinkronisasi", Modifier.fillMaxWidth(), placeholder = "http://127.0.0.1:8766")
                CustomInput(v.ocrUrl, { set { copy(ocrUrl = it) } }, "URL OCR faktur", Modifier.fillMaxWidth())
                CustomInput(v.ocrApiKey, { set { copy(ocrApiKey = it) } }, "API key OCR", Modifier.fillMaxWidth())
                CustomInput(v.providerKey, { set { copy(providerKey = it) } }, "API key provider PPOB", Modifier.fillMaxWidth())
            }
            Section("Paket & Lisensi") {
                // Package type and expiry come straight from the session, with "-" shown for
                // either when it is null.
                Text("Paket: ${session.muType ?: "-"}   Berlaku sampai: ${session.muExpired ?: "-"}")
                Text("Silakan hubungi sales atau kunjungi situs untuk melakukan upgrade", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sembunyikan peringatan batas paket", Modifier.weight(1f))
                    Switch(v.suppressSmallWarning, { set { copy(suppressSmallWarning = it) } })
                }
            }
            // The title shows this machine's terminal id, while the list below holds every
            // non-deleted registered device.
            Section("Perangkat & Terminal (ini: ${session.getTerminalId()})") {
                if (devices.value.isEmpty()) Text("Belum ada perangkat terdaftar.")
                devices.value.forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Terminal ${device.terminalId} — ${device.deviceName}")
                            Text(device.deviceId, style = MaterialTheme.typography.bodySmall)
                        }
                        // Copies the device and its current terminal id into the dialog state
                        // before showing the dialog, so the dialog starts from that id.
                        CommonIconAction(Icons.Default.Edit, "Ubah terminal", {
                            editingDevice.value = device
                            editTerminalId.value = device.terminalId
                            showEditDialog.value = true
                        })
                        // Runs in the screen's coroutine scope and hands deleteBoundedDevice the
                        // devices state along with the device.
                        CommonIconAction(Icons.Default.Delete, "Hapus", { scope.launch { deleteBoundedDevice(device, devices) } })
                    }
                }
            }
            // save runs synchronously inside the click, before the snackbar is launched, so the
            // message appears only after every item has been written. The form is kept as it is
            // and not reloaded.
            CustomButton(text = "Simpan", fullWidth = true, onClick = {
                form.value.save()
                scope.launch { snackbarHostState.showSnackbar("Pengaturan disimpan") }
            })
            SnackbarHost(snackbarHostState)
        }

        // Confirm hands the edited device, the typed id, the device list and the dialog flag to
        // updateBoundedDeviceTerminal. Batal only hides the dialog; the typed id is overwritten on
        // the next edit.
        if (showEditDialog.value) {
            CustomDialog(
                title = "Ubah Terminal ID",
                onConfirm = { scope.launch { updateBoundedDeviceTerminal(editingDevice, editTerminalId, devices, showEditDialog) } },
                onDeny = { showEditDialog.value = false },
                denyText = "Batal",
                confirmText = "Simpan",
                buttonCount = 2,
            ) {
                CustomInput(editTerminalId.value, { editTerminalId.value = it }, "Terminal ID")
            }
        }
    }
}

/**
 * Titled card around one group of settings, full width, with 8 dp between its children.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
