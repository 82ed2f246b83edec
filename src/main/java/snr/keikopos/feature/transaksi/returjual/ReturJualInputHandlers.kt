/*
 * Builds the scan and search button rows and the plain helpers that turn keyboard actions and
 * typed text into ReturJualViewModel calls. Each helper only forwards to the view model passed in
 * and keeps no state of its own. Numeric text is parsed as Double, and unparsable text becomes
 * 0.0. Each "second section" helper repeats its first-section counterpart exactly.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import snr.keikopos.global.CustomIconButton

// Pieces of the return-sale input section: the scan and search button rows, and the keyboard
// and text callbacks wired to its fields.

@Composable
private fun ScanAndSearchButtons(
    onShowScanner: () -> Unit,
    viewModel: ReturJualViewModel
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The scanner button only invokes the caller's onShowScanner and never touches the view
        // model.
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            accessibilityLabel = "Scan barcode barang"
        )

        // Search goes straight to viewModel.openFindBarang.
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = { viewModel.openFindBarang() },
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            accessibilityLabel = "Cari barang"
        )
    }
}

/**
 * Accepts the text and discards it, changing nothing.
 */
private fun ignoreTextInput(text: String) { }

/**
 * The keyboard scope is ignored, so the action only triggers viewModel.checkBarang and returns its
 * result.
 */
private fun checkBarangOnAction(
    viewModel: ReturJualViewModel,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope
) = viewModel.checkBarang()

/**
 * Same layout and callbacks as ScanAndSearchButtons, so a change to one is not carried over to the
 * other.
 */
@Composable
private fun ScanAndSearchButtonsSecond(
    onShowScanner: () -> Unit,
    viewModel: ReturJualViewModel
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            accessibilityLabel = "Scan barcode barang"
        )

        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = { viewModel.openFindBarang() },
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            accessibilityLabel = "Cari barang"
        )
    }
}

private fun moveFocusToHarga(
    viewModel: ReturJualViewModel,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope
) {
    // Only records Harga as the focus target in the view model.
    viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga)
}

private fun updateQtyFromText(
    viewModel: ReturJualViewModel,
    text: String
) {
    // "2.5" yields 2.5, but "" or "2,5" parse to null and send 0.0, so clearing the field reports
    // a quantity of zero.
    viewModel.onQtyChange(text.toDoubleOrNull() ?: 0.0)
}

private fun addItemOnAction(
    viewModel: ReturJualViewModel,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope
) = viewModel.addItem()

private fun updateHargaFromText(
    viewModel: ReturJualViewModel,
    text: String
) {
    // Price uses the same fallback: "abc" sends 0.0 to onHargaChange.
    viewModel.onHargaChange(text.toDoubleOrNull() ?: 0.0)
}

/**
 * Does exactly what moveFocusToHarga does.
 */
private fun moveFocusToHargaFromSecondSection(
    viewModel: ReturJualViewModel,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope
) {
    viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga)
}

private fun updateQtyFromSecondSection(
    viewModel: ReturJualViewModel,
    text: String
) {
    viewModel.onQtyChange(text.toDoubleOrNull() ?: 0.0)
}

/**
 * Does exactly what addItemOnAction does.
 */
private fun addItemFromSecondSection(
    viewModel: ReturJualViewModel,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope
) = viewModel.addItem()

private fun updateHargaFromSecondSection(
    viewModel: ReturJualViewModel,
    text: String
) {
    // Same 0.0 fallback as updateHargaFromText.
    viewModel.onHargaChange(text.toDoubleOrNull() ?: 0.0)
}
