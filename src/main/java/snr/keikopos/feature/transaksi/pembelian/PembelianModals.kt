/*
 * Shows two Compose modal sheets for the purchase screen: one edits a single purchase line's
 * quantity, unit, location, HPP and discount, and the other wraps a supplier search. Neither sheet
 * keeps the edited values itself. The caller passes in the current text values, gets each change
 * back through a callback, and decides what saving means. Both sheets return early when not
 * visible and otherwise call CommonResponsiveSheet with show fixed to true, so they close only
 * when onClose leads the caller to clear its visible flag. Keyboard actions move focus Qty →
 * Satuan → Lokasi → HPP → Diskon, and Done on Diskon calls onSave.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.AppDropdownField
import snr.keikopos.global.AppState
import snr.keikopos.global.AppTextField
import snr.keikopos.global.isPositiveDecimal
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel

/**
 * The header shows the values stored on item (qty, satuan, hpp, subTotal), while the inputs show
 * the caller's edit strings, so the header does not change while the user types. Saving is left to
 * onSave, and the sheet does not close itself after saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditPembelianItemModal(
    visible: Boolean,
    item: BeliDetailModel?,
    qtyValue: String,
    hppValue: String,
    discountValue: String,
    satuanValue: String,
    lokasiValue: String,
    availableSatuans: List<String>,
    availableLokasis: List<String>,
    onQtyChange: (String) -> Unit,
    onHPPChange: (String) -> Unit,
    onDiscountChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    // Because this return comes before any remember call, the focus requesters and dropdown flags
    // leave composition whenever the modal is hidden. Each opening therefore starts with fresh
    // state and both dropdowns closed.
    if (!visible || item == null) return

    val isWideScreen by AppState.isWideScreenState()
    // skipPartiallyExpanded removes the half-expanded stop, so when this is shown as a bottom
    // sheet it opens straight to full height.
    val itemSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus Requesters
    val qtyEditFocus = remember { FocusRequester() }
    val satuanEditFocus = remember { FocusRequester() }
    val hppEditFocus = remember { FocusRequester() }
    val discEditFocus = remember { FocusRequester() }
    val lokasiEditFocus = remember { FocusRequester() }

    // Initial Focus
    LaunchedEffect(visible) {
        // Past the early return, visible is always true here, so the effect runs once each time
        // the modal appears.
        if (visible) {
            // The 300 ms wait lets the sheet and the Qty field be composed and laid out before
            // focus is requested on the Qty field.
            delay(300.milliseconds)
            qtyEditFocus.requestFocus()
        }
    }

    CommonResponsiveSheet(
        show = true,
        onDismiss = onClose,
        sheetState = itemSheetState,
        isWideScreen = isWideScreen,
        bodyWidthFraction = 0.6f
    ) {
        // These flags live inside the sheet content, so they are reset along with the sheet rather
        // than kept by the caller.
        val sakatanDropExpanded = remember { mutableStateOf(false) }
        val lokasiDropExpanded = remember { mutableStateOf(false) }

        // Customized Header
        Column(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
            // Header Row: Title + Date
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(Dimens.PaddingSmall),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.namaBarang ?: "",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Shows only the first ten characters of txdate, for example a timestamp of the
                // form yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd; a null txdate shows "-".
                Text(
                    text = item.txdate?.substring(0, 10) ?: "-",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Sub-Header Row: Qty, HPP & Total
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.PaddingSmall, vertical = Dimens.PaddingTiny),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // These are the item's saved quantity and unit, not qtyValue and satuanValue, so
                // the user can compare the old line with the edit.
                Text(
                    text = "Qty: ${item.qty} ${item.satuan}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "HPP: ${item.hpp.formatWithDecimal()}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "Total: ${item.subTotal.formatWithDecimal()}",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            HorizontalDivider()

            // Action Row
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(Dimens.PaddingSmall),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The edit button sends focus back to the Qty field and closes the Satuan dropdown
                // if it is open.
                AppDebouncedIconButton(
                    onClick = {
                        qtyEditFocus.requestFocus()
                        sakatanDropExpanded.value = false
                    },
                    icon = Icons.Default.Edit,
                    tint = MaterialTheme.colorScheme.primary,
                )

                Spacer(androidx.compose.ui.Modifier.width(2.dp))

                // Close only calls onClose. Values already sent through the change callbacks stay
                // with the caller unless the caller discards them.
                AppDebouncedIconButton(
                    onClick = { onClose() },
                    icon = Icons.Default.Close,
                    tint = MaterialTheme.colorScheme.error,
                )

                Spacer(androidx.compose.ui.Modifier.width(4.dp))

                // onExpandedChange ignores the value passed to it and flips the flag, so each call
                // opens or closes the list. Next moves focus to Lokasi, which keeps the Qty →
                // Satuan → Lokasi order.
                AppDropdownField(
                    options = availableSatuans,
                    selectedOption = satuanValue,
                    onOptionSelected = { onSatuanChange(it) },
                    placeholder = "Satuan",
                    expanded = sakatanDropExpanded.value,
                    onExpandedChange = { sakatanDropExpanded.value = !sakatanDropExpanded.value },
                    keyboardActions = KeyboardActions(
                        onNext = { lokasiEditFocus.requestFocus() }
                    ),
                    focusRequester = satuanEditFocus,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                )

                Spacer(androidx.compose.ui.Modifier.width(2.dp))

                // Works the same way as the Satuan dropdown but has its own expanded flag, and
                // Next moves focus on to HPP.
                AppDropdownField(
                    options = availableLokasis,
                    selectedOption = lokasiValue,
                    onOptionSelected = { onLokasiChange(it) },
                    placeholder = "Lokasi",
                    expanded = lokasiDropExpanded.value,
                    onExpandedChange = { lokasiDropExpanded.value = !lokasiDropExpanded.value },
                    keyboardActions = KeyboardActions(
                        onNext = { hppEditFocus.requestFocus() }
                    ),
                    focusRequester = lokasiEditFocus,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                )

                Spacer(androidx.compose.ui.Modifier.width(2.dp))

                // The field shows qtyValue from the caller, so input is only kept when it is
                // forwarded. An edit whose full text fails isPositiveDecimal is dropped, and the
                // field keeps its previous value.
                AppTextField(
                    value = qtyValue,
                    singleLine = true,
                    onValueChange = { newValue ->
                        if (newValue.isEmpty() || newValue.isPositiveDecimal()) {
                            onQtyChange(newValue)
                        }
                    },
                    label = "Qty",
                    isNumeric = true,
                    focusRequester = qtyEditFocus,
                    modifier = androidx.compose.ui.Modifier.weight(0.8f),
                    keyboardActions = KeyboardActions(
                        onNext = { satuanEditFocus.requestFocus() }
                    )
                )

                Spacer(androidx.compose.ui.Modifier.width(2.dp))

                // HPP uses the same empty-or-positive-decimal rule as Qty, and Next moves focus to
                // Diskon.
                AppTextField(
                    value = hppValue,
                    onValueChange = { newValue ->
                        if (newValue.isEmpty() || newValue.isPositiveDecimal()) {
                            onHPPChange(newValue)
                        }
                    },
                    label = "HPP",
                    isNumeric = true,
                    keyboardActions = KeyboardActions(
                        onNext = { discEditFocus.requestFocus() }
                    ),
                    focusRequester = hppEditFocus,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                )

                Spacer(androidx.compose.ui.Modifier.width(2.dp))

                // Discount is filtered the same way. It is the last field in the chain, so Done
                // calls onSave instead of moving focus.
                AppTextField(
                    value = discountValue,
                    onValueChange = { newValue ->
                        if (newValue.isEmpty() || newValue.isPositiveDecimal()) {
                            onDiscountChange(newValue)
                        }
                    },
                    label = "Diskon",
                    isNumeric = true,
                    keyboardActions = KeyboardActions(
                        onDone = { onSave() }
                    ),
                    focusRequester = discEditFocus,
                    modifier = androidx.compose.ui.Modifier.weight(0.8f)
                )
            }
        }
    }
}

/**
 * Wraps CariSupplier in the same responsive sheet. The search handles its own input, and this
 * function only passes on the selected supplier and the close request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindSupplierModal(
    visible: Boolean,
    onClose: () -> Unit,
    onSelect: (SupplierModel) -> Unit
) {
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    // The body takes 60% of the width on wide screens and the full width otherwise.
    val dialogWidth = if (isWideScreen) 0.6f else 1f
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        show = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        bodyWidthFraction = dialogWidth
    ) {
        // onSelect runs before onClose, so the caller gets the chosen supplier before it hides the
        // modal.
        CariSupplier(onClose = onClose, onItemSelected = { onSelect(it); onClose() })
    }
}
