/*
 * Shows a cart line's batch choices in a dialog. The available batch rows appear as a tappable
 * list and, for incoming goods, two text fields allow a new batch. Every choice leaves through
 * onSelect as a batch number and an expiry string. The caller controls showing and hiding through
 * visible and onDismiss.
 */
package snr.keikopos.feature.transaksi.batch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.formatDecimal

/**
 * Batch / expiry of one cart line: pick one of the [available] batches, or, when [allowNew]
 * (goods coming in), type a new batch number and expiry date (yyyy-MM-dd).
 */
@Composable
fun BatchDialog(
    visible: Boolean,
    allowNew: Boolean,
    noBatch: String,
    tglExpired: String,
    available: List<BatchStockEntity>,
    onSelect: (noBatch: String, tglExpired: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning early drops the remembered text fields from the composition, so each time the
    // dialog is shown again they start from noBatch and tglExpired.
    if (!visible) return
    // Keyed on the incoming value, so a new noBatch from the caller replaces whatever was typed.
    var no by remember(noBatch) { mutableStateOf(noBatch) }
    var exp by remember(tglExpired) { mutableStateOf(tglExpired) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Batch / Expired") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty message appears only when there is nothing to pick and nothing may be
                // typed; with allowNew the text fields stand in for it.
                if (available.isEmpty() && !allowNew) Text("Tidak ada stok batch untuk barang ini")
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Tapping a row selects it at once, with no confirm step. A batch without an
                    // expiry is passed with an empty expiry string.
                    items(available) { b ->
                        Column(Modifier.fillMaxWidth().clickable { onSelect(b.noBatch, b.tglExpired ?: "") }.padding(8.dp)) {
                            Text(b.noBatch, fontWeight = FontWeight.Bold)
                            Text("Exp ${b.tglExpired ?: "-"}  •  ${b.lokasi}  •  stok ${formatDecimal(b.stok)}", style = MaterialTheme.typography.bodySmall)
                        }
                        HorizontalDivider()
                    }
                }
                // The Simpan button exists only in this mode and is enabled once the batch number
                // is not blank. Both values are trimmed. The expiry is not parsed here, so it may
                // be empty or in any form.
                if (allowNew) {
                    OutlinedTextField(no, { no = it }, label = { Text("No. Batch") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(exp, { exp = it }, label = { Text("Tgl Expired (yyyy-MM-dd)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = { if (allowNew) Button(onClick = { onSelect(no.trim(), exp.trim()) }, enabled = no.isNotBlank()) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}
