/*
 * Holds the whole screen state for purchase returns as one data class of vals. It covers the
 * history list, the return header, the cart of lines and the line being typed in, plus the batch,
 * variant, unit and item-search dialogs. Updates are expected to go through copy() with changed
 * fields. Tax and payment totals are never stored; they are recomputed from cartItems,
 * inputTipePpn, ppnRate and returHead.nonTunai on each read, so they cannot drift from the cart.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.SupplierModel

/**
 * The derived totals chain as dpp, then ppnAmount, then totalBayar, then tunaiComputed. For
 * example, take lines with subHarga 100 (bkp 1) and 50 (bkp 0), ppnRate 11, tipe EXCLUDED and
 * nonTunai 60. That gives dpp 100, ppnAmount 11, grandTotal 150, totalBayar 161 and tunaiComputed
 * 101. Under INCLUDED, ppnAmount is still 11 but totalBayar stays 150. Under NON_PPN, dpp and
 * ppnAmount are 0. Any tipe string other than INCLUDED or NON_PPN is handled like EXCLUDED. A null
 * subHarga counts as 0, and tunaiComputed goes negative when nonTunai exceeds totalBayar.
 */
data class ReturBeliState(
    // Batch dialog state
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

    // History
    val historyResult: PagedResultModel<ReturBeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,

    // Form Header
    val returHead: ReturBeliHeadModel = ReturBeliHeadModel("", ""),

    // Cart
    val cartItems: List<ReturBeliModel> = emptyList(),

    // Supporting Lists
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    // Input Line Item
    val selectedLokasi: String = "",
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // UI feedback
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,

    // History Detail Modal
    val showDetailModal: Boolean = false,
    val selectedDetail: ReturBeliHeadModel? = null,
    val listDetailItems: List<ReturBeliModel> = emptyList(),
    
    // Supplier Header
    val isSupplierInfoExpanded: Boolean = true,

    // Find Barang Modal
    val showFindBarangModal: Boolean = false,

    val focusRequesterTarget: FocusTarget? = null,

    // History filter and expanded rows
    val totalSum: Double = 0.0,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),

    // Auth
    val authState: AuthState = AuthState(),

    // Varian selection dialog
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    // Multi-unit selection dialog
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    val editUnitId: String? = null,

    // PPN info
    val ppnRate: Double = 0.0,
    val inputTipePpn: String = "EXCLUDED",  // NON_PPN, EXCLUDED, INCLUDED
) {
    // The values name inputs that can be set in focusRequesterTarget. Because that field is
    // nullable, it can hold either null or None.
    enum class FocusTarget {
        None, Barcode, Qty, Harga, Satuan
    }

    // DPP: sum of subHarga for items where bkp=1
    val dpp: Double get() = if (inputTipePpn == "NON_PPN") 0.0
        else cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }
    // PPN: computed amount
    val ppnAmount: Double get() = if (inputTipePpn == "NON_PPN" || ppnRate <= 0.0) 0.0
        else dpp * ppnRate / 100.0
    // Grand total: sum of all items subHarga (gross)
    val grandTotal: Double get() = cartItems.sumOf { it.subHarga ?: 0.0 }
    // Total bayar: EXCLUDED=grand+ppn, INCLUDED=grand, NON_PPN=grand
    val totalBayar: Double get() = if (inputTipePpn == "INCLUDED") grandTotal
        else if (inputTipePpn == "NON_PPN") grandTotal
        else grandTotal + ppnAmount
    // Non-tunai: from head
    val nonTunai: Double get() = returHead.nonTunai ?: 0.0
    // Tunai: total_bayar minus non-tunai
    val tunaiComputed: Double get() = totalBayar - nonTunai

}
