/*
 * Compose screens for the purchase-return history and for picking a barang while building a
 * return. ReturBeliHistoryList is stateless: it gets its rows, filter values, expansion state and
 * total as parameters and reports each user action through callbacks without changing anything
 * itself. ReturBeliHistoryMobileSheet connects that list to ReturBeliState and ReturBeliViewModel
 * inside a full-height bottom sheet, so events go to the view model and the list redraws when the
 * view model publishes new state. FindBarangModal wraps the shared CariBarang search in a sheet
 * whose width depends on the screen size.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel

/**
 * Each callback defaults to a no-op, so a caller that leaves one out gets a control that does
 * nothing. onDelete and onUndelete stay nullable and go to ReturBeliHistoryItem unchanged, so that
 * item decides what a null means.
 */
@Composable
fun ReturBeliHistoryList(
    historyList: List<ReturBeliHeadModel>,
    modifier: Modifier = Modifier,
    onDelete: ((ReturBeliHeadModel) -> Unit)? = null,
    onUndelete: ((ReturBeliHeadModel) -> Unit)? = null,
    selectedDate: String = "",
    dateOptions: List<String> = emptyList(),
    onDateChange: (String) -> Unit = {},
    startDate: String = "",
    endDate: String = "",
    onStartDateChange: (String) -> Unit = {},
    onEndDateChange: (String) -> Unit = {},
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onFilterClick: () -> Unit = {},
    expandedNoTrx: String? = null,
    expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),
    onExpand: (String) -> Unit = {},
    totalSum: Double = 0.0
) {
    // Reading through the delegate recomposes the list when AppState's wide-screen flag changes.
    // The flag chooses between a one-row filter bar and a stacked mobile layout, and each row item
    // also receives it.
    val isWideScreen by AppState.isWideScreenState()

    CommonSurfaceCard(modifier = modifier) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            // --- SECTION 1: FILTERS ---
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The wide layout gives the period dropdown a fixed 180dp. The search field
                    // then takes whatever width remains.
                    CustomExposedDropdown(
                        label = "Periode", value = selectedDate, options = dateOptions,
                        onValueChange = onDateChange, modifier = Modifier.width(180.dp),
                        accessibilityDescription = "Pilih periode waktu"
                    )

                    // The two date inputs appear only when the selected period is exactly
                    // "Custom". The comparison is case-sensitive, so dateOptions must contain that
                    // exact string. Otherwise startDate and endDate are still passed in but not
                    // shown.
                    if (selectedDate == "Custom") {
                        CustomDateInput(
                            label = "Mulai", value = startDate, onDateChange = onStartDateChange,
                            modifier = Modifier.width(150.dp),
                            accessibilityDescription = "Tanggal mulai periode"
                        )
                        CustomDateInput(
                            label = "Selesai", value = endDate, onDateChange = onEndDateChange,
                            modifier = Modifier.width(150.dp),
                            accessibilityDescription = "Tanggal akhir periode"
                        )
                    }

                    // weight(1f) gives the search field the row width left after the fixed-width
                    // dropdown, the optional 150dp date inputs and the icon button.
                    CustomInput(
                        value = searchQuery, onValueChange = onSearchQueryChange,
                        label = "Cari No. Trx / Supplier...", modifier = Modifier.weight(1f),
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        accessibilityDescription = "Cari retur beli"
                    )

                    // This button does not fetch anything itself; it only calls onFilterClick.
                    // Changing the period or the dates just reports the new value, so a caller has
                    // to apply the filter when this fires.
                    CustomIconButton(
                        icon = Icons.Default.FilterList,
                        onClick = onFilterClick,
                        contentDescription = "FILTER",
                        accessibilityDescription = "Terapkan filter periode"
                    )
                }
            } else {
                // Mobile Layout
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CustomExposedDropdown(
                            label = "Periode", value = selectedDate, options = dateOptions,
                            onValueChange = onDateChange, modifier = Modifier.weight(1f),
                            accessibilityDescription = "Pilih periode waktu"
                        )
                        // On narrow screens a labelled button replaces the icon button and shares
                        // the first row with the dropdown, which takes the remaining width.
                        CustomButton(
                            text = "FLT", onClick = onFilterClick, icon = Icons.Default.FilterList,
                            accessibilityDescription = "Terapkan filter periode"
                        )
                    }
                    // The same "Custom" check as the wide layout. Here the dates get their own row
                    // and split its width evenly.
                    if (selectedDate == "Custom") {
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            CustomDateInput(
                                label = "Mulai", value = startDate, onDateChange = onStartDateChange,
                                modifier = Modifier.weight(1f),
                                accessibilityDescription = "Tanggal mulai periode"
                            )
                            CustomDateInput(
                                label = "Selesai", value = endDate, onDateChange = onEndDateChange,
                                modifier = Modifier.weight(1f),
                                accessibilityDescription = "Tanggal akhir periode"
                            )
                        }
                    }
                    // The mobile search field sits on its own line at full width and uses a
                    // shorter label than the wide layout.
                    CustomInput(
                        value = searchQuery, onValueChange = onSearchQueryChange,
                        label = "Cari...", modifier = Modifier.fillMaxWidth(),
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        accessibilityDescription = "Cari retur beli"
                    )
                }
            }

            // The LazyColumn below takes weight(1f), so it fills the space between the filters and
            // the total footer and scrolls inside it. The footer stays visible however many rows
            // there are.
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // --- SECTION 2: LIST ---
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
            ) {
                // Every row receives the same expandedNoTrx value and expandedDetails map, so each
                // ReturBeliHistoryItem works out for itself whether it is expanded and which
                // detail lines to show. An empty historyList draws no rows, but the footer still
                // appears.
                items(historyList) { header ->
                    ReturBeliHistoryItem(
                        head = header, expandedNoTrx = expandedNoTrx,
                        onExpand = onExpand, details = expandedDetails,
                        isWideScreen = isWideScreen, onUndelete = onUndelete, onDelete = onDelete
                    )
                }
            }

            // --- SECTION 3: TOTAL FOOTER ---
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingMd),
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
            ) {
                // Only one figure is shown, centred by SpaceEvenly.
                Row(modifier = Modifier.padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Total Retur", style = MaterialTheme.typography.labelSmall)
                        // totalSum is shown exactly as passed in. It is not added up from
                        // historyList here, so it stays right only if the caller computes it for
                        // the same filter.
                        Text(formatCurrency(totalSum), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * isVisible is always true, so the caller shows or hides the sheet by whether it composes this
 * function. Closing the sheet only calls onDismiss, so that caller has to stop composing it.
 */
@Composable
fun ReturBeliHistoryMobileSheet(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state opens the sheet straight to full height, which gives
    // the weighted list room.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Deleting and applying the filter run in this composition-bound scope. Those coroutines are
    // cancelled if the sheet leaves composition before they finish.
    val scope = rememberCoroutineScope()

    CommonManagedModalBottomSheet(
        isVisible = true,
        onClose = onDismiss,
        sheetState = sheetState
    ) {
        // A null historyResult shows as an empty list. Deleting and filtering are launched as
        // coroutines, while undeleting, expanding and the field changes call the view model
        // directly. The search box is bound to state.searchTerm and its changes go to
        // onHistorySearchChange.
        ReturBeliHistoryList(
            historyList = state.historyResult?.items ?: emptyList(),
            modifier = Modifier.fillMaxSize().padding(horizontal = CommonUiDimens.spacingMd),
            onDelete = { scope.launch { viewModel.deleteHistory(it) } },
            onUndelete = { viewModel.undeleteHistory(it) },
            selectedDate = state.historyDateFilter,
            dateOptions = state.historyDateOptions,
            onDateChange = viewModel::onHistoryDateChange,
            startDate = state.historyStartDate,
            endDate = state.historyEndDate,
            onStartDateChange = viewModel::onHistoryStartDateChange,
            onEndDateChange = viewModel::onHistoryEndDateChange,
            searchQuery = state.searchTerm,
            onSearchQueryChange = viewModel::onHistorySearchChange,
            onFilterClick = { scope.launch { fetchHistory(viewModel) } },
            expandedNoTrx = state.expandedNoTrx,
            expandedDetails = state.expandedDetails,
            onExpand = { viewModel.onHistoryExpand(it) },
            totalSum = state.totalSum
        )
    }
}

/**
 * In single-select mode, choosing an item forwards it and then closes the modal. onMultiSelect
 * goes to CariBarang unchanged, and nothing here closes the modal after a multi-select.
 */
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    // Returning before rememberModalBottomSheetState means no sheet state is kept while the modal
    // is hidden. Each time it opens, it starts from a fresh sheet state.
    if (!visible) return

    val isWideScreen by AppState.isWideScreenState()
    // Wide screens show the sheet at 60% of the width; other screens use the full width.
    val dialogWidth = if (isWideScreen) 0.6f else 1.0f
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // visible is always true at this point because of the early return, and CariBarang is likewise
    // given a hard-coded true.
    CommonResponsiveSheet(
        isVisible = visible,
        onClose = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = dialogWidth,
        content = {
            CariBarang(
                visible = true,
                currentLokasi = currentLokasi,
                onClose = onClose,
                onSelect = { barang ->
                    onSelect(barang)
                    onClose()
                },
                multiSelect = multiSelect,
                onMultiSelect = onMultiSelect
            )
        }
    )
}
