/*
 * Holds the purchase screen's two item sheets and a summary line. FindBarangModal wraps CariBarang
 * for picking stock items, AddBarangModal wraps BarangScreen for creating one, and SummaryRow lays
 * out a label beside a bold value. Both sheets use CommonResponsiveSheet with the same wide-screen
 * check and differ only in width and content. They report back only through the caller's
 * callbacks, so the caller owns the visible flag and must clear it in onClose.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.v_BarangModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String? = "",
    initialSearch: String? = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    // Returning before any remember call drops the sheet state while hidden, so each reopen starts
    // with a freshly expanded sheet.
    if (!visible) return

    // The same wide-screen flag picks the sheet width and tells CommonResponsiveSheet whether to
    // use its tablet layout.
    val isWideScreenDelegate = AppState.isWideScreenState()
    val dialogWidth = if (isWideScreenDelegate.value) 0.6f else 1f
    // Skipping the partial state means the sheet opens fully expanded and a drag down dismisses it
    // instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Visibility is passed as always true because the early return has already handled the hidden
    // case.
    CommonResponsiveSheet(
        true,
        onDismissRequest = onClose,
        isTablet = isWideScreenDelegate.value,
        platformWidth = dialogWidth,
        sheetState = sheetState
    ) {
        // A single selection calls onSelect before onClose, so the caller gets the item while the
        // sheet is still shown. Multi-select results go to onMultiSelect without passing through
        // onClose here. A null initialSearch becomes empty search text.
        CariBarang(withStock = true, currentLokasi = currentLokasi, initialSearch = initialSearch.orEmpty(), onClose = onClose,
            onItemSelected = { onSelect(it); onClose() }, multiSelect = multiSelect, onMultiSelect = onMultiSelect)
    }
}

/**
 * Unlike the search sheet, this one does not close itself after a result. onResult is handed to
 * BarangScreen as is, so closing after a save is left to BarangScreen or the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddBarangModal(
    visible: Boolean,
    onClose: () -> Unit,
    onResult: (v_BarangModel) -> Unit,
    initialKode: String? = null,
    initialNama: String? = null
) {
    if (!visible) return

    val isWideScreenDelegate = AppState.isWideScreenState()
    // Wide screens get 80% of the width here, against 60% for the search sheet; narrow screens use
    // the full width.
    val dialogWidth = if (isWideScreenDelegate.value) 0.8f else 1f
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        true,
        onDismissRequest = onClose,
        isTablet = isWideScreenDelegate.value,
        platformWidth = dialogWidth,
        sheetState = sheetState
    ) {
        BarangScreen(onClose = onClose, onItemSaved = onResult, initialKode = initialKode, initialNama = initialNama)
    }
}

@Composable
fun SummaryRow(
    label: String,
    value: String,
    color: Color = Color.Unspecified
) {
    // SpaceBetween keeps the label left and the value right; Top alignment keeps both on the first
    // line when one of them wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium
        )
        // Only the value is bold and takes the optional color; Color.Unspecified keeps the text's
        // default color.
        Text(
            text = value,
            color = color,
            fontWeight = FontWeight.Bold
        )
    }
}
