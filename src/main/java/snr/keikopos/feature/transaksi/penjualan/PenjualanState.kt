package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

/** Held cart (F9): recalled later from the pending list. */
data class PendingCart(
    val id: String,
    val tanggal: String,
    val customerKode: String,
    val customerNama: String,
    val discAkhirInput: String,
    val items: List<JualDetailModel>,
) {
    /**
     * Sums the held lines' subtotals. A line with a null subTotal counts as 0, and an empty cart
     * gives 0.0. The total is recomputed on each read, not stored with the cart.
     */
    val total: Double get() = items.sumOf { it.subTotal ?: 0.0 }
}

/**
 * Immutable UI state of the sales till. Totals are derived from the cart and the payment inputs.
 */
data class PenjualanState(
    val noTrx: String = "",
    val cartItems: List<JualDetailModel> = emptyList(),
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    // entry
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val availableLokasi: List<String> = emptyList(),
    val selectedLokasi: String = "",
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val qtyInput: String = "1",
    val hargaInput: String = "0",
    val itemDiscInput: String = "0",
    val availableHargaOptions: List<Pair<String, Double>> = emptyList(),
    val selectedHargaLabel: String = "",
    val autoQty: Boolean = true,
    val autoDisc: Boolean = true,
    val flexiblePrice: Boolean = true,
    val manualPrice: Boolean = false,
    val activeBarang: v_BarangModel? = null,
    val activeVarianId: String? = null,
    val activeUnitId: String? = null,
    // varian / unit
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    // batch
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
    // edit line
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHargaInput: String = "",
    val editDiscountInput: String = "",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianList: List<BarangVarianEntity> = emptyList(),
    val showEditVarian: Boolean = false,
    // customer
    val customerKodeInput: String = "",
    val customerKode: String = "",
    val customerNama: String = "UMUM",
    // payment
    val discAkhirInput: String = "0",
    val cashInput: String = "0",
    val cardInput: String = "0",
    val bankInput: String = "",
    val noKartuInput: String = "",
    val isCardPayment: Boolean = false,
    val ppnRate: Double = 0.0,
    val lastChange: Double = 0.0,
    val showChangeModal: Boolean = false,
    val showUnderpaidConfirmation: Boolean = false,
    val printAfterSave: Boolean = false,
    // dialogs
    val isFindBarangVisible: Boolean = false,
    val isFindCustomerVisible: Boolean = false,
    val isAddCustomerVisible: Boolean = false,
    val isPendingSaveVisible: Boolean = false,
    val isPendingVisible: Boolean = false,
    val pendingList: List<PendingCart> = emptyList(),
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,
    val authState: AuthState = AuthState(),
    // cancel / void
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null,
    val showVoidReasonDialog: Boolean = false,
    val voidPreview: VoidPreviewData? = null,
    val voidReason: String = "",
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPinError: String? = null,
    // history
    val showHistory: Boolean = false,
    val historyList: List<JualHeadModel> = emptyList(),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "No. Transaksi",
    val historySearchCategories: List<String> = listOf("No. Transaksi", "Customer", "Kasir"),
    val editingNoTrx: String? = null,
    val fromPending: Boolean = false,
    // prescriptions whose lines are in the cart; the saved sale's noTrx is written to them
    val noResepList: List<String> = emptyList(),
    // toast / focus
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    // PPOB
    val selectedService: String = "",
    val isFindMopulVisible: Boolean = false,
    val isPrepaidListVisible: Boolean = false,
    val prepaidList: List<MopulPrepaidModel> = emptyList(),
    val isFetchingPrepaidList: Boolean = false,
    val isPostpaidListVisible: Boolean = false,
    val postpaidList: List<MopulPostpaidModel> = emptyList(),
    val isFetchingPostpaidList: Boolean = false,
    val isPostpaidDetailVisible: Boolean = false,
    val selectedPostpaidItem: MopulPostpaidModel? = null,
    val isMopulProcessing: Boolean = false,
) {
    // A focus request carried in state. consumeFocus in the view model sets it back to None after
    // use.
    enum class FocusTarget {
        None, Kode, Qty, Harga, Disc, Satuan, Cash, Card, Bank, NoKartu, Customer, DiscAkhir, NoHp,
        Simpan, Cetak, Pending, History
    }

    // Sum of the cart lines' subtotals, each already net of its line discount. Lines with a null
    // subTotal add nothing.
    val subtotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    // Parsed from the text field on every read, so an edit to discAkhirInput changes every total
    // below at once.
    val discAkhir: Double get() = discAkhirInput.toDoubleLocale()
    // Goes below zero when the final discount exceeds the subtotal. saveTransaction refuses to
    // save in that case.
    val grandTotal: Double get() = subtotal - discAkhir
    // PPN is charged on the taxable (bkp == 1) lines only, after the final discount is shared out.
    val dpp: Double get() = if (subtotal <= 0) 0.0 else
        cartItems.filter { it.bkp == 1 }.sumOf { it.subTotal ?: 0.0 } * grandTotal / subtotal
    // Worked example: a subtotal of 100,000 with 60,000 of taxable lines and a final discount of
    // 10,000 gives grandTotal 90,000 and dpp 60,000 × 90,000 / 100,000 = 54,000. At ppnRate 11 the
    // tax is 5,940. A rate of 0 or less gives no tax.
    val ppnAmount: Double get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0
    // The amount the buyer owes: 90,000 + 5,940 = 95,940 in the example above. Tax is added on top
    // of the discounted total, not contained in it.
    val totalBayar: Double get() = grandTotal + ppnAmount
    val cash: Double get() = cashInput.toDoubleLocale()
    // Card money counts only while card payment is switched on, so a leftover cardInput is ignored
    // once card payment is turned off.
    val card: Double get() = if (isCardPayment) cardInput.toDoubleLocale() else 0.0
    // The change due. It is negative when the buyer has paid less than totalBayar: cash of 90,000
    // against 95,940 gives -5,940. buildHead clamps it at 0 when saving.
    val kembali: Double get() = cash + card - totalBayar
}
