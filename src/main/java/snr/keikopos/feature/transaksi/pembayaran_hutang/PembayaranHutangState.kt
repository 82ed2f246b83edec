/*
 * Immutable state of the debt payment screen. The view model replaces it with copies, and the
 * screen only reads it. By default the method is "tunai", the history shows "Hari Ini" out of four
 * periods, and paging is page 1 of 1. focusTarget, errorMessage and isSaveSuccess act as one-shot
 * signals: the screen carries each one out, and focus and messages are reset through
 * updateFocusTarget(null) and consumeToast.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel

/** Screen state of a payment to a supplier: the payment, the chosen invoice, the balances and the history. */
data class PembayaranHutangState(
    val hutangTrx: HutangModel = HutangModel(),
    val selectedSupplier: SupplierModel? = null,
    val selectedFaktur: BeliHeadModel? = null,
    val listFaktur: List<BeliHeadModel> = emptyList(),
    val saldoAwal: Double = 0.0,
    val saldoStore: Double = 0.0,
    val sisaFakturAwal: Double = 0.0,
    val sisaFaktur: Double = 0.0,
    val metodeBayar: String? = "tunai",
    val isCardPaymentEnabled: Boolean = false,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val isLoading: Boolean = false,
    val isSaveSuccess: Boolean = false,
    val errorMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
    val focusTarget: FocusTarget? = null,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val recentHistory: List<HutangModel> = emptyList(),
    val historyTotal: Double = 0.0,
    val isHistoryLoading: Boolean = false,
    val authState: AuthState = AuthState(),
) {
    /**
     * The screen acts only on JUMLAH. Any other target is cleared without moving focus.
     */
    enum class FocusTarget { SUPPLIER, FAKTUR, JUMLAH, NON_TUNAI, KETERANGAN }
}
