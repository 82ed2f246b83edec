/*
 * Private Compose pieces for the purchase screen. A payment sheet forwards its state, view model
 * and focus requesters to the mobile payment sheet, a title follows state.showList, and a back
 * button runs a caller-supplied handler.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

/**
 * As a ColumnScope extension this can only be called inside Column content; it adds no layout of
 * its own and passes all four focus requesters in the same order.
 */
@Composable
private fun ColumnScope.PembelianPaymentSheet(state: PembelianState, viewModel: PembelianViewModel, discFocus: FocusRequester, bayarFocus: FocusRequester, nonTunaiFocus: FocusRequester, jatuhTempoFocus: FocusRequester) {
    PembelianMobilePaymentSheet(state, viewModel, discFocus, bayarFocus, nonTunaiFocus, jatuhTempoFocus)
}

@Composable
private fun PembelianTitle(state: PembelianState) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When showList is true the heading reads "Riwayat"; otherwise it reads "Pembelian".
        val title = if (state.showList) "Riwayat" else "Pembelian"
        Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * The button is 60 dp with a 12 dp icon, and it uses one label for both the accessibility
 * description and the tooltip.
 */
@Composable
private fun BackButton (handleBack: () -> Unit) {
    //tombol back
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onAction = { handleBack() },
        contentDescription = "Kembali",
        size = 60.dp,
        iconSize = 12.dp,
        tooltip = "Kembali",
    )
}
