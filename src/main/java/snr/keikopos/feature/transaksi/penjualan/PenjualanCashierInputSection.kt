/*
 * Builds the item-entry card of the sales till: fields for item code, quantity, price and
 * discount, a unit field for some store types, an optional price-option dropdown and the
 * add-to-cart button. The card holds no state of its own. Every value is read from the
 * PenjualanState passed in, every edit goes straight to PenjualanViewModel, and each field except
 * the unit field reports gaining focus through updateFocusTarget. Pressing Enter walks a focus
 * chain. Code and quantity both go through onKodeDone to the price field, the discount field or
 * straight to the cart. Price goes to discount or the cart depending on autoDisc, and discount
 * always adds to the cart. A picked price option is turned back into its kode and harga by
 * onHargaOptionPicked, which only works while its label format matches the one the dropdown
 * builds.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

/**
 * Shared by the Enter action of both the Kode and Qty fields, so both follow the same focus chain.
 */
private fun onKodeDone(
    state: PenjualanState,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel
) {
    // Branch order matters. The price field takes priority over the discount field, and the item
    // goes straight to the cart only when no price input and no manual discount are needed.
    when {
        // Harga manual aktif, atau harga fleksibel dengan opsi harga tersedia → fokus ke harga
        state.manualPrice
            || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty()) ->
            hargaFocusRequester.requestFocus()

        // Reached only when price is neither manual nor flexible with options available.
        !state.autoDisc -> discFocusRequester.requestFocus()
        else            -> viewModel.addItemToCart()
    }
}

/**
 * Maps a dropdown label back to its (kode, harga) pair. For example, kode "A" with harga 10000 is
 * listed as "A — " followed by the formatted 10000.
 */
private fun onHargaOptionPicked(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    selected: String
) {
    // The label is rebuilt exactly as the dropdown options are built below, so both formats must
    // stay identical. If they differ, nothing matches and the pick is silently ignored. With
    // duplicate labels, the first entry wins.
    val (kode, harga) = state.availableHargaOptions.firstOrNull { (k, h) ->
        "$k — ${formatThousandSeparator(h)}" == selected
    } ?: return
    // Only the matched pair goes to the view model, never the label itself. The label the dropdown
    // then shows comes back from state.selectedHargaLabel.
    viewModel.onHargaOptionSelected(kode, harga)
}

/**
 * The caller creates the focus requesters and this section attaches them to the fields. The harga
 * and disc requesters are also what onKodeDone uses to move focus, so they must belong to the
 * fields they name. Each onDone lambda captures the state of the current composition, so the
 * autoDisc, manualPrice and flexiblePrice flags it checks are those of the last recomposition. The
 * unit field appears only when state.profile.storeType.naik is true. Unlike the other fields, it
 * does not call updateFocusTarget when it gains focus.
 */
@Composable
private fun TransactionInputSection(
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
    // Of the values this block receives, only p is used here, as the padding for each field.
    CustomCardPaper(tonalElevation = 3.dp, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth(), padding = 12.dp) { p, d, c, dp, db, cr ->

        // Kode Barang
        CashierTextField(
            value             = state.kode,
            onValueChange     = viewModel::onKodeChange,
            padding           = p,
            label             = "Kode Barang *",
            placeholder       = "Kode barang / barcode",
            isWideScreen      = isWideScreen,
            focusRequester    = kodeFocusRequester,
            onFocusChanged    = { fs ->
                if (fs.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
            },
            onDone            = { onKodeDone(state, hargaFocusRequester, discFocusRequester, viewModel) },
            trailingIcon      = {
                Row {
                    // The scanner is opened by the caller through onShowScanner. This section
                    // holds no scanner state.
                    CustomIconButton(
                        icon           = Icons.Default.QrCode,
                        onClick        = onShowScanner,
                        contentDescription = "Scan barcode",
                        description    = "Scan barcode barang"
                    )
                    // Opens the item search through the view model, not through local state.
                    CustomIconButton(
                        icon           = Icons.Default.Search,
                        onClick        = viewModel::openBarangSearch,
                        contentDescription = "Cari",
                        description    = "Cari barang"
                    )
                }
            }
        )

        // Qty
        CashierTextField(
            value          = state.qty,
            onValueChange  = viewModel::onQtyChange,
            padding        = p,
            label          = "Qty",
            placeholder    = "1",
            isWideScreen   = isWideScreen,
            focusRequester = qtyFocusRequester,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            onFocusChanged = { fs ->
                if (fs.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Qty)
            },
            onDone         = { onKodeDone(state, hargaFocusRequester, discFocusRequester, viewModel) }
        )

        // Harga
        CashierTextField(
            value          = state.harga,
            onValueChange  = viewModel::onHargaChange,
            padding        = p,
            label          = "Harga",
            placeholder    = "Harga satuan",
            isWideScreen   = isWideScreen,
            focusRequester = hargaFocusRequester,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            onFocusChanged = { fs ->
                if (fs.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Harga)
            },
            onDone         = {
                if (!state.autoDisc) discFocusRequester.requestFocus()
                else viewModel.addItemToCart()
            }
        )

        // Dropdown harga opsional — hanya muncul saat flexiblePrice aktif & ada opsi harga
        if (state.flexiblePrice && state.availableHargaOptions.isNotEmpty()) {
            // Shown under the same condition that makes onKodeDone move focus to the price field.
            Row {
                // The view model owns both the shown value (selectedHargaLabel) and the open or
                // closed state (expandedHargaOption), so this dropdown keeps no local state. Each
                // option is built in the same "kode — formatted harga" form that
                // onHargaOptionPicked matches against.
                CustomDropdownField(
                    label       = "Opsi Harga",
                    value       = state.selectedHargaLabel,
                    onValueChange = { selected -> onHargaOptionPicked(state, viewModel, selected) },
                    options     = state.availableHargaOptions.map { (kode, harga) ->
                        "$kode — ${formatThousandSeparator(harga)}"
                    },
                    expanded    = state.expandedHargaOption,
                    onExpandedChange = viewModel::onExpandedHargaOptionChange,
                    modifier    = Modifier.fillMaxWidth()
                )

            }
        }

        // Diskon
        CashierTextField(
            value          = state.disc,
            onValueChange  = viewModel::onDiscChange,
            padding        = p,
            label          = "Diskon (Rp)",
            placeholder    = "0",
            isWideScreen   = isWideScreen,
            focusRequester = discFocusRequester,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            onFocusChanged = { fs ->
                if (fs.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Disc)
            },
            onDone         = { viewModel.addItemToCart() }
        )

        // Satuan
        if (state.profile.storeType.naik) {
            // Edits to satuan only call onSatuanChange; addFromKodeInput runs on Enter, so the
            // add step sees the new satuan.
            CashierTextField(
                value          = state.satuan,
                onValueChange  = {
                    viewModel.onSatuanChange(it)
                },
                padding        = p,
                label          = "Satuan",
                placeholder    = "Pcs / Kg / Dus / Karung",
                isWideScreen   = isWideScreen,
                focusRequester = satuanFocusRequester,
                onDone         = { viewModel.addFromKodeInput() }
            )
        }

        // Tombol Tambah Item
        ActionButton(
            modifier          = Modifier.fillMaxWidth().padding(vertical = p),
            text              = "+ Tambah Item ke Keranjang",
            onClick           = viewModel::addItemToCart,
            shortcutModifier  = InputEvent.CTRL_DOWN_MASK,
            shortcutKey       = KeyEvent.VK_T,
            shortcutHint      = "(Ctrl+T)"
        )

    }
}
