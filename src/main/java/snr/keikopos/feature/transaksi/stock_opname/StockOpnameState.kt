/*
 * Holds the stock opname screen's state as one immutable value: the current opname and its history
 * with date filter, search and paging, the chosen location and item code, loading and saving
 * flags, a toast with its level, and the flags, options and selections for the variant, unit,
 * batch and add-batch dialogs. As a data class, copy() gives a changed version.
 */
package snr.keikopos.feature.transaksi.stock_opname

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.StockOpnameModel

/**
 * Defaults give a blank state: nothing selected, no toast, every dialog closed, page 1 of 1, and
 * historyDateFilter equal to the first entry of historyDateOptions.
 */
data class StockOpnameState(
    val opname: StockOpnameModel = StockOpnameModel("", ""),
    val listHistory: List<StockOpnameModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String? = null,
    val kodeBarang: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val focusTarget: FocusTarget? = null,
    val authState: AuthState = AuthState(),
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    val inputNoBatch: String = "",
    val selectedBatch: BatchStockEntity? = null,
    val availableBatches: List<BatchStockEntity> = emptyList(), // list batch untuk dialog
    val showBatchDialog: Boolean = false, // dialog pilih batch
    val showAddBatchDialog: Boolean = false,
    val addBatchNoBatch: String = "",
    val addBatchTglExpired: String = "",
) {
    // A null focusTarget means no field is asked to take focus.
    enum class FocusTarget { KODE_BARANG, SEKARANG, KETERANGAN }
}
