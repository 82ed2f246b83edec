package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

internal fun fillResultItems(
    completeItem: MutableState<ProductionOrderEntity?>,
    resultItems: MutableState<List<ResultItem>>,
) {
    // Holds exactly one row, using kodeProduk for both fields, or empty strings when no order is
    // set.
    resultItems.value = mutableListOf(
        ResultItem(completeItem.value?.kodeProduk ?: "", completeItem.value?.kodeProduk ?: "")
    )
}
