/*
 * Holds the whole screen state for moving stock between a source and a destination location as one
 * immutable value. It covers the transaction number and date, the current item entry with its
 * quantity, unit conversion, variant and unit pickers, the cart of detail lines and the batch
 * picker. It also holds the history browser with its search, date filters and delete confirmation.
 * Every property is a val with a default, so a new instance is a usable empty state, and any
 * change means building a new instance, for example through the generated copy function.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.v_BarangModel

/**
 * Both index fields start at -1, which is outside any list's range, so no row is targeted until
 * one is set. qtyInput starts as the text "1" and konversi as 1.0. Nullable fields such as
 * toastMessage and activeBarang start as null until set. Generated equality compares every field,
 * including the lists and the map, so two states with equal contents compare equal.
 */
data class TransferStockState(
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
    val noTrx: String = "",
    val tanggal: String = "",
    val availableLokasi: List<String> = emptyList(),
    val lokasiModels: List<LokasiModel> = emptyList(),
    val lokasiAsal: String = "",
    val lokasiTujuan: String = "",
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val activeBarang: v_BarangModel? = null,
    val activeBarangDetail: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val konversi: Double = 1.0,
    val cartItems: List<TransferStockDetailModel> = emptyList(),
    val keterangan: String = "",
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isFindBarangVisible: Boolean = false,
    val isScannerVisible: Boolean = false,
    val showConfirmDelete: Boolean = false,
    val deleteTargetIndex: Int = -1,
    val showSuccessModal: Boolean = false,
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val showHistory: Boolean = false,
    val historyList: List<TransferStockHeadModel> = emptyList(),
    val historyDetails: Map<String, List<TransferStockDetailModel>> = emptyMap(),
    val selectedHistoryItem: TransferStockHeadModel? = null,
    val historySearchQuery: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val showConfirmDeleteHistory: Boolean = false,
    val deleteHistoryTarget: TransferStockHeadModel? = null,
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
)
