/*
 * Draws the dialog shown when a purchase changes an item's cost. The user can set a new selling
 * price with a live margin, per-customer-type prices and multi-unit prices, or add to the cart
 * without changing them. The caller's mainHargaJual, multiPriceList and initialized objects are
 * shared by every field and by the Tab handlers; hargaCustomerInputs is local and seeded by
 * PembelianHargaCustomerEffect. Each commit runs addWithoutUpdate, pushes the priced multi rows,
 * sets the rounded main price, optionally stores customer prices, calls saveBarangThen and clears
 * initialized. The skip button runs only the first and last of these steps.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.round
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

/**
 * Content of the Update Harga Jual dialog: the main selling price with its margin,
 * the per-customer-type prices, the multi-unit prices and the action buttons.
 */
@Composable
private fun UpdateHargaJualContent(
    state: PembelianState,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>,
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>
) {
    // Sections stack in one padded column; the customer and multi-price sections appear only when
    // their data is non-empty.
    Column(modifier = Modifier.padding(20.dp).wrapContentHeight()) {
        Text(
            "Update Harga Jual?", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        Text(
            "Harga beli berubah. Apakah Anda ingin memperbarui Harga Jual untuk ${state.selectedBarang.nama}?",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // The displayed text is reparsed on every recomposition, so the margin follows each
        // keystroke. This value is only for display and is parsed again at commit.
        val hargaUtamaVal = mainHargaJual.value.toDoubleLocale()
        // Unit cost is the purchase cost divided by the conversion factor, e.g. inputHPP 12000
        // with konversi 12 gives 1000. A konversi of 0 yields 0 instead of dividing by zero.
        val hppVal = if (state.konversi != 0.0) state.inputHPP / state.konversi else 0.0
        // Margin is a fraction of unit cost, e.g. price 1250 on cost 1000 gives 0.25. It stays 0
        // when cost is 0, so a free item never divides by zero.
        val marginVal = if (hppVal != 0.0) (hargaUtamaVal - hppVal) / hppVal else 0.0

        // The main price field takes the remaining width beside a fixed 120 dp margin column.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The handler holds the state objects, not their values, so Tab always reads the
            // current main price and list contents even though it is only rebuilt when the
            // requesters or view model change.
            val onPreviewKeyMain = remember(multiFocusRequesters, viewModel) {
                // Rebuilt only when the requester list or the view model instance changes; the
                // state holders it captures are read at key time.
                PembelianPreviewKeyHandler(
                    multiFocusRequesters = multiFocusRequesters,
                    viewModel = viewModel,
                    multiPriceList = multiPriceList,
                    initialized = initialized,
                    mainHargaJual = mainHargaJual
                )
            }
            // Done (no multi rows) commits in a fixed order: add to cart, push multi prices, set
            // the main price rounded to cents (1234.567 becomes 1234.57), then save. Unlike the
            // buttons, this path does not pass the customer-type inputs to the view model.
            CustomInput(
                value = mainHargaJual.value,
                onValueChange = { mainHargaJual.value = it },
                label = "Harga Jual (${state.selectedBarang.satuan})",
                modifier = Modifier.weight(1f).focusRequester(hargaJualFocus).onPreviewKeyEvent(onPreviewKeyMain),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = if (multiFocusRequesters.isNotEmpty()) ImeAction.Next else ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        viewModel.addWithoutUpdate()
                        multiPriceList.forEach { if ((it.harga ?: 0.0) > 0 && it.satuan != null) viewModel.addOrUpdateBarangMultiPrice(it) }
                        val finalVal = round(mainHargaJual.value.toDoubleLocale() * 100) / 100
                        viewModel.updateSelectedBarangHargaJual(finalVal)
                        viewModel.saveBarangThen()
                        initialized.value = false
                    },
                    onNext = {
                        if (multiFocusRequesters.isNotEmpty()) {
                            // Only the Harga Satuan fields carry focus requesters, so focus skips
                            // the first row's Harga/Pcs field.
                            multiFocusRequesters[0].requestFocus()
                        }
                    }
                ),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                placeholder = "Harga jual per satuan barang"
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The fixed width keeps the margin label aligned while the price field grows.
            Column(modifier = Modifier.width(120.dp), horizontalAlignment = Alignment.End) {
                Text("Margin", style = MaterialTheme.typography.labelSmall)
                // Shows percent with two decimals: 0.12345 * 10000 rounds to 1235, then / 100
                // gives 12.35%. A "-" is shown when there is no unit cost, and a negative margin
                // is drawn in the error color.
                Text(
                    text = if (hppVal == 0.0) "-" else "${round(marginVal * 10000) / 100}%",
                    color = if (marginVal < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // Customer-type specific prices
        val hargaCustomerInputs = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        // Reseeds the inputs whenever newHargaCustomerMap changes, replacing any text typed into
        // these fields.
        LaunchedEffect(state.newHargaCustomerMap) { PembelianHargaCustomerEffect(state, hargaCustomerInputs) }
        // With no customer types, this whole section is hidden, including SIMPAN HARGA. The effect
        // above still runs and seeds an empty map.
        if (state.newHargaCustomerMap.isNotEmpty()) {
            Text("Harga per Tipe Customer:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Column(modifier = Modifier.wrapContentHeight()) {
                // Rows follow the key order of newHargaCustomerMap, but the shown text comes from
                // the local inputs, not from the map's values.
                state.newHargaCustomerMap.keys.forEachIndexed { _, tipeName ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Type names sit in a fixed 120 dp column so the inputs line up across
                        // rows.
                        Text(tipeName, modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        // A type with no seeded entry shows an empty field.
                        val localValue = hargaCustomerInputs.value[tipeName] ?: ""
                        // Each edit copies the map and sets one key, so other types keep their
                        // text. Values stay strings until a commit passes the whole map to
                        // updateNewHargaCustomerMap.
                        CustomInput(
                            value = localValue,
                            onValueChange = { newVal ->
                                hargaCustomerInputs.value = hargaCustomerInputs.value.toMutableMap().also { m -> m[tipeName] = newVal }
                            },
                            label = tipeName,
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Harga jual untuk tipe customer $tipeName"
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Same commit as UPDATE & LANJUT; it is only shown when there are customer types.
                CustomButton(
                    text = "SIMPAN HARGA",
                    onClick = {
                        // Update all prices into model and trigger save
                        viewModel.addWithoutUpdate()
                        multiPriceList.forEach { if ((it.harga ?: 0.0) > 0 && it.satuan != null) viewModel.addOrUpdateBarangMultiPrice(it) }
                        val finalVal = round(mainHargaJual.value.toDoubleLocale() * 100) / 100
                        viewModel.updateSelectedBarangHargaJual(finalVal)
                        viewModel.updateNewHargaCustomerMap(hargaCustomerInputs.value)
                        viewModel.saveBarangThen()
                        initialized.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentDescription = "Simpan harga jual dan harga per tipe customer"
                )
            }
        }

        // Multi prices
        if (multiPriceList.isNotEmpty()) {
            // Shown only when the caller supplied multi-price rows; each row has a label column
            // and two inputs.
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            Text("Harga Jual Multi Satuan:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Column(modifier = Modifier.wrapContentHeight()) {
                // Edits replace the row at its index with a copy, so the SnapshotStateList change
                // triggers recomposition.
                multiPriceList.forEachIndexed { index, item ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The Harga/Pcs field that follows writes only harga. The commit filter
                        // reads harga, so a row counts once its harga is above 0.
                        Column(modifier = Modifier.weight(0.5f)) {
                            // A missing satuan shows as "-". Such rows are still listed but never
                            // pushed, because the commit requires a satuan.
                            Text(item.satuan ?: "-", fontWeight = FontWeight.Bold)
                            Text("Isi: ${formatNumber(item.qty)}", style = MaterialTheme.typography.labelSmall)
                        }
                        // Only an exact 0.0 shows as empty; a null price is formatted as 0.
                        CustomInput(
                            value = if(item.harga == 0.0) "" else formatDecimal(item.harga ?: 0.0, 2),
                            onValueChange = { newVal ->
                                multiPriceList[index] = item.copy(harga = newVal.toDoubleLocale())
                            },
                            label = "Harga/Pcs",
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Harga per pcs untuk satuan ini"
                        )
                        // One handler per row, rebuilt when the row index changes so Tab targets
                        // the right next row.
                        val onPreviewKeyMulti = remember(index, multiFocusRequesters, viewModel) {
                            // The Harga Satuan field below writes only hargaGab; harga is not
                            // recomputed from it in this dialog.
                            PembelianPreviewKeyHandler(
                                index = index,
                                multiFocusRequesters = multiFocusRequesters,
                                viewModel = viewModel,
                                multiPriceList = multiPriceList,
                                initialized = initialized,
                                mainHargaJual = mainHargaJual
                            )
                        }

                        // Each row's Harga Satuan field takes multiFocusRequesters[index], so
                        // multiFocusRequesters must hold at least one requester per multiPriceList
                        // row.
                        CustomInput(
                            value = if(item.hargaGab == 0.0) "" else formatDecimal(item.hargaGab ?: 0.0, 2),
                            onValueChange = { newVal ->
                                multiPriceList[index] = item.copy(hargaGab = newVal.toDoubleLocale())
                            },
                            label = "Harga Satuan",
                            modifier = Modifier.weight(1f).focusRequester(multiFocusRequesters[index]).onPreviewKeyEvent(onPreviewKeyMulti),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = if (index < multiFocusRequesters.size - 1) ImeAction.Next else ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    viewModel.addWithoutUpdate()
                                    multiPriceList.forEach { multiItem ->
                                        if ((multiItem.harga ?: 0.0) > 0 && multiItem.satuan != null) {
                                            // Only rows with harga above 0 and a satuan are sent;
                                            // hargaGab alone does not qualify a row. For example,
                                            // a row with harga 0 and hargaGab 30000 is skipped.
                                            viewModel.addOrUpdateBarangMultiPrice(multiItem)
                                        }
                                    }
                                    val finalVal = round(mainHargaJual.value.toDoubleLocale() * 100) / 100
                                    viewModel.updateSelectedBarangHargaJual(finalVal)
                                    viewModel.saveBarangThen()
                                    initialized.value = false
                                },
                                onNext = {
                                    if (index < multiFocusRequesters.size - 1) {
                                        // The last row has no Next; Done there commits instead.
                                        multiFocusRequesters[index + 1].requestFocus()
                                    }
                                }
                            ),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Harga gabungan berdasarkan jumlah isi"
                        )
                    }
                }
            }
        }

        // The action row is always shown, whichever sections are visible.
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        // The two buttons split the row evenly through weight(1f), with a 12 dp spacer between
        // them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Full commit: the only paths that save both the main price and the customer-type
            // prices are this button and SIMPAN HARGA.
            CustomButton(
                text = "UPDATE & LANJUT",
                onClick = {
                    viewModel.addWithoutUpdate()
                    multiPriceList.forEach { if ((it.harga ?: 0.0) > 0 && it.satuan != null) viewModel.addOrUpdateBarangMultiPrice(it) }
                    val finalVal = round(mainHargaJual.value.toDoubleLocale() * 100) / 100
                    viewModel.updateSelectedBarangHargaJual(finalVal)
                    // Save customer-specific prices
                    viewModel.updateNewHargaCustomerMap(hargaCustomerInputs.value)
                    viewModel.saveBarangThen()
                    initialized.value = false
                }, modifier = Modifier.weight(1f), contentDescription = "Simpan perubahan harga dan lanjut transaksi"
            )
            // Clearing initialized here matches every commit path, so the caller sees the same
            // reset whether or not prices were saved.
            Spacer(Modifier.width(12.dp))
            // Adds to the cart only; master prices are left unchanged.
            CustomButton(
                text = "TIDAK, LANGSUNG TAMBAH",
                onClick = { viewModel.addWithoutUpdate(); initialized.value = false },
                modifier = Modifier.weight(1f), containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentDescription = "Tambahkan ke cart tanpa update harga master"
            )
        }
    }
}

/**
 * Seeds each customer-type input with the first stored price for that type, as two decimals. A
 * type with no stored list, an empty list, or a price of 0 or less starts empty.
 */
private fun PembelianHargaCustomerEffect(
    state: PembelianState,
    hargaCustomerInputs: MutableState<Map<String, String>>
) {
    // Initialize inputs from utama + existing stored prices for selected barang
    val map = mutableMapOf<String, String>()
    // Only types present in newHargaCustomerMap get an entry; stored prices for any other type are
    // ignored.
    state.newHargaCustomerMap.keys.forEach { tipe ->
        val existing = state.hargaJualCustomerByBarang[tipe]
        // getOrNull(0) keeps an empty stored list from throwing.
        val utama = existing?.getOrNull(0)?.toDouble() ?: 0.0
        // Example: a stored first price of 15000 is formatted by formatDecimal with 2 decimals,
        // while a price of 0 or a missing entry gives an empty string.
        map[tipe] = if (utama > 0.0) formatDecimal(utama, 2) else ""
    }
    // One assignment swaps in the whole map, so all fields recompose together with their seeded
    // values.
    hargaCustomerInputs.value = map
}

/**
 * Tab handler for the main price field. With multi rows, Tab jumps to the first row's Harga
 * Satuan. Without them, Tab commits the same way as Done.
 */
private fun PembelianPreviewKeyHandler(
    multiFocusRequesters: List<FocusRequester>,
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>
): (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    // Only a KeyDown of Tab is handled, so the KeyUp of the same press passes through and is not
    // processed twice.
    return { keyEvent ->
        if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
            keyEvent.key == androidx.compose.ui.input.key.Key.Tab) {
            // An empty requester list means there are no multi rows, so Tab falls through to the
            // commit.
            if (multiFocusRequesters.isNotEmpty()) {
                // Targets the first Harga Satuan field, the same target as the keyboard's Next
                // action.
                multiFocusRequesters[0].requestFocus()
            } else {
                // Unlike UPDATE & LANJUT, this Tab commit never calls updateNewHargaCustomerMap.
                viewModel.addWithoutUpdate()
                // Rows with no price, a price of 0 or less, or no satuan are skipped, not removed
                // from the list.
                multiPriceList.forEach {
                    if ((it.harga ?: 0.0) > 0 && it.satuan != null) viewModel.addOrUpdateBarangMultiPrice(it)
                }
                val finalVal = round(mainHargaJual.value.toDoubleLocale() * 100) / 100
                // updateSelectedBarangHargaJual receives the rounded value, never the raw text.
                viewModel.updateSelectedBarangHargaJual(finalVal)
                viewModel.saveBarangThen()
                initialized.value = false
            }
            // Consuming Tab keeps the default focus traversal from also moving focus.
            true
        } else false
    }
}

/**
 * Tab handler for a multi-price row: it moves to the next row's Harga Satuan and commits on the
 * last row. Other keys and key-up events return false and reach the field unchanged.
 */
private fun PembelianPreviewKeyHandler(
    index: Int,
    multiFocusRequesters: List<FocusRequester>,
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>
): (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    return { keyEvent ->
        if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
            keyEvent.key == androidx.compose.ui.input.key.Key.Tab) {
            // With a single row, size - 1 is 0, so Tab on that row always commits.
            if (index < multiFocusRequesters.size - 1) {
                // Focus moves to the next row's Harga Satuan requester and nothing is committed.
                multiFocusRequesters[index + 1].requestFocus()
            } else {
                // This commit also leaves the customer-type prices untouched, like the main
                // field's Tab path.
                viewModel.addWithoutUpdate()
                // The filter reads each row's harga at key time, so edits made just before Tab are
                // included.
                multiPriceList.forEach { item ->
                    if ((item.harga ?: 0.0) > 0 && item.satuan != null) viewModel.addOrUpdateBarangMultiPrice(item)
                }
                // Example: text parsed as 12500.456 becomes 1250045.6, rounds to 1250046 and is
                // divided back to 12500.46.
                val finalVal = round(mainHargaJual.value.toDoubleLocale() * 100) / 100
                viewModel.updateSelectedBarangHargaJual(finalVal)
                viewModel.saveBarangThen()
                initialized.value = false
            }
            true
        } else false
    }
}
