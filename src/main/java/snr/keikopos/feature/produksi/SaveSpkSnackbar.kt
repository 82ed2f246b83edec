/*
 * Shows a snackbar after an SPK save, suspending until it is dismissed: "diupdate" text when
 * editItem holds an order, otherwise the SPK label plus its number.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import snr.keikopos.db.entities.ProductionOrderEntity

internal suspend fun showSaveSpkSnackbar(
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    noSpk: String,
    editItem: MutableState<ProductionOrderEntity?>
) {
    snackbarHostState.showSnackbar(
        if (editItem.value != null) "${labels.spk} diupdate"
        else "${labels.spk}: $noSpk"
    )
}
