/*
 * Shows the transaction number and the chosen customer of a return sale as read-only fields. Both
 * are read from state.returHead and never written back. Customer choice leaves through two
 * callbacks, search and scan, which the caller turns into its own dialogs. The private
 * onBarangImeAction forwards the item field's keyboard action to checkBarang.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

// This file shows part of the ReturJualScreen top-level functions: the number and customer
// input section of the return sale form, and the keyboard action of the item field.
@Composable
internal fun ReturJualInfoContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onSearchCustomer: () -> Unit,
    onScanCustomer: () -> Unit
) {
    // The fields are spaced by a fixed 8.dp rather than by CommonUiDimens.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The transaction number is display-only and always mirrors state.returHead.noTrx.
        CustomInput(
            value = state.returHead.noTrx,
            onValueChange = {},
            label = "No. Transaksi",
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
            text = "Nomor transaksi retur jual"
        )

        // A missing customer code shows as "000" and a missing name as empty, so with both null
        // the field reads "000 — ".
        val customerText = "${state.returHead.customer ?: "000"} — ${state.returHead.namaCustomer ?: ""}"
        // The field is read-only and ignores typing, so a customer can only be chosen by tapping
        // it, which opens the same search as the Search icon, or by scanning.
        CustomInput(
            value = customerText,
            onValueChange = {},
            label = "Customer (F5)",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSearchCustomer() },
            readOnly = true,
            trailingIcon = {
                Row {
                    // The camera button goes to onScanCustomer, not to the search.
                    IconButton(onClick = onScanCustomer) {
                        Icon(
                            Icons.Default.CameraAlt,
                            contentDescription = "Scan customer"
                        )
                    }
                    // This button and a tap on the field both call onSearchCustomer, so they open
                    // the same search.
                    IconButton(onClick = onSearchCustomer) {
                        Icon(
                            Icons.Default.Search,
                            contentDescription = "Cari customer"
                        )
                    }
                }
            },
            text = "Pilih atau cari customer"
        )
    }
}

// ==========================================
// Item Section
// ==========================================

private fun onBarangImeAction(
    viewModel: ReturJualViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // The Enter key only triggers the item check; the scope's default keyboard action is never
    // run.
    viewModel.checkBarang()
}
