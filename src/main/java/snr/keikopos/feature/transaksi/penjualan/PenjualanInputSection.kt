/*
 * Builds the item-entry area of the sales screen. It has location, code/barcode, unit, quantity,
 * price and discount fields plus an add button. Every field reads from PenjualanState and sends
 * each edit and key action to PenjualanViewModel. The wide branch places all fields in one
 * weighted Row. The narrow branch stacks them in a four-row Column and repeats the same callbacks
 * and focus rules. Pressing Done moves focus kode → qty → harga → potongan, where harga is skipped
 * unless flexiblePrice or manualPrice is set, potongan is skipped when autoDisc is set, and the
 * last step calls addItemToCart.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator

// Sales input fields (lokasi, kode, satuan, qty, harga, discount, add-to-cart),
// laid out in a single row on wide screens and in several rows on narrow screens.

@Composable
fun TransactionInputSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isWideScreen: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    onShowScanner: () -> Unit
) {
    // The two branches must be kept in step by hand, because every callback and focus rule below
    // is written once per branch and a change to one is not seen by the other.
    if (isWideScreen) {
        // Weights are shared among the visible fields only, while the icon button at the end keeps
        // its own size. With all six fields shown the weights add to 3.6, so kode gets 1.2/3.6,
        // one third of the leftover width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The location picker is drawn only when there are at least two locations to choose
            // from. With zero or one entry it is left out, and the other weights share its space.
            if (state.availableLokasi.size > 1) {
                // The chosen text goes straight to onLokasiChange, and the lambda is remembered
                // per viewModel because it reads no state.
                CustomExposedDropdown(
                    selectedOption = state.selectedLokasi,
                    label = "Lok",
                    options = state.availableLokasi,
                    onOptionSelected = remember(viewModel) { { viewModel.onLokasiChange(it) } },
                    modifier = Modifier.weight(0.3f),
                    fontSize = 14
                )
            }

            // When kodeInputRefresh changes, key throws away this CustomInput and composes a new
            // one, so any internal state the field remembers starts over.
            key(state.kodeInputRefresh) {
                // The F5 in the label is only text here, since no key handling for it appears in
                // this code.
                CustomInput(
                    value = state.kodeInput,
                    onValueChange = remember(viewModel) { { viewModel.onKodeInputChange(it) } },
                    label = "Scan Barcode / Cari (F5)",
                    modifier = Modifier.weight(1.2f).focusRequester(kodeFocusRequester),
                    fontSize = 16,
                    keyboardOptions =
                            KeyboardOptions(
                                    imeAction = ImeAction.Done
                            ),
                    keyboardActions =
                            KeyboardActions(
                                    onDone = remember(state, cashFocusRequester, viewModel) {
                                        {
                                            // An empty code with a non-empty cart means the
                                            // cashier is done scanning, so Done jumps to the
                                            // caller's cash field instead of adding anything. An
                                            // empty code with an empty cart still falls through to
                                            // addFromKodeInput.
                                            if (state.kodeInput.isEmpty() &&
                                                            state.cartItems.isNotEmpty()
                                            ) {
                                                // Langsung ke Cash jika field kosong dan sudah ada
                                                // item di keranjang
                                                cashFocusRequester.requestFocus()
                                            } else {
                                                // Proses Add from Kode (Scan/Cari)
                                                viewModel.addFromKodeInput()
                                                // autoQty comes from the state captured when this
                                                // lambda was remembered, not from any state that
                                                // addFromKodeInput produces. With autoQty true, a
                                                // scan is added at once without a stop at qty.
                                                if (state.autoQty) viewModel.addItemToCart()
                                            }
                                        }
                                    }
                            ),
                    trailingIcon = {
                        ScanAndSearchButtons({
                            // dismissTransientPopups runs before onShowScanner, so the view model
                            // is told to clear its popups before the scanner is opened.
                            viewModel.dismissTransientPopups()
                            // The scanner itself is owned by the caller; this section only
                            // forwards the request.
                            onShowScanner()
                        }, viewModel)
                    },
                    onFocusChanged = remember(viewModel) {
                        {
                            // Only gaining focus acts here; losing focus does nothing.
                            if (it.isFocused) {
                                // Returning to the code field always turns autoQty back on, so the
                                // next Done on kode adds the item directly unless something turns
                                // the flag off again.
                                viewModel.setAutoQty(true)
                            }
                        }
                    }
                )
            }

            // Units whose satuan is null are dropped from the list, so the options can be shorter
            // than availableSatuan.
            CustomExposedDropdown(
                selectedOption = state.selectedSatuan,
                label = "Satuan",
                options = state.availableSatuan.mapNotNull { it.satuan },
                onOptionSelected = remember(viewModel) { { viewModel.onSatuanChange(it) } },
                modifier = Modifier.weight(0.6f),
                focusRequester = satuanFocusRequester,
                onDoneAction = remember(state, cashFocusRequester, viewModel, qtyFocusRequester) {
                    {
                        // Satuan bukan field entri utama - langsung ke Cash/Tambah
                        if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                            // Sudah ada item → fokus ke Cash
                            cashFocusRequester.requestFocus()
                        } else {
                            // Masih ada entri di Kode → proses + ke Qty atau +Tambah
                            viewModel.addFromKodeInput()
                            // This follows the kode Done rule, with one difference: when autoQty
                            // is off, focus moves to qty so the amount can be typed before adding.
                            if (state.autoQty) {
                                viewModel.addItemToCart()
                            } else {
                                // Reached only after addFromKodeInput has run, so qty gets focus
                                // with the item already picked from the code text.
                                qtyFocusRequester.requestFocus()
                            }
                        }
                    }
                }
            )

            // ThousandSeparatorTransformation changes only what is shown; qtyInput keeps the raw
            // digits that onQtyInputChange receives.
            CustomInput(
                value = state.qtyInput,
                onValueChange = remember(viewModel) { { viewModel.onQtyInputChange(it) } },
                label = "Jumlah",
                modifier = Modifier.weight(0.4f).focusRequester(qtyFocusRequester),
                fontSize = 16,
                visualTransformation = ThousandSeparatorTransformation(),
                keyboardOptions =
                        KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                        ),
                keyboardActions =
                        KeyboardActions(
                                onDone = remember(
                                        state,
                                        hargaFocusRequester,
                                        discFocusRequester,
                                        viewModel
                                ) {
                                    {
                                        // Either price flag sends focus to harga. That includes
                                        // the case where flexiblePrice is set but there are no
                                        // price options, so harga is a read-only input.
                                        if (state.flexiblePrice || state.manualPrice)
                                                // The harga focus target is either the dropdown or
                                                // the input, depending on which one the branch below
                                                // drew.
                                                hargaFocusRequester.requestFocus()
                                        else if (!state.autoDisc)
                                                // Potongan is focused only when autoDisc is off,
                                                // which is exactly when the potongan field is
                                                // composed at the end of this Row.
                                                discFocusRequester.requestFocus()
                                        else viewModel.addItemToCart()
                                    }
                                }
                        ),
                textAlign = TextAlign.End,
                onFocusChanged = remember(viewModel) {
                    {
                        // The focus hooks on qty, harga and potongan follow one pattern: they
                        // report focus gains to the view model and ignore focus loss.
                        if (it.isFocused) {
                            // focusQtyInput is called every time qty gains focus, whether by tap
                            // or by a Done jump.
                            viewModel.focusQtyInput()
                        }
                    }
                },
                placeholder = " Input Kuantiti"
            )

            // Harga: pakai dropdown jika flexiblePrice aktif dan ada opsi harga,
            // tapi paksa pakai CustomInput jika manualPrice true
            if (state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()) {
                // Tampilkan label harga terpilih, atau harga input jika label kosong
                val displayHarga = state.selectedHargaLabel.ifBlank { 
                    (state.hargaInput.toDoubleOrNull() ?: 0.0).formatThousandSeparator()
                }
                // Each option is shown as first, then " — ", then second formatted with thousand
                // separators. The dropdown passes this whole string back to onHargaIdChange, not
                // just the first part.
                val hargaDropdownOptions = state.availableHargaOptions.map { "${it.first} — ${it.second.formatThousandSeparator()}" }
                
                // The dropdown appears only when flexiblePrice is set, manualPrice is not, and
                // there is at least one option. manualPrice always forces the text input instead.
                CustomExposedDropdown(
                    selectedOption = displayHarga,
                    label = "Harga",
                    options = hargaDropdownOptions,
                    onOptionSelected = remember(state, viewModel) { { label ->
                        viewModel.onHargaIdChange(label)
                    }},
                    modifier = Modifier.weight(0.6f).focusRequester(hargaFocusRequester),
                    fontSize = 16,
                    placeholder = "Harga Jual",
                    focusRequester = hargaFocusRequester,
                    onDoneAction = remember(state, discFocusRequester, viewModel) {
                        {
                            // From harga the chain either goes on to potongan or adds the item; it
                            // never returns to kode.
                            if (!state.autoDisc) discFocusRequester.requestFocus()
                            else viewModel.addItemToCart()
                        }
                    }
                )
            } else {
                // Besides the manualPrice case, this input is also shown when flexiblePrice is set
                // but availableHargaOptions is empty. It is then read-only, yet qty Done still
                // focuses it.
                CustomInput(
                    value = state.hargaInput,
                    onValueChange = remember(viewModel) { { viewModel.onHargaInputChange(it) } },
                    label = "Harga",
                    modifier = Modifier.weight(0.6f).focusRequester(hargaFocusRequester),
                    fontSize = 16,
                    readOnly = !state.manualPrice,
                    backgroundColor = if (!state.manualPrice) Color.LightGray.copy(alpha = 0.2f) else Color.Transparent,
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions =
                            KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                            ),
                    keyboardActions =
                            KeyboardActions(
                                    onDone = remember(state, discFocusRequester, viewModel) {
                                        {
                                            // Same ending rule as the harga dropdown: potongan is
                                            // used only when autoDisc is off, otherwise Done adds
                                            // the item.
                                            if (!state.autoDisc)
                                                    // discFocusRequester is attached only when the
                                                    // potongan field exists, and this call is made only
                                                    // under the same !autoDisc check.
                                                    discFocusRequester.requestFocus()
                                            else viewModel.addItemToCart()
                                        }
                                    }
                            ),
                    textAlign = TextAlign.End,
                    onFocusChanged = remember(viewModel) {
                        {
                            // This fires even while the field is read-only, because focus can
                            // still land on it from qty Done.
                            if (it.isFocused) {
                                // focusHargaInput is called each time the harga input gains focus,
                                // in both read-only and editable modes.
                                viewModel.focusHargaInput()
                            }
                        }
                    },
                    placeholder = "Harga Jual"
                )
            }

            // With autoDisc set, the discount field is not composed at all, so no path here
            // requests discFocusRequester while it is detached.
            if (!state.autoDisc) {
                // The last entry step: Done here always calls addItemToCart, with no branching.
                CustomInput(
                    value = state.itemDiscInput,
                    onValueChange = remember(viewModel) { { viewModel.onItemDiscInputChange(it) } },
                    label = "Potongan",
                    modifier = Modifier.weight(0.5f).focusRequester(discFocusRequester),
                    fontSize = 16,
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions =
                            KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                            ),
                    keyboardActions =
                            KeyboardActions(
                                    onDone = remember(viewModel) { { viewModel.addItemToCart() } }
                            ),
                    textAlign = TextAlign.End,
                    onFocusChanged = remember(viewModel) {
                        {
                            // Like the other fields, only a focus gain reports to the view model.
                            if (it.isFocused) {
                                // focusDiscInput is reported before any typing, as soon as the
                                // field is focused.
                                viewModel.focusDiscInput()
                            }
                        }
                    },
                    placeholder = "Potongan / Diskon Penjualan"
                )
            }

            // This button has no weight, so it keeps its 56.dp icon size and the weighted fields
            // shrink around it. The top padding of 8.dp lowers it in the row.
            CustomIconButton(
                icon = Icons.Outlined.AddCircle,
                onClick = remember(viewModel) { { viewModel.addItemToCart() } },
                modifier = Modifier.padding(top = 8.dp),
                contentDescription = "Tambah Ke Keranjang",
                iconSize = 56.dp,
                tooltip = "Tambah Item ke keranjang"
            )
        }
    } else {
        // On narrow screens the fields are grouped by row: lokasi + kode, satuan + qty, harga +
        // potongan, then a full-width add button.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Baris 1: Lokasi + Kode (dengan tombol scan di dalam)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // As in the wide layout, the location picker appears only with two or more
                // locations. Here it takes 0.35 against kode's 1.0 in the first row.
                if (state.availableLokasi.size > 1) {
                    // The callback matches the wide branch, so both layouts change location the
                    // same way.
                    CustomExposedDropdown(
                        selectedOption = state.selectedLokasi,
                        label = "Lok",
                        options = state.availableLokasi,
                        onOptionSelected = remember(viewModel) { { viewModel.onLokasiChange(it) } },
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14
                    )
                }
                // Same key on kodeInputRefresh as the wide branch, so a refresh rebuilds the code
                // field in either layout.
                key(state.kodeInputRefresh) {
                    // The trailing scan button and the autoQty-on-focus rule are copies of the
                    // wide branch.
                    CustomInput(
                        value = state.kodeInput,
                        onValueChange = remember(viewModel) { { viewModel.onKodeInputChange(it) } },
                        label = "Scan Barcode / Cari (F5)",
                        modifier = Modifier.weight(1.0f).focusRequester(kodeFocusRequester),
                        fontSize = 16,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = remember(state, cashFocusRequester, viewModel) {
                            {
                                // An empty code with a non-empty cart jumps to cash; every other
                                // case, including an empty code with an empty cart, calls
                                // addFromKodeInput.
                                if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                    // cashFocusRequester belongs to a field outside this section,
                                    // so the caller must have it attached for this jump to work.
                                    cashFocusRequester.requestFocus()
                                } else {
                                    // Runs whether or not the code text is empty; how empty input
                                    // is handled is left to the view model.
                                    viewModel.addFromKodeInput()
                                    // Reads autoQty from the captured state snapshot, as in the
                                    // wide branch.
                                    if (state.autoQty) viewModel.addItemToCart()
                                }
                            }
                        }),
                        trailingIcon = {
                            ScanAndSearchButtons({
                                // The order is kept the same as in the wide branch: the view model
                                // is told first, then the scanner is opened.
                                viewModel.dismissTransientPopups()
                                // Calls the caller's onShowScanner without any arguments.
                                onShowScanner()
                            }, viewModel)
                        },
                        onFocusChanged = remember(viewModel) { { if (it.isFocused) viewModel.setAutoQty(true) } }
                    )
                }
            }

            // Baris 2: Satuan + Qty
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights of 1.0 give satuan and qty half of the row each.
                CustomExposedDropdown(
                    selectedOption = state.selectedSatuan,
                    label = "Satuan",
                    options = state.availableSatuan.mapNotNull { it.satuan },
                    onOptionSelected = remember(viewModel) { { viewModel.onSatuanChange(it) } },
                    modifier = Modifier.weight(1.0f),
                    fontSize = 16,
                    focusRequester = satuanFocusRequester,
                    onDoneAction = remember(state, cashFocusRequester, viewModel, qtyFocusRequester) {
                        {
                            // The same cash shortcut as the code field applies when Done is
                            // pressed on the unit picker.
                            if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                // Moves focus straight to the caller's cash field.
                                cashFocusRequester.requestFocus()
                            } else {
                                // When autoQty is off, focus moves to qty after the code is
                                // processed, matching the wide branch.
                                viewModel.addFromKodeInput()
                                if (state.autoQty) viewModel.addItemToCart()
                                else qtyFocusRequester.requestFocus()
                            }
                        }
                    }
                )

                // Unlike the wide branch there is no placeholder here, but the values, callbacks
                // and focus rules are the same.
                CustomInput(
                    value = state.qtyInput,
                    onValueChange = remember(viewModel) { { viewModel.onQtyInputChange(it) } },
                    label = "Jumlah",
                    modifier = Modifier.weight(1.0f).focusRequester(qtyFocusRequester),
                    fontSize = 16,
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = remember(state, hargaFocusRequester, discFocusRequester, viewModel) {
                        {
                            // Same Done chain as the wide qty: harga if either price flag is set,
                            // else potongan if autoDisc is off, else add the item.
                            if (state.flexiblePrice || state.manualPrice) hargaFocusRequester.requestFocus()
                            else if (!state.autoDisc) discFocusRequester.requestFocus()
                            else viewModel.addItemToCart()
                        }
                    }),
                    textAlign = TextAlign.End,
                    onFocusChanged = remember(viewModel) { { if (it.isFocused) viewModel.focusQtyInput() } }
                )
            }

            // Baris 3: Harga + Potongan (jika ada)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()) {
                    // If no label is selected, the raw harga is shown instead. Text that does not
                    // parse as a number, such as an empty string, is shown as 0.0 formatted.
                    val displayHarga = state.selectedHargaLabel.ifBlank {
                        (state.hargaInput.toDoubleOrNull() ?: 0.0).formatThousandSeparator()
                    }
                    // Builds the same option strings as the wide branch, and onHargaIdChange
                    // receives these full strings.
                    val hargaDropdownOptions = state.availableHargaOptions.map { "${it.first} — ${it.second.formatThousandSeparator()}" }

                    // When autoDisc is set, this control is alone in the row and takes its full
                    // width.
                    CustomExposedDropdown(
                        selectedOption = displayHarga,
                        label = "Harga",
                        options = hargaDropdownOptions,
                        onOptionSelected = remember(state, viewModel) {
                            { label ->
                                viewModel.onHargaIdChange(label)
                            }
                        },
                        modifier = Modifier.weight(1.0f).focusRequester(hargaFocusRequester),
                        fontSize = 16,
                        focusRequester = hargaFocusRequester,
                        onDoneAction = remember(state, discFocusRequester, viewModel) {
                            {
                                // Done on the price goes to potongan only when that field exists;
                                // otherwise it adds the item.
                                if (!state.autoDisc) discFocusRequester.requestFocus()
                                else viewModel.addItemToCart()
                            }
                        }
                    )
                } else {
                    // Read-only unless manualPrice is set. The light gray tint at 0.2 alpha marks
                    // the locked state, and the background is transparent when the field is
                    // editable.
                    CustomInput(
                        value = state.hargaInput,
                        onValueChange = remember(viewModel) { { viewModel.onHargaInputChange(it) } },
                        label = "Harga",
                        modifier = Modifier.weight(1.0f).focusRequester(hargaFocusRequester),
                        fontSize = 16,
                        readOnly = !state.manualPrice,
                        backgroundColor = if (!state.manualPrice) Color.LightGray.copy(alpha = 0.2f) else Color.Transparent,
                        visualTransformation = ThousandSeparatorTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = remember(state, discFocusRequester, viewModel) {
                            {
                                // Same ending as the wide harga input, so keyboard flow matches
                                // across both layouts.
                                if (!state.autoDisc) discFocusRequester.requestFocus()
                                else viewModel.addItemToCart()
                            }
                        }),
                        textAlign = TextAlign.End,
                        onFocusChanged = remember(viewModel) { { if (it.isFocused) viewModel.focusHargaInput() } }
                    )
                }

                // When the field is present it shares the row equally with harga, one half each.
                if (!state.autoDisc) {
                    // Done here always adds the item, which ends the entry chain in the narrow
                    // layout.
                    CustomInput(
                        value = state.itemDiscInput,
                        onValueChange = remember(viewModel) { { viewModel.onItemDiscInputChange(it) } },
                        label = "Potongan",
                        modifier = Modifier.weight(1.0f).focusRequester(discFocusRequester),
                        fontSize = 16,
                        visualTransformation = ThousandSeparatorTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = remember(viewModel) {
                            { viewModel.addItemToCart() }
                        }),
                        textAlign = TextAlign.End,
                        onFocusChanged = remember(viewModel) { { if (it.isFocused) viewModel.focusDiscInput() } }
                    )
                }
            }

            // Baris 4: Tombol tambah (full-width)
            CustomButton(
                text = "TAMBAH ITEM",
                onClick = remember(viewModel) { { viewModel.addItemToCart() } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            )
        }
    }
}
