/*
 * Shows the pick lists and the bill dialog for prepaid and postpaid sales, all but the bill dialog
 * built on one private PickList dialog. The prepaid price modal loads its own list from
 * PpobService on the IO dispatcher and filters it locally as the user types. The history and bill
 * lists get their items and a loading flag from the caller. Every modal returns early while not
 * visible, so its dialog and remembered state leave the composition and are rebuilt the next time
 * it opens. Choices and closing go back through callbacks, and no modal hides itself.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.feature.transaksi.penjualan.PpobService
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel

/**
 * Generic list dialog. The optional header sits above the body. The body is a spinner while
 * loading, "Tidak ada data" for an empty list, or a scrolling list capped at 420 dp. Tapping a row
 * only calls onSelect, and closing is left to the caller through onDismiss.
 */
@Composable
private fun <T> PickList(title: String, items: List<T>, loading: Boolean, onSelect: (T) -> Unit, onDismiss: () -> Unit,
                          header: @Composable () -> Unit = {}, row: @Composable (T) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                header()
                // Loading is checked before emptiness, so an empty list keeps showing the spinner
                // until loading turns false.
                if (loading) CircularProgressIndicator()
                else if (items.isEmpty()) Text("Tidak ada data")
                else LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(items) { item ->
                        Column(Modifier.fillMaxWidth().clickable { onSelect(item) }.padding(8.dp)) { row(item) }
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}

/** Prepaid price list of the provider, filtered by the text typed. */
@Composable
fun FindMopulPriceModal(visible: Boolean, onDismiss: () -> Unit, onSelect: (MoPulPricelistModel) -> Unit) {
    if (!visible) return
    // Null means the list has not loaded yet, and PickList shows a spinner while it stays null.
    var list by remember { mutableStateOf<List<MoPulPricelistModel>?>(null) }
    var query by remember { mutableStateOf("") }
    // Runs once per opening, because the early return above drops this effect while the modal is
    // hidden. Any failure of the fetch becomes an empty list, so the dialog ends on "Tidak ada
    // data" instead of spinning forever.
    LaunchedEffect(Unit) { list = try { withContext(Dispatchers.IO) { PpobService().priceList() } } catch (_: Exception) { emptyList() } }
    val q = query.trim().lowercase()
    // Looks for the trimmed, lowercased query anywhere in code, description, operator and type
    // joined by spaces. For example, " Pulsa " is matched as "pulsa". An empty query keeps every
    // item.
    val shown = list.orEmpty().filter { q.isEmpty() || "${it.code} ${it.description} ${it.operator} ${it.type}".lowercase().contains(q) }
    PickList("Produk Prabayar", shown, list == null, onSelect, onDismiss,
        { OutlinedTextField(query, { query = it }, label = { Text("Cari produk") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }) {
        Text("${it.code} • ${it.description ?: ""}", fontWeight = FontWeight.Bold)
        Text("${it.operator ?: ""} ${it.type ?: ""}  ${formatCurrency(it.price)}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun MopulPrepaidListModal(visible: Boolean, items: List<MopulPrepaidModel>, onSelect: (MopulPrepaidModel) -> Unit, onDismiss: () -> Unit, isFetchingList: Boolean) {
    if (!visible) return
    PickList("Riwayat Prabayar (pilih untuk cetak ulang)", items, isFetchingList, onSelect, onDismiss) {
        Text("${it.code ?: ""} → ${it.tujuan ?: ""}", fontWeight = FontWeight.Bold)
        Text("SN ${it.sn ?: "-"}  ${formatCurrency(it.price)}  ${it.tglBayar ?: ""}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun MopulPostpaidListModal(visible: Boolean, items: List<MopulPostpaidModel>, onSelect: (MopulPostpaidModel) -> Unit, onDismiss: () -> Unit, isFetchingList: Boolean) {
    if (!visible) return
    PickList("Produk Tagihan", items, isFetchingList, onSelect, onDismiss) {
        Text("${it.code ?: ""} • ${it.hp ?: ""}", fontWeight = FontWeight.Bold)
    }
}

/** A bill: CEK asks the provider for the amount, BAYAR pays it. */
@Composable
fun MopulPostpaidDetailModal(
    visible: Boolean,
    selectedPostpaid: MopulPostpaidModel?,
    onCekTagihan: (MopulPostpaidModel) -> Unit,
    onBayar: (MopulPostpaidModel) -> Unit,
    onDismiss: () -> Unit,
    isMopulProcessing: Boolean,
) {
    val p = selectedPostpaid
    // Nothing is drawn without a selected bill, even when visible is true.
    if (!visible || p == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${p.code ?: ""} ${p.hp ?: ""}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Nama: ${p.trName ?: "-"}")
                Text("Periode: ${p.period ?: "-"}")
                Text("Tagihan: ${formatCurrency(p.nominal)}  Denda: ${formatCurrency(p.denda)}  Admin: ${formatCurrency(p.admin)}")
                Text("Total: ${formatCurrency(p.price)}", fontWeight = FontWeight.Bold)
                // A payment date marks the bill as paid.
                if (p.tglBayar != null) Text("LUNAS ${p.tglBayar}", color = MaterialTheme.colorScheme.primary)
                if (isMopulProcessing) CircularProgressIndicator()
            }
        },
        confirmButton = { Button(onClick = { onBayar(p) }, enabled = !isMopulProcessing && p.noref != null && p.tglBayar == null) { Text("BAYAR") } },
        dismissButton = {
            OutlinedButton(onClick = { onCekTagihan(p) }, enabled = !isMopulProcessing) { Text("CEK") }
            TextButton(onClick = onDismiss) { Text("Tutup") }
        },
    )
}
