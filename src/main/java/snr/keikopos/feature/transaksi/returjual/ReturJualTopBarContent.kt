/*
 * Lays out the return-sale top bar from ReturJualState.showList, which switches the screen between
 * the input form and the history list. Every control that changes view calls
 * ReturJualViewModel.toggleView. That call flips showList and reloads the history each time the
 * list opens. The back arrow leaves the screen through onBack only while the form is showing; from
 * the list it just returns to the form. Its lambda is remembered with state as a key, so it is
 * rebuilt on each state change and always reads the current showList. The help button appears in
 * both views, keyed to the return-sale topic.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton

// Top app bar of the return-sale screen: title, back navigation and the
// toggle between the input form and the history list.
@Composable
internal fun returJualTopBarContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBack: () -> Unit
) {
    // The container colour is transparent, so the screen background shows through the bar.
    TopAppBar(
        title = {
            Column {
                // showList drives the title, the back behaviour and the action button together, so
                // the three always switch at once.
                Text(
                    text = if (state.showList) "Riwayat Retur Jual" else "Retur Jual",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // The transaction number is shown only on the form, under the title, for the
                // return being entered. The history view shows the title alone.
                if (!state.showList) {
                    // noTrx comes from newTransaction, which runs when the ViewModel starts and
                    // after every successful save. The number shown here therefore changes as soon
                    // as a return is saved.
                    Text(
                        text = state.returHead.noTrx,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        },
        navigationIcon = {
            CustomIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
                onClick = remember(state, viewModel, onBack) {
                    {
                        // From the history list go back to the form; otherwise leave the screen
                        if (state.showList) viewModel.toggleView()
                        else onBack()
                    }
                },
                contentDescription = "Kembali",
                iconColor = MaterialTheme.colorScheme.primary,
                size = 60.dp,
                padding = 12.dp,
                tooltip = "Kembali"
            )
        },
        actions = {
            HelpButton("Retur Penjualan")
            if (state.showList) {
                // Both buttons call the same toggleView(); only the label, icon and tooltip
                // differ. Here it leaves the history list and returns to the input form.
                CustomOutlinedButton(
                    label = "INPUT BARU",
                    onClick = remember(viewModel) { { viewModel.toggleView() } },
                    icon = Icons.Default.AddCircle,
                    tooltip = "Buat retur jual baru"
                )
            } else {
                // Same toggleView() call as the other button. From the form it opens the history
                // list while the current return stays in state.
                CustomOutlinedButton(
                    label = "RIWAYAT",
                    onClick = remember(viewModel) { { viewModel.toggleView() } },
                    icon = Icons.AutoMirrored.Filled.List,
                    tooltip = "Lihat riwayat retur jual"
                )
            }
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
    )
}
