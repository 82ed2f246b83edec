package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

internal fun fillResultItems(
    completeItem: MutableState<ProductionOrderEntity?>,
    resultItems: MutableState<List<ResultItem>>,
) {
    // Holds exactly one row, using kode for both fields, or empty strings when no order is
    // set.
    resultItems.value = mutableListOf(
        ResultItem(completeItem.value?.kode ?: "", completeItem.value?.kode ?: "")
    )
}
