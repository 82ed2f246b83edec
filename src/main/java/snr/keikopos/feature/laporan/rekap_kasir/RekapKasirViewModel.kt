/*
 * Loads one day's per-cashier sales recap and a void summary into Compose state, and prints a
 * chosen recap as a text receipt. Setting the date, either at construction or through
 * onDateChange, triggers fetchData. fetchData waits for a background sync, loads the rows, then
 * builds the void summary. Each fetch captures its date, so results from an older date are
 * dropped. printRekap reads the selected date and void summary from the same state.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.printerManager
import snr.keikopos.models.RSalesDailyUser
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.shared.repository.RepositorySwitcher

class RekapKasirViewModel(
    private val sessionManager : SessionManager,
    private val repositorySwitcher : RepositorySwitcher
) {
    /**
     * Coroutines run on the main dispatcher, so every state write inside fetchData happens on the
     * main thread, like the writes made directly by the public methods.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val settingService = AppSettingService()
    /**
     * The local repository is resolved once at construction, and every fetch uses it.
     */
    private val dailyUserRepository = repositorySwitcher.getLocalDailyUserRepository()

    /**
     * Only this class can assign state; each change replaces the whole value with a copy.
     */
    var state by mutableStateOf(RekapKasirState())
        private set

    init {
        val now = Clock.System.now()
        val timeZone = TimeZone.currentSystemDefault()
        val localDate = now.toLocalDateTime(timeZone).date.toString() // Format YYYY-MM-DD
        // The date must be set before fetchData runs, because fetchData captures selectedDate as
        // its first step.
        state = state.copy(selectedDate = localDate)

        fetchData()
    }

    fun onDateChange(newDate: String) {
        state = state.copy(selectedDate = newDate)
        fetchData()
    }

    fun fetchData() {
        // Captures the date before launching, so a result is tagged with the date that was current
        // when the fetch started. A result whose date no longer matches selectedDate is dropped.
        val date = state.selectedDate
        // Loading is set before the coroutine starts, so the flag is already true when this method
        // returns.
        state = state.copy(isLoading = true)
        scope.launch {

            val result = try {
                // tunggu sync selesai sebelum load data
                BackgroundSyncManager.triggerImmediateSyncAndWait()

                dailyUserRepository.getDailyUsers(date, true)
            } catch (_: Exception) {
                // The flag is cleared only if the date is unchanged; otherwise a newer fetch still
                // owns the loading state, and the failure leaves the old list in place.
                if (state.selectedDate == date) state = state.copy(isLoading = false)
                return@launch
            }

            // load void summary
            val voidSummary = try {
                val dao = DatabaseHelper.database.jualVoidDao()
                // The bounds are formed from the date string, so this only covers the whole day
                // when selectedDate is in the year-month-day form that init produces.
                val voids = dao.selectByPeriod("$date 00:00:00", "$date 23:59:59")
                val voidTotal = voids.filter { it.voidType == "VOID" }.sumOf { it.total }
                val abandonTotal = voids.filter { it.voidType == "ABANDON" }.sumOf { it.total }
                val removeCount = voids.count { it.voidType == "REMOVE" }
                // With no void rows, the summary is an empty string. If rows exist but all totals
                // are zero and none is REMOVE, only the heading line appears. For example, VOID
                // rows of 5000 and 2500 give one Batal line of formatCurrency(7500).
                buildString {
                    if (voids.isNotEmpty()) {
                        append("Catatan Void:\n")
                        if (voidTotal > 0) append("  Batal: ${formatCurrency(voidTotal)}\n")
                        if (abandonTotal > 0) append("  Abandon: ${formatCurrency(abandonTotal)}\n")
                        if (removeCount > 0) append("  Hapus item: ${removeCount} x\n")
                    }
                }
            } catch (_: Exception) { "" }

            // An exception from sync or getDailyUsers clears loading above without a new list.
            if (state.selectedDate == date) {
                state = state.copy(isLoading = false, list = result, voidSummary = voidSummary)
            }

        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    /**
     * The Boolean in message is true for failures and false for success.
     */
    fun printRekap(rekap: RSalesDailyUser) {
        val printerName = settingService.getPrinterName()
        if (printerName.isBlank()) {
            state = state.copy(message = "Printer belum disetting" to true)
            return
        }

        val width = settingService.getPrinterWidth()
        // A width of 80 or more gives 42 characters per line; anything smaller, such as 58, gives
        // 32.
        val cpl = if (width >= 80) 42 else 32
        val printer = printerManager

        val sb = StringBuilder()
        sb.append("\u001B@") // Initialize

        // Aligned Center Header
        sb.append("\u001Ba1")
            .append("\u001BE\u0001")
            .append(sessionManager.getStoreName())
            .append("\u001BE\u0000").append("\n")
            .append("REKAP KASIR").append("\n")
            .append("-".repeat(cpl)).append("\n")

        // Align Left for details
        sb.append("\u001Ba0")

        // The printed date is the currently selected date, not a field of rekap.
        sb.append("id Kasir : ${rekap.userId}").append("\n")
            .append("Tanggal  : ${state.selectedDate}").append("\n")
            .append("-".repeat(cpl)).append("\n")

            .append(formatLine("MODAL", formatCurrency(rekap.modal), cpl)).append("\n")
            .append("-".repeat(cpl)).append("\n")
            .append(formatLine(" Penjualan", formatCurrency(rekap.jual), cpl)).append("\n")
            .append(formatLine("  - Tunai", formatCurrency(rekap.jualTunai), cpl)).append("\n")
            .append(formatLine("  - Non Tunai", formatCurrency(rekap.jualNonTunai), cpl)).append("\n")
            .append(formatLine("  - Kredit", formatCurrency(rekap.jualKredit), cpl)).append("\n")

            .append("-".repeat(cpl)).append("\n")
            .append(formatLine(" (+)TERIMA PIUTANG", formatCurrency(rekap.piutangTunai), cpl)).append("\n")
            .append(formatLine(" (-)BAYAR HUTANG", formatCurrency(rekap.hutangTunai), cpl)).append("\n")
            .append(formatLine(" (-)PEMBELIAN", formatCurrency(rekap.beliTunai), cpl)).append("\n")
            .append(formatLine(" (-)BY OPERASIONAL", formatCurrency(rekap.biayaOperasionalTunai), cpl)).append("\n")
            .append(formatLine(" (-)RETUR JUAL", formatCurrency(rekap.returJualTunai), cpl)).append("\n")
            .append(formatLine(" (+)RETUR BELI", formatCurrency(rekap.returBeliTunai), cpl)).append("\n")
            .append(formatLine(" (-)KAS KELUAR", formatCurrency(rekap.kasKeluar), cpl)).append("\n")
            .append(formatLine(" (+)KAS MASUK", formatCurrency(rekap.kasMasuk), cpl)).append("\n")
            .append("-".repeat(cpl)).append("\n")
            .append(formatLine("TOTAL KAS", formatCurrency(rekap.tunai), cpl)).append("\n")
            .append(formatLine("SETORAN", formatCurrency(rekap.setoran), cpl)).append("\n")
            .append(formatLine("SELISIH", formatCurrency(rekap.selisih), cpl)).append("\n")
            .append("-".repeat(cpl)).append("\n")

        // The void summary belongs to the last completed fetch, not to the rekap passed in.
        if (state.voidSummary.isNotBlank()) {
            sb.append(state.voidSummary)
            sb.append("-".repeat(cpl)).append("\n")
        }

        // Feed paper
        sb.append("\n\n\n\n")

        // Cut paper
        sb.append("\u001Bi")

        // Printing runs on the calling thread, and any exception becomes a failure message instead
        // of propagating.
        try {
            printer.printReceipt(printerName, sb.toString())
            state = state.copy(message = "Berhasil mencetak rekap" to false)
        } catch (e: Exception) {
            state = state.copy(message = "Gagal mencetak: ${e.message}" to true)
        }
    }

    /**
     * The label is cut to cpl minus 10 characters, and the value is right-aligned. With cpl 32,
     * the 18-character " (+)TERIMA PIUTANG" and an 8-character value get 6 spaces between them. If
     * padding is 0 or less, one space is used, and the line runs past cpl.
     */
    private fun formatLine(label: String, value: String, cpl: Int): String {
        val maxLabelLen = cpl - 10 // Reserve 10 chars for the value column
        val cleanLabel = if (label.length > maxLabelLen) label.take(maxLabelLen) else label
        val padding = cpl - cleanLabel.length - value.length
        return if (padding > 0) {
            cleanLabel + " ".repeat(padding) + value
        } else {
            "$cleanLabel $value"
        }
    }
}
