package snr.keikopos.feature.master

import androidx.compose.material3.SheetState

/**
 * Hides the bottom sheet.
 */
suspend fun hideSheet(sheetState: SheetState) {
    // Suspends until the sheet's hide animation ends or is cancelled.
    sheetState.hide()
}
