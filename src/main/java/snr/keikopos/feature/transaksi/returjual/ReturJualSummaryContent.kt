/*
 * Builds the payment panel at the foot of the return-sale form: the total block, the optional
 * DPP/PPN tax rows, a cash or non-cash tab, the Bilyet Giro or EDC bank fields the chosen method
 * calls for, and the save button. Every value is read from ReturJualState and every edit goes back
 * through a ReturJualViewModel method, so the panel keeps no state of its own. The tab and the
 * bank dropdown both follow isCardPayment, which onTabSelected sets together with metodeBayar.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency

@Composable
internal fun ReturJualSummaryContent(state: ReturJualState, viewModel: ReturJualViewModel) {
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.primary
        ) {
            // The total figures themselves are laid out by SummarySurfaceContent on the
            // primary-coloured surface.
            SummarySurfaceContent(state)
        }
        // The DPP and PPN rows appear only when ppnRate is above zero, so a zero or negative rate
        // hides both.
        if (state.ppnRate > 0.0) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                // dpp and ppnAmount are shown as held in state; this panel does no tax arithmetic
                // of its own.
                Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // toInt() truncates, so a rate of 11.5 shows as "PPN (11%)" while ppnAmount is
                // shown as held in state.
                Text("PPN (${state.ppnRate.toInt()}%)", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                Text(formatCurrency(state.ppnAmount), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Picking Non-Tunai calls onTabSelected("non_tunai"). That sets metodeBayar to "non_tunai"
        // and isCardPayment to true, so the tab redraws as selected and the EDC bank dropdown
        // appears. Picking Tunai reverses both values and hides the dropdown.
        val tabItems = listOf(
            ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
            ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
        )
        // The selected tab is derived from isCardPayment(), not stored, so it follows metodeBayar.
        // The key strings passed to onTabSelected must match the tab keys above, or the selection
        // won't map back to a tab.
        ModernTab(tabs = tabItems, selectedTab = if (state.isCardPayment) "non_tunai" else "tunai",
            onTabSelected = { key -> viewModel.onTabSelected(key, cash = "tunai", card = "non_tunai") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false, true)
        // The Bilyet Giro fields show only when metodeBayar is exactly "bg". Null values display
        // as empty text, and each edit updates one named field.
        if (state.metodeBayar == "bg") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clearing a field sends an empty string, which onBgFieldChanged stores as is, not
                // as null.
                CustomInput(value = state.noBG ?: "", onValueChange = { viewModel.onBgFieldChanged(noBG = it) },
                    label = "No. BG", modifier = Modifier.weight(1f), placeholder = "Nomor Bilyet Giro")
                CustomInput(value = state.bankBG ?: "", onValueChange = { viewModel.onBgFieldChanged(bankBG = it) },
                    label = "Bank BG", modifier = Modifier.weight(1f), placeholder = "Nama bank penerbit BG")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both dates are free text; the placeholder shows the yyyy-MM-dd form, but nothing
                // here parses or checks it.
                CustomInput(value = state.tglBG ?: "", onValueChange = { viewModel.onBgFieldChanged(tglBG = it) },
                    label = "Tanggal BG", modifier = Modifier.weight(1f), placeholder = "Tanggal BG (yyyy-MM-dd)")
                CustomInput(value = state.jatuhTempoBG ?: "", onValueChange = { viewModel.onBgFieldChanged(jatuhTempoBG = it) },
                    label = "Jatuh Tempo BG", modifier = Modifier.weight(1f), placeholder = "Jatuh tempo BG (yyyy-MM-dd)")
            }
        }
        // The EDC bank choice shows only for card payment. An unset bank displays as empty.
        if (state.isCardPayment) {
            // The options are the non-deleted EDC banks the ViewModel loaded at start. A choice is
            // written to returHead.bank through updateBankEdc.
            CustomExposedDropdown(value = state.returHead.bank ?: "", label = "Bank (EDC)",
                options = viewModel.availableBanks, onOptionSelected = { viewModel.updateBankEdc(it) },
                placeholder = "Pilih bank untuk pembayaran non-tunai", isRequired = true)
        }
        // Saving is disabled while the cart is empty, and the button shows loading while isSaving
        // is true.
        CustomButton(text = "SIMPAN TRANSAKSI", onClick = { viewModel.saveTransaction() },
            modifier = Modifier.fillMaxWidth(), loading = state.isSaving,
            enabled = state.cartItems.isNotEmpty())
    }
}
