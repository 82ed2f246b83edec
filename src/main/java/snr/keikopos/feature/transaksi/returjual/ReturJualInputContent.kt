/*
 * Builds the item-entry form of the return sale from ReturJualState and sends every edit and key
 * event to the view model, which owns all the values. The first row, with the location, the
 * barcode and on wide screens the item name, is always shown. Unit, quantity, price and the add
 * button appear only once state.selectedBarang is set. The focus requesters from the caller are
 * attached to the barcode, unit, quantity and price fields, so the caller can move focus between
 * them. Next on the barcode and quantity fields and Done on the price field all call cekBarcode,
 * while both add buttons call addItem.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatNumber

// Input fields of the return sale: location, barcode, unit, quantity and price plus the add button.
// Wide screens show them in two rows, narrow screens split the barcode, unit/qty and price rows.
@Composable
internal fun ReturJualInputContent(
        isWideScreen: Boolean,
        state: ReturJualState,
        viewModel: ReturJualViewModel,
        barcodeFocus: FocusRequester,
        onShowScanner: () -> Unit,
        satuanFocus: FocusRequester,
        qtyFocus: FocusRequester,
        hargaFocus: FocusRequester
) {
    // The padding applies on all sides, and the rows stack from the top-left.
    Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        // On wide screens the location, barcode and item name share one row.
        if (isWideScreen) {
            // Weights split the row: with the location shown (0.2 + 0.6 + 1.4 = 2.2) the barcode
            // gets about 27%. Without the location dropdown it gets 30% and the name 70%.
            Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // --- LOKASI ---
                if (state.listLokasi.size > 1) {
                    // The dropdown appears only with more than one location. With one location or
                    // none, selectedLokasi keeps whatever the view model holds. A choice passes
                    // the location's kode to updateSelectedLokasi.
                    CustomExposedDropdown(
                            label = "Lok",
                            selectedValue = state.selectedLokasi,
                            options = state.listLokasi.map { it.kode },
                            onSelected = viewModel::updateSelectedLokasi,
                            modifier = Modifier.weight(0.2f),
                            fontSize = 14,
                            placeholder = "Pilih lokasi"
                    )
                }

                // Every edit goes to onScanBarcode. Hardware keys pass through onBarcodeKeyEvent
                // before the field sees them, and the camera icon calls onShowScanner.
                CustomInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::onScanBarcode,
                        label = "Barcode / Nama Barang (F5)",
                        placeholder = "Scan atau ketik barcode/nama barang",
                        modifier =
                                Modifier.weight(0.6f)
                                        .focusRequester(barcodeFocus)
                                        .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                        keyboardOptions =
                                KeyboardOptions(imeAction = androidx.compose.ui.text.input.ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.cekBarcode() }),
                        trailingIcon = { IconButton(onClick = { onShowScanner() }) { Icon(Icons.Default.CameraAlt, contentDescription = "Scan Barcode (F5)") } }
                )

                // Read-only mirror of the selected item. It stays empty until an item is chosen,
                // and the no-op onValueChange keeps it from being edited.
                CustomInput(
                        value = state.selectedBarang?.nama ?: "",
                        onValueChange = {},
                        label = "Nama Barang",
                        modifier = Modifier.weight(1.4f),
                        isReadOnly = true,
                        placeholder = "Nama barang terpilih"
                )
            }
        } else {
            // The narrow first row has no name field. The location takes 0.35 against the
            // barcode's 1.0, so the dropdown gets about 26% of the width.
            Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // --- LOKASI ---
                if (state.listLokasi.size > 1) {
                    // This is the same dropdown as on wide screens, with a larger share of its
                    // shorter row.
                    CustomExposedDropdown(
                            label = "Lok",
                            selectedValue = state.selectedLokasi,
                            options = state.listLokasi.map { it.kode },
                            onSelected = viewModel::updateSelectedLokasi,
                            modifier = Modifier.weight(0.35f),
                            fontSize = 14,
                            placeholder = "Pilih lokasi"
                    )
                }

                // Only one branch is composed at a time, so barcodeFocus is attached to exactly
                // one field.
                CustomInput(
                        modifier =
                                Modifier.weight(1.0f)
                                        .focusRequester(barcodeFocus)
                                        .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::onScanBarcode,
                        label = "Barcode / Nama Barang (F5)",
                        placeholder = "Scan atau ketik barcode/nama barang",
                        keyboardOptions =
                                KeyboardOptions(imeAction = androidx.compose.ui.text.input.ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.cekBarcode() }),
                        trailingIcon = { IconButton(onClick = { onShowScanner() }) { Icon(Icons.Default.CameraAlt, contentDescription = "Scan Barcode (F5)") } }
                )
            }
        }

        // Unit, quantity, price and the add button only exist once an item is selected, so their
        // focus requesters are not attached before then.
        if (state.selectedBarang != null) {
            // Wide screens already show the name in the first row, so the text appears only on
            // narrow ones.
            if (!isWideScreen) {
                // Narrow screens have no name field in the first row, so the selected name is
                // shown as text here.
                Text(
                        text = state.selectedBarang?.nama ?: "",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            // The spacer separates the first row from the item detail rows below it.
            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // On wide screens the unit, quantity, price and add button share one row.
            if (isWideScreen) {
                // The unweighted add button is measured first at its own width. The remaining
                // width is split 4:3:5 among unit, quantity and price.
                Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // Units offered are the item's own unit first, then each multi-price unit.
                    // Blank or null units are dropped and duplicates keep their first position, so
                    // satuan "PCS" with multi-price units "PCS", "BOX" and null gives ["PCS",
                    // "BOX"]. With no multi-price rows, only the item's own unit is offered.
                    val listSatuan = (listOf(state.selectedBarang?.satuan ?: "") + state.listMultiPrice.map { it.satuan ?: "" }).filter { it.isNotBlank() }.distinct()
                    // A null satuan2 shows as empty. A choice goes to updateSatuan2, and onDone
                    // sets the view model's focus target to Qty.
                    CustomExposedDropdown(
                            label = "Satuan",
                            selectedValue = state.satuan2 ?: "",
                            options = listSatuan,
                            onSelected = viewModel::updateSatuan2,
                            modifier = Modifier.weight(0.4f),
                            focusRequester = satuanFocus,
                            onDone = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            placeholder = "Pilih satuan barang"
                    )

                    // --- QTY (right aligned) ---
                    CustomInput(
                            value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                            onValueChange = { viewModel.updateInputQty(it) },
                            label = "Qty",
                            placeholder = "Jumlah barang retur",
                            modifier = Modifier.weight(0.3f).focusRequester(qtyFocus).onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                            keyboardOptions =
                                    KeyboardOptions(
                                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                                            imeAction = androidx.compose.ui.text.input.ImeAction.Next
                                    ),
                            keyboardActions = KeyboardActions(onNext = { viewModel.cekBarcode() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                    )

                    // A price of 0.0 shows as an empty field, so the placeholder appears; other
                    // values go through formatNumber. Done calls cekBarcode, just like Next on the
                    // quantity field.
                    CustomInput(
                            value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                            onValueChange = { viewModel.updateInputHarga(it) },
                            label = "Harga Retur",
                            placeholder = "Harga retur per satuan",
                            modifier = Modifier.weight(0.5f).focusRequester(hargaFocus).onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                            keyboardOptions =
                                    KeyboardOptions(
                                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                                            imeAction = androidx.compose.ui.text.input.ImeAction.Done
                                    ),
                            keyboardActions = KeyboardActions(onDone = { viewModel.cekBarcode() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                    )

                    // TAMBAH keeps a fixed 56.dp height with 8.dp of top padding and takes no
                    // weight, so its width comes first in the row.
                    CustomButton(
                            "TAMBAH",
                            { viewModel.addItem() },
                            leadIcon = Icons.Default.AddCircle,
                            modifier = Modifier.height(56.dp).padding(top = 8.dp),
                            tooltip = "Tambah item ke keranjang",
                            fullWidth = false
                    )
                }
            } else {
                // On narrow screens the unit and quantity share a row in a 1.0 to 0.7 ratio,
                // giving the unit about 59%.
                Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same unit list as the wide layout: the item's unit first, blanks dropped,
                    // duplicates removed in order.
                    val listSatuan = (listOf(state.selectedBarang?.satuan ?: "") + state.listMultiPrice.map { it.satuan ?: "" }).filter { it.isNotBlank() }.distinct()
                    // The unit dropdown uses the same callbacks as on wide screens, with only the
                    // weight changed.
                    CustomExposedDropdown(
                            label = "Satuan",
                            selectedValue = state.satuan2 ?: "",
                            options = listSatuan,
                            onSelected = viewModel::updateSatuan2,
                            modifier = Modifier.weight(1.0f),
                            focusRequester = satuanFocus,
                            onDone = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            placeholder = "Pilih satuan barang"
                    )

                    // A quantity of 0.0 shows as empty. Keys pass through onQtyKeyEvent, and Next
                    // calls cekBarcode.
                    CustomInput(
                            value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                            onValueChange = { viewModel.updateInputQty(it) },
                            label = "Qty",
                            placeholder = "Jumlah barang retur",
                            modifier = Modifier.weight(0.7f).focusRequester(qtyFocus).onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                            keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number, imeAction = androidx.compose.ui.text.input.ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { viewModel.cekBarcode() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                    )
                }
                // On narrow screens the price moves to its own row with a compact add button,
                // leaving unit and quantity enough width.
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // The price and the icon button form the last row.
                Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // With weight 1.0, the price field takes all the width that the 48.dp button
                    // leaves. Its value, key handling and Done action match the wide layout.
                    CustomInput(
                            value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                            onValueChange = { viewModel.updateInputHarga(it) },
                            label = "Harga Retur",
                            placeholder = "Harga retur per satuan",
                            modifier = Modifier.weight(1.0f).focusRequester(hargaFocus).onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                            keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number, imeAction = androidx.compose.ui.text.input.ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { viewModel.cekBarcode() }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                    )
                    // This add button calls addItem like TAMBAH on wide screens. Only the
                    // presentation differs.
                    CustomIconButton(Icons.Default.AddCircle, onClick = { viewModel.addItem() }, contentDescription = "Tambah", containerColor = MaterialTheme.colorScheme.primary, size = 48.dp, tooltip = "Tambah item ke keranjang")
                }
            }
        }
    }
}
