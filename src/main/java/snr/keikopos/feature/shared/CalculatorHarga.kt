/*
 * Shows a price calculator that turns a total quantity, a subtotal cost and two percentage
 * discounts into a cost per unit. The four inputs are held as raw strings in remembered state, and
 * every recomposition parses them and recomputes the figures. Enter moves focus through the fields
 * in order. OK hands the unit result and the parsed quantity to onConfirm. Escape, the Back key,
 * the header back action and BATAL all call onBack.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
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
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.util.BackHandler

@Composable
fun CalculatorHargaScreen(
    onBack: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    // Quantity starts at "1", so until it is edited the result equals the discounted subtotal. All
    // four values stay strings; numbers are derived from them below on each recomposition.
    var qty by remember { mutableStateOf("1") }
    var subtotalHpp by remember { mutableStateOf("") }
    var disc1 by remember { mutableStateOf("") }
    var disc2 by remember { mutableStateOf("") }

    // This requester is attached to the Total Qty field. Focus is requested once, on first
    // composition, and only when AppState reports a hardware keyboard; otherwise no field starts
    // focused.
    val pelangganFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) {
            pelangganFocusRequester.requestFocus()
        }
    }

    // Every non-digit is dropped before parsing, so separators and decimal points vanish: "1.500"
    // becomes 1500 and "12.5" becomes 125. Empty input gives 0.0.
    val hppVal = subtotalHpp.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    // Discounts are parsed as-is, so empty or unparsable text counts as 0 percent.
    val d1Val = (disc1.toDoubleOrNull() ?: 0.0)
    val d2Val = (disc2.toDoubleOrNull() ?: 0.0)
    // Empty or unparsable quantity falls back to 1.0, but a typed "0" yields 0.0, which the guard
    // below handles.
    val qtyVal = qty.toDoubleOrNull() ?: 1.0

    // The discounts cascade: the second applies to what remains after the first. For example, HPP
    // 100000 with 10% and 5% gives 10000 and 4500, leaving 85500; with qty 3 the result is 28500.
    val d1Amount = (d1Val / 100.0) * hppVal
    val d2Amount = (d2Val / 100.0) * (hppVal - d1Amount)
    val hppOk = hppVal - d1Amount - d2Amount
    // A zero quantity yields 0.0 instead of dividing. This keeps Infinity or NaN out of the
    // display and out of onConfirm.
    val result = if (qtyVal != 0.0) {
        hppOk / qtyVal
    } else {
        0.0
    }

    // System back navigation is routed to the same onBack callback used by the header and the
    // BATAL button.
    BackHandler(onBack = onBack)

    // Moves focus to the next field when Enter is pressed
    fun Modifier.onEnterNext(focusManager: FocusManager): Modifier = onPreviewKeyEvent {
        // As a preview handler, this runs before the text field sees the key. Returning true
        // consumes Enter so it never reaches the field. Only KeyDown is matched, so one press
        // moves focus once.
        if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
            focusManager.moveFocus(FocusDirection.Next)
            true
        } else false
    }

    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .onKeyEvent {
                // onKeyEvent runs after focused children have had the event. Escape or Back
                // reaches this only if no field consumed it, and triggers onBack once per
                // key-down.
                if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) {
                    onBack()
                    true
                } else false
            }
    ) {
        LocalHeaderSection(
            title = "Kalkulator Harga",
            subtitle = "Hitung HPP per satuan",
            onBack = onBack
        )
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {

            CustomInput(
                value = qty,
                onValueChange = { qty = it },
                label = "Total Qty",
                modifier = Modifier
                    .focusRequester(pelangganFocusRequester)
                    .onEnterNext(focusManager),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                textAlign = TextAlign.End,
                description = "Jumlah quantity barang"
            )
            CustomInput(
                value = subtotalHpp,
                onValueChange = { subtotalHpp = it },
                label = "Subtotal HPP",
                modifier = Modifier.onEnterNext(focusManager),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                description = "Subtotal harga pokok penjualan"
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CustomInput(
                    value = disc1,
                    onValueChange = { disc1 = it },
                    label = "Disc 1 (%)",
                    modifier = Modifier
                        .weight(1f)
                        .onEnterNext(focusManager),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                    textAlign = TextAlign.End,
                    description = "Diskon pertama dalam persen"
                )
                // The last field uses the Done action, which clears focus on soft keyboards. A
                // hardware Enter here still goes through onEnterNext and moves focus onward.
                CustomInput(
                    value = disc2,
                    onValueChange = { disc2 = it },
                    label = "Disc 2 (%)",
                    modifier = Modifier
                        .weight(1f)
                        .onEnterNext(focusManager),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    textAlign = TextAlign.End,
                    description = "Diskon kedua dalam persen"
                )

            }
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("HPP Satuan:")
                // The computed unit cost is shown with thousand separators and updates live as any
                // input changes.
                Text(text = formatThousandSeparator(result),color = MaterialTheme.colorScheme.primary,fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // OK passes the current unit cost and qtyVal, which is 1.0 when the quantity is
                // blank. It only calls onConfirm, so leaving the screen is up to the caller.
                CustomButton(
                    "OK",
                    { onConfirm(result, qtyVal) },
                    Modifier.weight(1f),
                    description = "Konfirmasi hasil kalkulasi harga"
                )

                // BATAL calls the same onBack as the header, the system back action and the Escape
                // key.
                CustomButton(
                    "BATAL",
                    onBack,
                    Modifier.weight(1f),
                    contentColor = MaterialTheme.colorScheme.error,
                    description = "Batalkan kalkulasi harga"
                )
            }
        }
    }
}
