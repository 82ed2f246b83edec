/*
 * Holds everything the receivable payment screen draws as one immutable value, which the screen
 * replaces whole on each change. The defaults describe an empty form paying "tunai" with no
 * customer, invoice or giro details, and zero balances. History starts filtered to "Hari Ini", the
 * first entry of historyDateOptions, on page 1 of 1. It starts with empty start and end dates and
 * no records.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel

/** Screen state of a customer's receivable payment: the payment, the chosen invoice, the balances and the history. */
data class PenerimaanPiutangState(
    val piutangTrx: PiutangModel = PiutangModel(),
    val selectedCustomer: CustomerModel? = null,
    val selectedFaktur: JualHeadModel? = null,
    val listFaktur: List<JualHeadModel> = emptyList(),
    val saldoAwal: Double = 0.0,
    val saldoAkhir: Double = 0.0,
    val sisaFakturAwal: Double = 0.0,
    val sisaFaktur: Double = 0.0,
    val metodeBayar: String? = "tunai",
    val isCardPayment: Boolean = false,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val focusTarget: FocusTarget? = null,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val recentHistory: List<PiutangModel> = emptyList(),
    val totalHistoryAmount: Double = 0.0,
    val isLoadingHistory: Boolean = false,
    val authState: AuthState = AuthState(),
) {
    /**
     * The input fields focusTarget can name; a null focusTarget means no field is asked to take
     * focus.
     */
    enum class FocusTarget { CUSTOMER, KODE_CUSTOMER, FAKTUR, JUMLAH, NON_TUNAI, KETERANGAN }
}
