/*
 * Provides two bottom-sheet modals for the sales transaction screen: one for searching and picking
 * goods, and one for editing a sold line's quantity, unit, location, price and discount. The
 * caller owns every value as a string and receives edits through callbacks. The edit modal also
 * keeps local TextFieldValue copies of qty and price so it can select all of their text on focus.
 * A chain of focus requesters moves the cursor from field to field until the keyboard's Done
 * action calls onSave.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel

/**
 * Shows the goods search inside a responsive sheet and delegates searching to CariBarang, passing
 * showHpp, currentLokasi and the multi-select options through unchanged.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String? = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    showHpp: Boolean = false,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    if (!visible) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on both callbacks so the wrapper stays the same across recompositions. Each single
    // pick reports the item and then closes the sheet, while multi-select results go to
    // onMultiSelect without passing through this wrapper.
    val onItem = remember(onSelect, onClose) {
        { item: v_BarangModel -> onSelect(item); onClose() }
    }
    CommonResponsiveSheet(
        visible = visible,
        onDismissRequest = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen(),
        dialogWidth = dialogWidth
    ) {
        CariBarang(
            showHpp,
            currentLokasi,
            onItemSelected = onItem,
            onClose = onClose,
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}

/**
 * Edits one sale line; it renders nothing while hidden, and saving is reported through onSave
 * without this composable calling onClose afterwards.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun EditItemModal(
    visible: Boolean,
    item: JualDetailModel?,
    qtyValue: String,
    hargaValue: String,
    discountValue: String,
    satuanValue: String,
    lokasiValue: String? = "",
    varianLabel: String? = "",
    autoDisc: Boolean = true,
    availableSatuans: List<String>? = emptyList(),
    availableLokasis: List<String>? = emptyList(),
    onQtyChange: (String) -> Unit,
    onHargaChange: (String) -> Unit,
    onDiscountChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: ((String) -> Unit)? = {},
    onVarianClick: (() -> Unit)? = {},
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    // Returning early drops all remembered state while the modal is hidden, so reopening it
    // rebuilds the local field values from the current props.
    if (!visible) return

    // Focus order: qty goes to satuan when there is more than one unit, otherwise to harga, and
    // satuan's Done also goes to harga. With autoDisc, harga's Done saves; without it, Next goes
    // to the discount field, whose Done saves. discFocus is attached only while the discount field
    // exists, which is exactly when harga uses Next.
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val discFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    // Falls back to the item's two unit fields when no list is given, then drops blanks, trims and
    // removes duplicates. Example: an empty list with satuan "PCS " and satuan2 "PCS" gives
    // ["PCS"], so there is a single unit and qty's Next skips the dropdown.
    val units = remember(availableSatuans, item) {
        (availableSatuans ?: emptyList())
            .ifEmpty { listOfNotNull(item?.satuan, item?.satuan2) }
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .distinct()
    }

    // TextFieldValue state supaya text selection bisa dikontrol per kursor.
    var qtyTFV by remember { mutableStateOf(TextFieldValue(qtyValue)) }
    // These states are remembered without a key, so they only take the props' first values; later
    // prop changes reach them through the effects below.
    var hargaTFV by remember { mutableStateOf(TextFieldValue(hargaValue)) }
    // The text is replaced only when the prop differs, and copy keeps the current selection. An
    // echo of the user's own typing therefore leaves the field and cursor untouched.
    LaunchedEffect(qtyValue) { if (qtyValue != qtyTFV.text) qtyTFV = qtyTFV.copy(text = qtyValue) }
    LaunchedEffect(hargaValue) { if (hargaValue != hargaTFV.text) hargaTFV = hargaTFV.copy(text = hargaValue) }

    // Auto-fokus qty saat modal tampil.
    LaunchedEffect(visible) {
        // Because of the early return, visible is always true here, so this runs once each time
        // the modal enters composition.
        if (visible) qtyFocus.requestFocus()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CommonResponsiveSheet(
        visible = visible,
        onDismissRequest = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen(),
        dialogWidth = smallDialogWidth
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Edit Item", style = MaterialTheme.typography.titleLarge)
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
            Text(item?.namaBarang ?: "", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Text(item?.kodeBarang ?: "", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A null or blank label hides the whole variant row.
            if (!varianLabel.orEmpty().isNullOrBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Varian: $varianLabel",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.tertiary,
                        fontSize = 13.sp
                    )
                    // A null onVarianClick makes the button do nothing.
                    TextButton(onClick = { onVarianClick?.invoke() }) {
                        Text("Ubah")
                    }
                }
            }
            // When qty gains focus its whole text is selected, so the first keystroke replaces the
            // value. Every edit stores the full TextFieldValue locally before reporting only the
            // text upward.
            Spacer(Modifier.height(16.dp))
            // Qty
            OutlinedTextField(
                value = qtyTFV,
                onValueChange = { qtyTFV = it; onQtyChange(it.text) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(qtyFocus)
                    .onFocusChanged { if (it.isFocused) qtyTFV = qtyTFV.copy(selection = TextRange(0, qtyTFV.text.length)) },
                textStyle = TextStyle(textAlign = TextAlign.End),
                label = { Text("Qty") },
                visualTransformation = ThousandSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = { if (units.size > 1) satuanFocus.requestFocus() else hargaFocus.requestFocus() }
                ),
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // The unit dropdown is always shown, even with one unit, but qty only routes focus
            // into it when there are several.
            CustomExposedDropdown(
                satuanValue,
                "Satuan",
                units,
                onSatuanChange,
                Modifier.fillMaxWidth(),
                focusRequester = satuanFocus,
                onDone = { hargaFocus.requestFocus() }
            )
            // The location dropdown appears only for two or more locations; with none or one, the
            // caller's lokasiValue stays as it is. The price field below selects all its text on
            // focus just like qty.
            Spacer(Modifier.height(8.dp))
            //Lokasi
            if ((availableLokasis ?: emptyList()).size > 1) {
                CustomExposedDropdown(
                    lokasiValue,
                    "Lokasi",
                    availableLokasis ?: emptyList(),
                    onLokasiChange,
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
            }
            //harga
            OutlinedTextField(
                value = hargaTFV,
                onValueChange = { hargaTFV = it; onHargaChange(it.text) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(hargaFocus)
                    .onFocusChanged { if (it.isFocused) hargaTFV = hargaTFV.copy(selection = TextRange(0, hargaTFV.text.length)) },
                textStyle = TextStyle(textAlign = TextAlign.End),
                label = { Text("Harga Satuan") },
                visualTransformation = ThousandSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = if (autoDisc) ImeAction.Done else ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onDone = { if (autoDisc) onSave() },
                    onNext = { discFocus.requestFocus() }
                ),
                singleLine = true
            )
            // Discount — hanya tampil jika autoDisc tidak aktif
            if (!autoDisc) {
                Spacer(Modifier.height(8.dp))
                // Unlike qty and price, the discount field is bound to the plain string, so
                // focusing it does not select its text.
                OutlinedTextField(
                    value = discountValue,
                    onValueChange = onDiscountChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(discFocus),
                    textStyle = TextStyle(textAlign = TextAlign.End),
                    label = { Text("Diskon %") },
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSave() }),
                    singleLine = true
                )
            }
            Spacer(Modifier.height(24.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Simpan only calls onSave; closing the sheet is left to the caller or to Batal.
                CustomButton("Simpan", onSave, modifier = Modifier.weight(1f), contentDescription = "Simpan perubahan item")
                CustomButton("Batal", onClose, modifier = Modifier.weight(1f), containerColor = MaterialTheme.colorScheme.error, contentDescription = "Batalkan edit item")
            }
        }
    }
}
