/*
 * Shows the sale-return history as a filterable list of expandable cards with delete and restore
 * actions and a footer total, puts that list in a full-height bottom sheet wired to
 * ReturJualViewModel, and wraps CariBarang in a modal for picking items. ReturJualHistoryList
 * keeps no state of its own. Every value comes from its parameters and every user action goes back
 * through a callback. ReturJualHistoryMobileSheet reads those values from ReturJualState and sends
 * each event to the view model. Both composables switch layout on AppState.isWideScreenState.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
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
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonIconAction
import snr.keikopos.global.CommonItemDetailRow
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSummaryInfo
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTextAction
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatIsoToDMYWithTime
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * All inputs are hoisted and defaulted, so a bare call with only historyList still renders: period
 * dropdown empty, no date fields, zero footer, no-op callbacks. A card opens only when its noTrx
 * equals expandedNoTrx, so at most one card is open at a time, and with a null expandedNoTrx every
 * card is collapsed.
 */
@Composable
fun ReturJualHistoryList(
    historyList: List<ReturJualHeadModel>,
    modifier: Modifier = Modifier,
    onDelete: ((ReturJualHeadModel) -> Unit)? = null,
    onUndelete: ((ReturJualHeadModel) -> Unit)? = null,
    selectedDate: String = "",
    dateOptions: List<String> = emptyList(),
    onDateChange: (String) -> Unit = { },
    startDate: String = "",
    endDate: String = "",
    onStartDateChange: (String) -> Unit = {},
    onEndDateChange: (String) -> Unit = {},
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onFilterClick: () -> Unit = {},
    expandedNoTrx: String? = null,
    expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),
    onExpand: (String) -> Unit = {},
    totalSum: Double = 0.0
) {
    // Reading the shared wide-screen state here recomposes the whole list, including each card's
    // delete action, when the window width class changes.
    val isWideScreen by AppState.isWideScreenState
    
    // The caller's modifier sizes the whole panel. The sheet passes fillMaxSize, which gives the
    // list below a fixed height to share with the filters and footer.
    CommonSurfaceCard(modifier = modifier) {
        // Children stack top to bottom as filters, spacer, list, then footer. The list's
        // weight(1f) takes the height left over, which keeps the footer pinned under it instead of
        // scrolling away.
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingSm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Wide screens put every filter in one row. Narrow screens stack the period row, the
            // optional date row and the search field.
            if (isWideScreen) {
                // Order in the row is dropdown, optional date fields, search box, then filter
                // icon. Only the search box flexes.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                ) {
                    // The fixed 180dp keeps the period dropdown the same size whether or not the
                    // date fields are shown beside it.
                    CustomExposedDropdown(
                        label = "Periode",
                        options = dateOptions,
                        selected = selectedDate,
                        onSelect = onDateChange,
                        modifier = Modifier.width(180.dp),
                        tooltip = "Pilih periode waktu"
                    )

                    // The date inputs appear only when the selected option is exactly the string
                    // "Custom". That literal must match the entry in dateOptions, or the range
                    // fields never show.
                    if (selectedDate == "Custom") {
                        // Dates pass through exactly as typed. Nothing here checks that the start
                        // comes before the end; that is left to the caller.
                        CustomDateInput(
                            value = startDate,
                            onValueChange = onStartDateChange,
                            label = "Mulai",
                            modifier = Modifier.width(150.dp),
                            tooltip = "Tanggal mulai periode"
                        )
                        CustomDateInput(
                            value = endDate,
                            onValueChange = onEndDateChange,
                            label = "Selesai",
                            modifier = Modifier.width(150.dp),
                            tooltip = "Tanggal akhir periode"
                        )
                    }

                    // weight(1f) lets the search box fill whatever the dropdown, the date fields
                    // and the filter button leave in the row. With the "Custom" range shown, it
                    // gets 300dp less.
                    CustomInput(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        label = "Cari No. Trx / Customer...",
                        leadingIcon = { Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.primary) },
                        modifier = Modifier.weight(1f),
                        tooltip = "Cari retur jual"
                    )

                    // None of the controls reloads the list itself. Changing the period, dates or
                    // search only fires that control's own callback, and only this button calls
                    // onFilterClick.
                    CustomIconButton(
                        icon = Icons.Default.FilterList,
                        onClick = onFilterClick,
                        contentDescription = "FILTER",
                        tooltip = "Terapkan filter periode"
                    )
                }
            } else {
                // Mobile layout logic
                Column(
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This row holds only the dropdown and a text button. The date fields go on
                    // their own row below, so their width never depends on this row.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                    ) {
                        // On narrow screens the dropdown shares the row only with the filter
                        // button, so it takes all remaining width.
                        CustomExposedDropdown(
                            label = "Periode",
                            options = dateOptions,
                            selected = selectedDate,
                            onSelect = onDateChange,
                            modifier = Modifier.weight(1f),
                            tooltip = "Pilih periode waktu"
                        )
                        // The short "FLT" label keeps the button small enough to fit beside the
                        // dropdown on a narrow row.
                        CustomButton(
                            label = "FLT",
                            onClick = onFilterClick,
                            icon = Icons.Default.FilterList,
                            tooltip = "Terapkan filter periode"
                        )
                    }

                    // Same exact-match rule on "Custom" as the wide layout, so both layouts switch
                    // on the same option.
                    if (selectedDate == "Custom") {
                        // The date row exists only while "Custom" is selected. Leaving that option
                        // removes the row and shrinks the panel.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                        ) {
                            // Both date fields take equal halves of their own row, below the
                            // period row, so they never squeeze the dropdown.
                            CustomDateInput(
                                value = startDate,
                                onValueChange = onStartDateChange,
                                label = "Mulai",
                                modifier = Modifier.weight(1f),
                                tooltip = "Tanggal mulai periode"
                            )
                            CustomDateInput(
                                value = endDate,
                                onValueChange = onEndDateChange,
                                label = "Selesai",
                                modifier = Modifier.weight(1f),
                                tooltip = "Tanggal akhir periode"
                            )
                        }
                    }
                    // The shorter label fits the full-width field on a narrow screen. The value
                    // and callback are the same as in the wide layout.
                    CustomInput(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        label = "Cari...",
                        leadingIcon = { Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.primary) },
                        modifier = Modifier.fillMaxWidth(),
                        tooltip = "Cari retur jual"
                    )
                }
            }
            
            // This is the fixed gap between the filter block and the list in both layouts.
            Spacer(Modifier.height(CommonUiDimens.spacingMd))

            // List Body
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Cards follow historyList in the order given. searchQuery is never applied here,
                // so the list shows exactly what the caller passed, and any filtering must already
                // be done.
                items(historyList) { head ->
                    val isExpanded = expandedNoTrx == head.noTrx
                    // Details live in a separate map keyed by NoTrx. Until that key exists, the
                    // card expands with no item rows, showing only the reason text if there is
                    // one.
                    val details = expandedDetails[head.noTrx] ?: emptyList()

                    // Tapping a card reports its noTrx through onExpand and leaves the open or
                    // closed decision to the caller. The badge compares metodeBayar after
                    // uppercase(), so "tunai" or "Tunai" gets the Payments icon in the primary
                    // colour. Any other value, including null, gets AccountBalance in the
                    // secondary colour.
                    CommonExpandableCard(
                        title = "Ref: ${head.noTrx}",
                        subtitle = "${formatIsoToDMYWithTime(head.tanggal)} | ${head.metodeBayar}",
                        isExpanded = isExpanded,
                        onExpand = { onExpand(head.noTrx) },
                        badges = {
                            Icon(
                                imageVector = if (head.metodeBayar?.uppercase() == "TUNAI") Icons.Default.Payments else Icons.Default.AccountBalance,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (head.metodeBayar?.uppercase() == "TUNAI") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary
                            )
                        },
                        metrics = {
                            CommonSummaryInfo(
                                label = "TOTAL",
                                value = formatCurrency(head.total),
                                alignEnd = true
                            )
                        },
                        details = {
                            Column {
                                // Each row shows name, quantity and line total as stored on the
                                // detail item; nothing is recalculated here.
                                details.forEach { item ->
                                    CommonItemDetailRow(
                                        name = item.namaBarang ?: "",
                                        quantity = item.qty ?: 0.0,
                                        subtotal = item.subHarga ?: 0.0
                                    )
                                }
                                // A blank Keterangan, including whitespace only, hides the reason
                                // line entirely instead of showing an empty "Alasan:" label.
                                if (!head.keterangan.isNullOrBlank()) {
                                    // The reason is drawn under the item rows in small
                                    // error-coloured text, so it stands apart from the figures
                                    // above.
                                    Text(
                                        text = "Alasan: ${head.keterangan}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.error,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                }
                            }
                        },
                        actions = {
                            if (head.isDeleted == 1) CommonTextAction("Restore", onClick = { onUndelete?.invoke(head) })
                            else if (isWideScreen) {
                                // onDelete is optional. When it is null the action still shows,
                                // but tapping it does nothing.
                                CommonTextAction("Delete", onClick = { onDelete?.invoke(head) })
                            } else {
                                // The narrow layout uses an icon instead of text for the same
                                // delete call, tinted with the error colour.
                                CommonIconAction(Icons.Default.DeleteOutline, "Delete", onDelete = { onDelete?.invoke(head) }, tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    )
                }
            }
            
            // Footer with Total Sum (Sticky)
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = CommonUiDimens.spacingMd),
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
            ) {
                // With a single column inside, SpaceEvenly centres the total across the footer.
                Row(
                    modifier = Modifier.padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The label and the amount sit in one column, so they stay centred
                        // together.
                        Text("Total Retur", style = MaterialTheme.typography.labelSmall)
                        // The footer shows totalSum as passed in. It is not summed from
                        // historyList, so it can differ from the cards currently listed.
                        Text(formatCurrency(totalSum), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Values are read from state and every change is sent to viewModel. The sheet therefore shows new
 * data only after the view model publishes a new ReturJualState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturJualHistoryMobileSheet(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onDismiss: () -> Unit
) {
    // Skipping the partial state opens the sheet fully at once, so the filter row and the list
    // both start visible.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The remembered scope is the same across recompositions. Here it runs only the filter click's
    // reload.
    val scope = rememberCoroutineScope()

    // The sheet is always requested as shown. Closing it depends on onDismiss removing this
    // composable from the caller's tree.
    CommonManagedModalBottomSheet(true, onDismiss, sheetState) {
        // The list falls back to empty while no history result has been loaded, so the sheet opens
        // with filters and a zero total rather than waiting.
        ReturJualHistoryList(
            historyList = state.historyResult?.items ?: emptyList(),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = CommonUiDimens.spacingMd),
            onDelete = { viewModel.deleteHistory(it) },
            onUndelete = { viewModel.undeleteHistory(it) },
            selectedDate = state.historyDateFilter,
            dateOptions = state.historyDateOptions,
            onDateChange = { viewModel.onHistoryDateFilterChange(it) },
            startDate = state.historyStartDate,
            endDate = state.historyEndDate,
            onStartDateChange = { viewModel.onHistoryStartDateChange(it) },
            onEndDateChange = { viewModel.onHistoryEndDateChange(it) },
            searchQuery = state.searchTerm,
            onSearchQueryChange = { viewModel.onSearchChange(it) },
            onFilterClick = {
                scope.launch {
                    // Filtering always reloads from page 1, so a new period or search never
                    // resumes at an old page offset. The launch uses the remembered composition
                    // scope, so it is cancelled if the sheet leaves composition.
                    viewModel.onLoadHistory(1)
                }
            },
            expandedNoTrx = state.expandedNoTrx,
            expandedDetails = state.expandedDetails,
            onExpand = { viewModel.onHistoryExpand(it) },
            totalSum = state.totalSum
        )
    }
}

/**
 * Shows the item finder only while visible is true. A single pick is sent to onSelect and then the
 * modal closes. With multiSelect the map from CariBarang is forwarded as it is to onMultiSelect,
 * and no close is added for that path.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    // Returning before any remember call means the sheet state is created fresh each time the
    // modal becomes visible. Nothing from a previous opening carries over.
    if (!visible) return

    // The screen-size flag is read here so that a width change switches between the narrow and
    // wide sheet variants while the modal is open.
    val isWideScreen by AppState.isWideScreenState
    // Narrower sheet on wide screens, full width otherwise
    val dialogWidth = if (isWideScreen) 0.6f else 1.0f
    // The sheet state is created only after the visibility check, so every opening starts with a
    // fresh, fully expanded sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // On wide screens the responsive sheet uses the given width fraction. The same sheet state is
    // still passed so the narrow variant can use it.
    CommonResponsiveSheet(
        true,
        onClose,
        sheetState,
        isWideScreen = isWideScreen,
        dialogWidth = dialogWidth
    ) {
        // The single-pick wrapper calls the caller's onSelect before onClose. The chosen item is
        // delivered while the modal is still in the tree, then it is removed.
        CariBarang(
            false,
            currentLokasi,
            onClose = onClose,
            onSelect = {
                onSelect(it)
                onClose()
            },
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}
