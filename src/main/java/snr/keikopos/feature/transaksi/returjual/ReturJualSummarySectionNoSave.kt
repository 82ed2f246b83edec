/*
 * Draws the summary card of a sales return: a header with the return total, a cash or non-cash
 * choice, and extra BG and bank inputs for non-cash. The composable holds no state of its own. It
 * reads every value from ReturJualState and sends each chip tap and text edit to a
 * ReturJualViewModel method. Because each field shows only the state's value, typed text appears
 * only once the state passed back in carries it.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

/**
 * Both parameters are needed because display comes from state while every change goes through
 * viewModel.
 */
@Composable
fun ReturJualSummarySection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column {
            // Text in the header is hard-coded white, so it relies on the primary color being dark
            // enough to read.
            Surface(color = MaterialTheme.colorScheme.primary) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only one column sits in a SpaceBetween row, so it stays at the start edge.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "TOTAL RETUR",
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // With PPN the amount to pay includes tax, otherwise it is the plain grand total
                        Text(
                            text = if (state.ppnAmount > 0) formatCurrency(state.totalBayar)
                            else formatCurrency(state.grandTotal),
                            color = Color.White,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // The breakdown line shows only for a positive PPN amount; a zero or
                        // negative amount hides it. The rate is cut by toInt, so a rate of 11.5 is
                        // shown as "11%".
                        if (state.ppnAmount > 0) {
                            Text(
                                text = "Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            // Any payment key other than "non_tunai" is treated as cash
            val onPaymentSelected: (String) -> Unit = { key ->
                viewModel.toggleCardPayment(key == "non_tunai")
            }
            Row(
                modifier = Modifier.padding(horizontal = CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                // Both chips come from the one isCardPayment flag, so exactly one of them is
                // always selected.
                FilterChip(
                    selected = !state.isCardPayment,
                    onClick = { onPaymentSelected("tunai") },
                    label = { Text("Tunai") }
                )
                // Through onPaymentSelected, this chip passes true to toggleCardPayment and the
                // Tunai chip passes false. Tapping the chip that is already selected passes the
                // same value again.
                FilterChip(
                    selected = state.isCardPayment,
                    onClick = { onPaymentSelected("non_tunai") },
                    label = { Text("Non Tunai") }
                )
            }

            // The BG and bank fields show only for non-cash payment. Switching back to cash hides
            // them, but this composable does not clear their values from state.
            if (state.isCardPayment) {
                Row(
                    modifier = Modifier.padding(horizontal = CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    // With weight(1f) on both fields, the pair splits the row width equally.
                    OutlinedTextField(
                        value = state.noBG,
                        onValueChange = { viewModel.onNoBGChange(it) },
                        label = { Text("No. BG") },
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = state.bankBG,
                        onValueChange = { viewModel.onBankBGChange(it) },
                        label = { Text("Bank BG") },
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    modifier = Modifier.padding(horizontal = CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    // The date fields are free text. Nothing here parses or checks the dates
                    // before they go to the view model.
                    OutlinedTextField(
                        value = state.tglBG,
                        onValueChange = { viewModel.onTglBGChange(it) },
                        label = { Text("Tgl. BG") },
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = state.jatuhTempoBG,
                        onValueChange = { viewModel.onJatuhTempoBGChange(it) },
                        label = { Text("Jatuh Tempo") },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Unlike the rows above, this field is padded on all sides. That padding also
                // gives the bottom space of the card when payment is non-cash.
                OutlinedTextField(
                    value = state.bank,
                    onValueChange = { viewModel.onBankChange(it) },
                    label = { Text("Bank") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(CommonUiDimens.spacingMd)
                )
            }
        }
    }
}
