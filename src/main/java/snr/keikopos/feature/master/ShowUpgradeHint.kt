/*
 * Shows a fixed upgrade message as a snackbar; the call suspends until the snackbar is dismissed.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

// Show upgrade hint snackbar
suspend fun showUpgradeHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Silakan hubungi sales atau kunjungi situs untuk melakukan upgrade")
}
