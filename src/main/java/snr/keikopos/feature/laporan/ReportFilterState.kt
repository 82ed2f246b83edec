package snr.keikopos.feature.laporan

import androidx.compose.runtime.mutableStateOf
import snr.keikopos.util.DateTimeUtils

/**
 * The values the report filter dialog edits, held as states the generators read. Dates are kept
 * as "yyyy-MM-dd HH:mm:ss" (the form the tables store), whatever form the dialog sends.
 * Customer and supplier are kept as code and as name: the sales and product reports match the
 * code, the retur reports the name.
 */
class ReportFilterState {
    private val today = DateTimeUtils.getCurrentDateTimeString().take(10)
    val dari = mutableStateOf("$today 00:00:00")
    val sampai = mutableStateOf("$today 23:59:59")
    val selectedCustomer = mutableStateOf("")
    val customerNama = mutableStateOf("")
    val selectedSupplier = mutableStateOf("")
    val supplierNama = mutableStateOf("")
    val selectedBarang = mutableStateOf("")
    val selectedJenis = mutableStateOf("")
    val selectedLokasi = mutableStateOf("")
    val selectedSort = mutableStateOf("")
    val selectedAkun = mutableStateOf("")
    val selectedUserId = mutableStateOf("")
    val selectedStatus = mutableStateOf("")
    val selectedTipeProduksi = mutableStateOf("")
    val selectedMutasiFilter = mutableStateOf("ADA_MUTASI")
    val selectedTipeCustomer = mutableStateOf("")
    val compareMode = mutableStateOf(false)

    fun setDari(v: String) { dari.value = normalizeDate(v, "00:00:00") }
    fun setSampai(v: String) { sampai.value = normalizeDate(v, "23:59:59") }

    companion object {
        /** "2026-12-01T00:00:00" or "2026-12-01" → "2026-12-01 00:00:00" (a bare day takes [time]). */
        fun normalizeDate(v: String, time: String): String {
            val s = v.trim().replace('T', ' ')
            return if (s.length == 10) "$s $time" else s
        }
    }
}
