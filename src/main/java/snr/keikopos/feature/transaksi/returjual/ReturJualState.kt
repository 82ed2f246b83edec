/*
 * Holds one immutable snapshot of a screen that builds a cart of item lines, picks units, variants
 * and batches through dialogs, pages a searchable history, and takes cash, card or giro payment
 * details. Every field has a default, so a fresh instance is a usable empty screen. The computed
 * properties at the end turn cartItems, ppnRate and returHead.nonTunai into the totals, each
 * building on the one before.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * Because every field is a val, a change means making a new instance, usually with copy. The
 * computed totals are recalculated on every read and are never stored. A batchDialogIndex of -1
 * marks that no cart line is picked.
 */
data class ReturJualState(
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isCardPayment: Boolean = false,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val historyResult: PagedResultModel<ReturJualHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val returHead: ReturJualHeadModel = ReturJualHeadModel("", ""),
    val cartItems: List<ReturJualModel> = emptyList(),
    val listCustomer: List<CustomerModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: v_BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val showDetailModal: Boolean = false,
    val selectedDetail: ReturJualHeadModel? = null,
    val listDetailItems: List<ReturJualModel> = emptyList(),
    val isCustomerInfoExpanded: Boolean = true,
    val showFindBarangModal: Boolean = false,
    val focusRequesterTarget: FocusTarget? = null,
    val totalSum: Double = 0.0,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),
    val authState: AuthState = AuthState(),
    val ppnRate: Double = 0.0,
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    val editUnitId: String? = null,
    val deleteConfirmVisible: Boolean = false,
    val searchContext: String = "Barcode"
) {
    // Names the input that should take focus next; focusRequesterTarget may also be null.
    enum class FocusTarget {
        None, Barcode, Qty, Harga, Satuan
    }

    // Computeds
    val searchQuery: String get() = inputKodeBrg
    // Only lines with bkp equal to 1 count here, and a null subHarga counts as 0. For example,
    // lines of 100000 (bkp 1) and 50000 (bkp 0) give 100000.
    val dpp: Double get() = cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }
    // ppnRate is a percent. A rate of 11 on that 100000 gives 11000, and a rate of zero or less
    // gives 0.
    val ppnAmount: Double get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0
    // Every line counts here whatever its bkp, so the example above gives 150000.
    val grandTotal: Double get() = cartItems.sumOf { it.subHarga ?: 0.0 }
    // Tax applies only to the bkp base but is added to the full total: 150000 + 11000 = 161000.
    val totalBayar: Double get() = grandTotal + ppnAmount
    // A null nonTunai on the header counts as 0.
    val nonTunai: Double get() = returHead.nonTunai ?: 0.0
    // With 60000 non-cash, the cash part is 161000 − 60000 = 101000; the result turns negative if
    // nonTunai exceeds totalBayar.
    val tunaiComputed: Double get() = totalBayar - nonTunai
}
