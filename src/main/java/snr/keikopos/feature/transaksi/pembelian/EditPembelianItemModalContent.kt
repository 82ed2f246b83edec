/*
 * A modal form for editing one purchase line item: quantity, unit (Satuan), cost price (HPP),
 * discount (Potongan) and storage location (Lokasi). Every field value is held by the caller, and
 * this composable only shows those values and reports edits through the on...Change callbacks, so
 * each keystroke goes out and comes back in as a new parameter. Two local flags swap the whole
 * form for a price or PPN calculator, and a confirmed result is written back through the same HPP
 * and Qty callbacks. Focus moves in a fixed chain: Qty, Satuan, HPP, Potongan, Lokasi, and then
 * save.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.models.BeliDetailModel

/**
 * Apart from the two calculator flags, this composable holds no state. The item is read only for
 * its name, and the caller must create the five FocusRequesters, each of which is attached to
 * exactly one field here.
 */
@Composable
private fun EditPembelianItemModalContent(
    onHPPChange: (String) -> Unit,
    onQtyChange: (String) -> Unit,
    item: BeliDetailModel,
    qtyEditFocus: FocusRequester,
    qtyValue: String,
    satuanValue: String,
    availableSatuans: List<String>,
    onSatuanChange: (String) -> Unit,
    satuanEditFocus: FocusRequester,
    discEditFocus: FocusRequester,
    discountValue: String,
    onDiscountChange: (String) -> Unit,
    lokasiValue: String,
    availableLokasis: List<String>,
    onLokasiChange: (String) -> Unit,
    lokasiEditFocus: FocusRequester,
    onSave: () -> Unit,
    hppEditFocus: FocusRequester,
    hppValue: String,
    onClose: () -> Unit,
) {
    // Plain remember keeps these flags only while this composable stays in composition. Neither
    // flag survives the modal being closed and reopened.
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }

    // Harga is checked first, so it would win if both flags were true. Both flags are set only by
    // the buttons, and those buttons are hidden while a calculator shows, so in practice at most
    // one flag is set.
    if(showCalcHarga) {
        // One result overwrites both HPP and Qty, passed on in full as plain decimal strings.
        // Dismissing without a result leaves both fields unchanged.
        CalculatorHargaScreen(
            onBack = { showCalcHarga = false },
            onConfirm = { hpp, qty ->
                onHPPChange(hpp.toBigDecimal().stripTrailingZeros().toPlainString())
                onQtyChange(qty.toBigDecimal().stripTrailingZeros().toPlainString())
                showCalcHarga = false
            })
    } else if(showCalcPPN) {
        // The conversion keeps the fields free of exponent notation: a result of 12500.00 becomes
        // "12500" rather than "1.25E+4", which stripTrailingZeros followed by toString would
        // produce.
        CalculatorPPNScreen(
            onBack = { showCalcPPN = false },
            onConfirm = { hpp, qty ->
                onHPPChange(hpp.toBigDecimal().stripTrailingZeros().toPlainString())
                onQtyChange(qty.toBigDecimal().stripTrailingZeros().toPlainString())
                showCalcPPN = false
            })
    } else {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Ubah Item Pembelian", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // A null item name shows as an empty line instead of failing.
            Text(item.namaBarang ?: "", style = MaterialTheme.typography.bodyMedium)

            // Edits are passed on unfiltered. KeyboardType.Number only chooses the soft keyboard
            // layout, so the caller must cope with any text it receives.
            CustomInput(
                value = qtyValue,
                onValueChange = onQtyChange,
                label = "Qty",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(qtyEditFocus)
                    .onPreviewKeyEvent(remember {
                        { ev ->
                            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter) {
                                // A hardware Enter arrives as a preview key event before the text
                                // field handles it. Returning true consumes it, so Enter moves
                                // focus instead of being handled by the field. Only KeyDown is
                                // matched, which keeps one press from jumping two fields. The soft
                                // keyboard's Next action below leads to the same target.
                                satuanEditFocus.requestFocus()
                                true
                            } else false
                        }
                    }),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { satuanEditFocus.requestFocus() }),
                textAlign = TextAlign.End,
                contentDescription = "Jumlah item pembelian",
            )

            // Satuan dropdown
            val distinctSatuans = availableSatuans.distinct()
            // distinct collapses repeated unit names, so ["PCS", "DUS", "PCS"] shows as ["PCS",
            // "DUS"]. The Lokasi list below is passed through unchanged. Finishing this dropdown
            // sends focus on to HPP.
            CustomExposedDropdown(
                selectedValue = satuanValue,
                onValueChanged = onSatuanChange,
                label = "Satuan",
                items = distinctSatuans,
                focusRequester = satuanEditFocus,
                onDone = { hppEditFocus.requestFocus() },
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Satuan ukur item",
            )

            // The HPP input has weight 1f, so it takes whatever width the two calculator buttons
            // leave.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // ThousandSeparatorTransformation changes only how the digits are drawn. The value
                // handed to onHPPChange is the text as typed, not the separated display.
                CustomInput(
                    value = hppValue,
                    onValueChange = onHPPChange,
                    label = "HPP",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(hppEditFocus)
                        .onPreviewKeyEvent(remember {
                            { ev ->
                                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter) {
                                    discEditFocus.requestFocus()
                                    true
                                } else false
                            }
                        }),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { discEditFocus.requestFocus() }),
                    visualTransformation = ThousandSeparatorTransformation(),
                    textAlign = TextAlign.End,
                    contentDescription = "Harga pokok per satuan",
                )
                // Opening a calculator hides the form but loses no input, because every field
                // value is held by the caller and comes back when the form returns.
                CustomOutlinedButton(
                    text = "Hrg",
                    onClick = { showCalcHarga = true },
                    modifier = Modifier.padding(top = 8.dp),
                    contentDescription = "Kalkulator harga",
                )
                CustomOutlinedButton(
                    text = "PPN",
                    onClick = { showCalcPPN = true },
                    modifier = Modifier.padding(top = 8.dp),
                    contentDescription = "Kalkulator PPN",
                )
            }
            // Enter and Next move focus from here to the Lokasi dropdown, which is the last field
            // in the chain.
            CustomInput(
                value = discountValue,
                onValueChange = onDiscountChange,
                label = "Potongan",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(discEditFocus)
                    .onPreviewKeyEvent(remember {
                        { ev ->
                            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter) {
                                lokasiEditFocus.requestFocus()
                                true
                            } else false
                        }
                    }),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { lokasiEditFocus.requestFocus() }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                contentDescription = "Potongan harga per item",
            )

            // Lokasi dropdown
            CustomExposedDropdown(
                selectedValue = lokasiValue,
                onValueChanged = onLokasiChange,
                label = "Lokasi",
                items = availableLokasis,
                focusRequester = lokasiEditFocus,
                onDone = { onSave() },
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Lokasi penyimpanan",
            )

            // The action row is right-aligned, with Batal placed before Simpan.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CustomOutlinedButton(
                    text = "Batal",
                    onClick = onClose,
                    modifier = Modifier.padding(end = 8.dp),
                    contentDescription = "Batalkan edit",
                )
                // Saving here runs the same onSave callback as finishing the Lokasi dropdown.
                // Nothing is validated at this level, so any check on quantity, price or discount
                // must happen in onSave.
                CustomButton(
                    text = "Simpan",
                    onClick = onSave,
                    modifier = Modifier,
                    contentDescription = "Simpan perubahan",
                )
            }
        }
    }
}
