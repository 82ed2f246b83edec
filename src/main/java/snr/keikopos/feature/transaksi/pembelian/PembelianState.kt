/*
 * Holds the entire state of the purchase screen as one immutable data class: the cart and purchase
 * header, the form inputs, the dialog flags, the OCR and import mapping state, and the history
 * filters. Because every field is a val, each change produces a new instance through the
 * data-class copy. The methods at the end compute totals on demand from cartItems, beliHead,
 * inputTipePpn and ppnRate. Those methods never read or write the stored totalSum, bayarSum and
 * sisaSum fields.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

/**
 * Every field has a default, so a bare instance is a fresh form: blank kodeBeli, empty cart, PPN
 * type EXCLUDED, acquisition-cost type CASH and jatuhTempoOption TUNAI. Index fields such as
 * expandedCartIndex, batchDialogIndex, editItemIndex, ocrFindIndex, ocrEditIndex,
 * ocrAddBarangIndex and cartUpdateHargaIndex default to -1, meaning no row is selected. The edit
 * and OCR edit inputs are held as Strings with textual defaults such as "1" and "0".
 */
data class PembelianState(
  val showList: Boolean = false,
  val isSaving: Boolean = false,
  val isLoading: Boolean = false,
  val isCardPayment: Boolean = false,
  val historyResult: PagedResultModel<BeliHeadModel>? = null,
  val searchTerm: String = "",
  val currentPage: Int = 1,
  val beliHead: BeliHeadModel = BeliHeadModel(kodeBeli = ""),
  val cartItems: List<BeliDetailModel> = emptyList(),
  val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
  val expandedCartIndex: Int = -1,
  val unitInputBarcode: String = "",
  val unitInputNama: String = "",
  val unitInputHargaJual: String = "",
  val unitInputQty: String = "",
  val unitFocusBarcodeTrigger: Int = 0,
  val listSupplier: List<SupplierModel> = emptyList(),
  val listLokasi: List<LokasiModel> = emptyList(),
  val selectedLokasi: String = "",
  val inputKodeBrg: String = "",
  val inputNoDo: String = "",
  val inputKodeProduksi: String = "",
  val inputBiayaPerolehan: Double = 0.0,
  val inputBiayaPerolehanHutang: Double = 0.0,
  val inputTipeBiayaPerolehan: String = "CASH",
  val selectedExpedisiId: String? = null,
  val metodeBayar: String? = null,
  val noBG: String? = null,
  val tglBG: String? = null,
  val jatuhTempoBG: String? = null,
  val bankBG: String? = null,
  // Uang Muka Supplier
  val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
  val selectedUangMukaIds: Set<String> = emptySet(),
  // Expedisi
  val listExpedisi: List<ExpedisiEntity> = emptyList(),
  val showInputExpedisiBaru: Boolean = false,
  val inputNamaExpedisiBaru: String = "",
  val inputAlamatExpedisiBaru: String = "",
  val inputTeleponExpedisiBaru: String = "",
  val inputQty: Double = 1.0,
  val inputHPP: Double = 0.0,
  val inputDiscount: Double = 0.0,
  // Batch
  val showBatchDialog: Boolean = false,
  val batchDialogIndex: Int = -1,
  val batchDialogNoBatch: String = "",
  val batchDialogTglExpired: String = "",
  val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

  val selectedBarang: BarangModel? = null,
  val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
  val konversi: Double = 1.0,
  val satuan2: String? = null,

  val toastMessage: String? = null,
  val toastLevel: ToastLevel = ToastLevel.Info,

  val showDetailModal: Boolean = false,
  val selectedDetail: BeliHeadModel? = null,
  val listDetailItems: List<BeliDetailModel> = emptyList(),
  val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),

  val isSupplierInfoExpanded: Boolean = true,
  val isExtraInfoExpanded: Boolean = false,

  val showFindBarangModal: Boolean = false,
  val showFindSupplierModal: Boolean = false,
  val showAddBarangModal: Boolean = false,
  val showEditBarangModal: Boolean = false,

  val showDeleteModal: Boolean = false,
  val itemToDelete: BeliHeadModel? = null,

  val showCancelModal: Boolean = false,

  val showPriceUpdateModal: Boolean = false,
  /** Field that should receive focus. */
  val focusRequesterTarget: FocusTarget? = null,

  val newHargaJual: Double = 0.0,
  val newHargaCustomerMap: Map<String, Double> = emptyMap(),
  val initialHPP: Double = 0.0,
  val isEditItemVisible: Boolean = false,
  val editItemIndex: Int = -1,
  val editQtyInput: String = "1",
  val editHPPInput: String = "0",
  val editDiscountInput: String = "0",
  val editSatuanInput: String = "",
  val editLokasiInput: String = "",
  val isEditingPriceUpdate: Boolean = false,

  val showVarianSelector: Boolean = false,
  val varianOptions: List<snr.keikopos.db.entities.BarangVarianEntity> = emptyList(),
  val selectedVarianId: String? = null,
  /** Label varian terpilih. */
  val selectedVarianLabel: String = "",

  val showUnitSheet: Boolean = false,

  val authState: snr.keikopos.feature.shared.AuthState = snr.keikopos.feature.shared.AuthState(),

  // Perubahan data barang yang tertunda sampai SIMPAN
  val pendingBarangUpdates: List<BarangModel> = emptyList(),
  val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
  val pendingBarangHargaCustomerUpdates: List<BarangHargaCustomerEntity> = emptyList(),

  // Jatuh tempo (days-based)
  val inputJatuhTempoDays: Int = 0,

  // Summaries
  val totalSum: Double = 0.0,
  val bayarSum: Double = 0.0,
  val sisaSum: Double = 0.0,

  // PPN
  val ppnRate: Double = 0.0,
  val inputTipePpn: String = "EXCLUDED",

  // History
  val historyDateFilter: String = "Hari Ini",
  val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
  val historyStartDate: String = "",
  val historyEndDate: String = "",


  val pendingAddBarangKode: String? = null,
  val showBarcodeAfterSave: Boolean = false,
  val lastSavedItems: List<BeliDetailModel> = emptyList(),

  // OCR Invoice
  val isOcrScanning: Boolean = false,
  val ocrItems: List<snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult> = emptyList(),
  val showOcrPreview: Boolean = false,
  val ocrApiKey: String = "",
  val ocrModel: String = "mimo-v2.5-free",
  val ocrProviders: List<String> = listOf("Opencode ZEN", "Opencode GO"),
  val ocrBaseUrl: String = "https://opencode.ai/zen/go/v1/chat/completions",
  val showOcrPicker: Boolean = false,
  val showExcelImportPicker: Boolean = false,

  // Textile Import
  val showUnitImportPicker: Boolean = false,
  val showUnitImportPreview: Boolean = false,
  val textileImportData: UnitImportData? = null,
  val templateExportedPath: String? = null,
  val textileUnits: List<BarangUnitEntity> = emptyList(),
  // OCR mapping
  val ocrFindIndex: Int = -1,
  val ocrSearchTerm: String = "",
  val ocrEditIndex: Int = -1,
  val ocrEditQty: String = "1",
  val ocrEditHpp: String = "0",
  val ocrEditDiscount: String = "0",
  val ocrEditSatuan: String = "",
  val ocrEditBarcode: String = "",
  val ocrEditNama: String = "",
  val ocrShowPriceUpdate: Boolean = false,
  val ocrPendingHppChange: Triple<Int, Double, Double>? = null,
  val ocrUnmatchedKodes: Set<String> = emptySet(), // kode barang dari OCR yang belum ter-match
  val showOcrAddBarang: Boolean = false,
  val ocrAddBarangIndex: Int = -1,
  val ocrAddBarangNama: String = "",
  val ocrAddBarangBarcode: String = "",
  val ocrAddBarangHpp: Double = 0.0,
  val ocrAddBarangSatuan: String = "PCS",
  val ocrAddBarangQty: Double = 0.0,

  // Cart Update Harga
  val showCartUpdateHarga: Boolean = false,
  val cartUpdateHargaIndex: Int = -1,
  val cartUpdateHargaBarang: v_BarangModel? = null,
  val cartUpdateHargaJualInput: String = "",
  val cartUpdateMultiPrices: List<BarangMultiPriceModel> = emptyList(),

  // Payment sheet
  val previousHutangSupplier: Double = 0.0,
  val jatuhTempoOption: String = "TUNAI",
  val catatanHutang: String = "",
) {
  // focusRequesterTarget can be either null or None, so both values exist as ways of naming no
  // target.
  enum class FocusTarget {
    None, Barcode, Qty, HPP, DiscAkhir, Tunai, NonTunai, HargaJual, JatuhTempo, Satuan
  }

  // Sums the subTotal of every cart line, counting a null subTotal as 0. This is the base that
  // getGrandTotal works from.
  fun getSubtotalAll(): Double = cartItems.sumOf { it.subTotal ?: 0.0 }
  // Sums the per-line subDiscount, counting null as 0. None of the total methods below call it.
  fun getDiscountAll(): Double = cartItems.sumOf { it.subDiscount ?: 0.0 }

  /** DPP = sum(subtotal - discount) dari item BKP saja (bkp=1). */
  fun getDpp(): Double {
    // NON_PPN returns 0 at once. Every other type, including INCLUDED and EXCLUDED, builds the DPP
    // only from lines whose bkp equals 1. A line with bkp null or any other value is left out, and
    // each included line contributes its subTotal minus its subDiscount.
    if (inputTipePpn == "NON_PPN") return 0.0
    // PPN dihitung hanya dari item yang bkp=1
    return cartItems.filter { it.bkp == 1 }.sumOf { (it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0) }
  }

  fun getPpnAmount(): Double {
    // A rate of zero or below also yields no tax, which guards against a missing or unset rate.
    if (inputTipePpn == "NON_PPN" || ppnRate <= 0.0) return 0.0
    // ppnRate is a percentage. For example, a DPP of 90000 at a rate of 11 gives 90000 × 11 / 100
    // = 9900.
    return getDpp() * ppnRate / 100.0
  }

  fun getGrandTotal(): Double {
    val sumSubTotal = getSubtotalAll()
    // Only the header discAkhir (null counts as 0) is subtracted from the summed subtotals;
    // per-line subDiscount is not subtracted here. For example, lines with subtotals 100000 and
    // 50000 and a discAkhir of 5000 give 145000.
    return sumSubTotal - (beliHead.discAkhir ?: 0.0)
  }

  // Any PPN type other than INCLUDED or NON_PPN falls to the else branch, so EXCLUDED and any
  // unrecognised value both add the tax on top.
  fun getTotalBayar(): Double {
    // INCLUDED & NON_PPN = grandTotal
    // EXCLUDED = grandTotal + PPN
    return when {
      // INCLUDED returns the grand total unchanged, treating the tax as already inside the prices,
      // so it yields the same amount as NON_PPN even though getPpnAmount is non-zero. Traced
      // through the else branch instead: a grand total of 145000 plus PPN of 9900 gives 154900
      // under EXCLUDED.
      inputTipePpn == "INCLUDED" -> getGrandTotal()
      inputTipePpn == "NON_PPN" -> getGrandTotal()
      else -> getGrandTotal() + getPpnAmount()
    }
  }

  // Subtracts the header tunai and nonTunai payments (null counts as 0) from getTotalBayar, with
  // no lower bound. For example, 154900 − 100000 − 0 = 54900 still owed. A payment larger than the
  // total makes the result negative instead of clamping it to 0.
  fun getSisa(): Double {
    return getTotalBayar() - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)
  }
}
