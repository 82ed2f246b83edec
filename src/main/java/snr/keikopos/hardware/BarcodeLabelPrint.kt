/*
 * Builds the barcode label print flow: a dialog asks whether to show the price and which label
 * stock to use, then hands both to onPrint, while barcodeLabelText turns one item into ESC/POS
 * text whose name line is cut to the chosen stock's width.
 */
package snr.keikopos.hardware

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Label stock of the label printer; [chars] is how many characters fit on one line. */
enum class LabelSize(val label: String, val chars: Int) {
    SMALL("33 x 15 mm", 20), MEDIUM("50 x 25 mm", 30), LARGE("70 x 40 mm", 42)
}

/** Asks whether the labels show the price and which label stock to print on. */
@Composable
fun BarcodeLabelPrintDialog(show: Boolean, onDismiss: () -> Unit, onPrint: (Boolean, LabelSize) -> Unit, count: Int, isWideScreen: Boolean = false) {
    // Returning before the remember calls drops their state when the dialog hides, so each new
    // showing starts again with the price shown and MEDIUM stock.
    if (!show) return
    var withHarga by remember { mutableStateOf(true) }
    var size by remember { mutableStateOf(LabelSize.MEDIUM) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cetak Label Barcode") },
        text = {
            Column {
                Text("$count barang")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(withHarga, { withHarga = it })
                    Text("Tampilkan harga")
                }
                // Both the radio button and its whole row set the stock, so a tap on the label
                // text also selects it.
                LabelSize.entries.forEach { s ->
                    Row(Modifier.clickable { size = s }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(size == s, { size = s })
                        Text(s.label)
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onPrint(withHarga, size); onDismiss() }) { Text("Cetak") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}

/** ESC/POS text of one label: the name, the price when given, and the code as a CODE128 barcode. */
fun barcodeLabelText(nama: String, kode: String, harga: String?, size: LabelSize): String = buildString {
    append("\u001B@\u001Ba\u0001")
    // Names longer than the stock's chars are cut, e.g. a 35-character name keeps its first 30 on
    // MEDIUM.
    append(nama.take(size.chars)).append('\n')
    harga?.let { append(it).append('\n') }
    // GS h height, GS H text below, GS k m=73 (CODE128) n, "{B" + data
    val data = "{B$kode"
    // The length byte counts the two-character {B prefix as well, e.g. kode 12345 gives data
    // {B12345 and length 7.
    append("\u001Dh\u0040\u001DH\u0002\u001Dk\u0049").append(data.length.toChar()).append(data)
    append("\n\n")
}
