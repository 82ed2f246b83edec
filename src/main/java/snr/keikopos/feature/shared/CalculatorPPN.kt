/*
 * Shows a screen that works out a per-unit cost including tax from a total quantity, a cost before
 * tax, two stacked percentage discounts and a tax rate. Every input is held as remembered string
 * state, and each recomposition parses it again and recomputes the result, so the total updates as
 * the user types. The OK button passes the result and the parsed quantity to onConfirm. Enter
 * moves focus down through the fields, and Escape or Back leaves through onBack. The quantity
 * field gets focus when the screen first appears.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.util.BackHandler

/**
 * onConfirm receives the per-unit cost including tax first and the parsed quantity second. onBack
 * is called from the back handler, from the Escape/Back keys, from the header and from the BATAL
 * button.
 */
@Composable
fun CalculatorPPNScreen(
    onBack: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    // The quantity starts at "1" and the tax rate at "11", so a cost typed with no other changes
    // gives that cost times 1.11.
    var qty by remember { mutableStateOf("1") }
    var hppExcl by remember { mutableStateOf("") }
    var disc1 by remember { mutableStateOf("") }
    var disc2 by remember { mutableStateOf("") }
    var ppn by remember { mutableStateOf("11") }

    // The requester is remembered so that the instance attached to the quantity field stays the
    // same across recompositions.
    val focusRequesterQty = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, this effect runs only once, when the screen enters composition, so later
    // recompositions do not pull focus back to the quantity field.
    LaunchedEffect(Unit) { focusRequesterQty.requestFocus() }

    // Pemisah ribuan dibuang dulu sebelum di-parse.
    val hppVal = hppExcl.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    // Empty or non-numeric discount and tax text counts as 0 percent.
    val d1Val = disc1.toDoubleOrNull() ?: 0.0
    val d2Val = disc2.toDoubleOrNull() ?: 0.0
    val ppnVal = ppn.toDoubleOrNull() ?: 0.0
    // Unparseable quantity text falls back to 1.0, but an explicit "0" parses to 0.0, and the
    // guard in the result calculation handles that case.
    val qtyVal = qty.toDoubleOrNull() ?: 1.0

    // Diskon 2 dihitung dari harga setelah diskon 1.
    val d1Amount = (d1Val / 100.0) * hppVal
    // Worked example: with a cost of 100000 and Disc 1 of 10, d1Amount is 10000. With Disc 2 of 5,
    // d2Amount is 5% of 90000, which is 4500, so hppAfterDiscounts is 85500.
    val d2Amount = (d2Val / 100.0) * (hppVal - d1Amount)
    val hppAfterDiscounts = hppVal - d1Amount - d2Amount
    // A rate of 11 gives a factor of 1.11.
    val ppnFactor = 1.0 + (ppnVal / 100.0)
    // The discounted total is split per unit before tax is applied. Continuing the example, a
    // quantity of 2 gives 42750 × 1.11 = 47452.5. A quantity of zero yields 0.0 instead of
    // dividing by zero.
    val result = if (qtyVal != 0.0) (hppAfterDiscounts / qtyVal) * ppnFactor else 0.0

    // Enter / NumPadEnter pindah fokus ke field berikutnya.
    fun Modifier.onEnterNext(): Modifier = this.onPreviewKeyEvent {
        // As a preview handler, this runs before the text field sees the key. Returning true
        // consumes Enter so that it never reaches the field. Only KeyDown is acted on, so the
        // matching KeyUp does not move focus a second time.
        if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
            focusManager.moveFocus(FocusDirection.Next)
            true
        } else false
    }

    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .onKeyEvent {
                // onKeyEvent runs after the focused child's handlers. So Escape or Back leaves the
                // screen only when no field has already consumed the key.
                if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) {
                    onBack();
                    true
                } else false
            }) {
        LocalHeaderSection(
            title = "Kalkulator PPN",
            subtitle = "Hitung HPP inkl. PPN",
            onBack = onBack,
        )

        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This is the only field with a focus requester, so it is where the initial focus
            // lands.
            CustomInput(
                value = qty,
                onValueChange = { qty = it },
                label = "Total Qty",
                modifier = Modifier
                    .focusRequester(focusRequesterQty)
                    .onEnterNext(),
                supportingText = "Jumlah quantity barang",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                textAlign = TextAlign.End
            )
            // The separator transformation changes only how the text is displayed. The stored
            // hppExcl string is what gets filtered down to digits and parsed.
            CustomInput(
                value = hppExcl,
                onValueChange = { hppExcl = it },
                label = "HPP Excl PPN",
                modifier = Modifier
                    .onEnterNext(),
                supportingText = "Harga pokok penjualan sebelum PPN",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            // weight(1f) on both fields makes the two discount inputs split the row equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomInput(
                    value = disc1,
                    onValueChange = { disc1 = it },
                    label = "Disc 1 (%)",
                    modifier = Modifier
                        .weight(1f)
                        .onEnterNext(),
                    supportingText = "Diskon pertama dalam persen",
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                    textAlign = TextAlign.End
                )
                CustomInput(
                    value = disc2,
                    onValueChange = { disc2 = it },
                    label = "Disc 2 (%)",
                    modifier = Modifier
                        .weight(1f)
                        .onEnterNext(),
                    supportingText = "Diskon kedua dalam persen",
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                    textAlign = TextAlign.End
                )
            }
            // The soft keyboard's Done action clears focus here instead of moving on. A hardware
            // Enter still goes through onEnterNext and moves focus forward.
            CustomInput(
                value = ppn,
                onValueChange = { ppn = it },
                label = "PPN (%)",
                modifier = Modifier
                    .onEnterNext(),
                supportingText = "Persentase PPN (default 11%)",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                textAlign = TextAlign.End
            )

            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("HPP Incl PPN:")
                // The result comes from the current composition's inputs, so this text follows
                // every keystroke.
                Text(
                    result.formatThousandSeparator(),
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The click captures the result and qtyVal from the latest composition. The
                // quantity passed is the parsed value, or 1.0 if the text did not parse.
                CustomButton(
                    text = "OK",
                    onClick = { onConfirm(result, qtyVal) },
                    modifier = Modifier.weight(1f),
                    supportingText = "Konfirmasi hasil kalkulasi PPN"
                )
                // Cancelling calls the same onBack as the header and the keys, and it passes no
                // values.
                CustomButton(
                    text = "BATAL",
                    onClick = onBack,
                    modifier = Modifier.weight(1f),
                    containerColor = MaterialTheme.colorScheme.error,
                    supportingText = "Batalkan kalkulasi PPN"
                )
            }
        }
    }
}
