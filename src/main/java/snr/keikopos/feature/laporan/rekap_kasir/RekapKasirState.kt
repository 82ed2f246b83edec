package snr.keikopos.feature.laporan.rekap_kasir

import snr.keikopos.models.RSalesDailyUser

/** Screen state of Rekap Kasir; message is (text, isError). */
data class RekapKasirState(
    val selectedDate: String = "",
    val isLoading: Boolean = false,
    val list: List<RSalesDailyUser> = emptyList(),
    val voidSummary: String = "",
    val message: Pair<String, Boolean>? = null,
)
