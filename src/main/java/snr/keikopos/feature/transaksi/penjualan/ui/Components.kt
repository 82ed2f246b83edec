/*
 * Builds the sales screen's list pieces: a history list with its filter panel, a cart list, and a
 * labelled amount row for summaries. Filter values, list contents and loaded details all come in
 * as parameters, and every user action goes back out through a callback. The only local state is
 * which history entry is expanded. Row callbacks report a position in the list that was passed in,
 * not an id, so the caller must resolve that position against the same list it supplied.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/**
 * Komponen UI untuk halaman Penjualan (History List dan Cart List).
 */
@Composable
fun PenjualanHistoryList(
    historyList: List<JualHeadModel>,
    onSelect: (Int) -> Unit,
    onNewTransaction: () -> Unit,
    modifier: Modifier = Modifier,
    onEdit: ((Int) -> Unit)? = null,
    onDelete: ((Int) -> Unit)? = null,
    onUndelete: ((Int) -> Unit)? = null,
    onReprint: ((Int) -> Unit)? = null,
    isServer: Boolean = false,
    onSourceChange: (Boolean) -> Unit = {},
    selectedDate: String = "",
    dateOptions: List<String> = emptyList(),
    onDateChange: (String) -> Unit = {},
    startDate: String = "",
    endDate: String = "",
    onStartDateChange: (String) -> Unit = {},
    onEndDateChange: (String) -> Unit = {},
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    searchCategory: String = "",
    onSearchCategoryChange: (String) -> Unit = {},
    searchCategories: List<String> = emptyList(),
    expandedDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    onExpand: (String) -> Unit = {}
) {
    // Holds the id of the single expanded history entry, or null when all are collapsed. Because
    // it stores an id and not a position, the same entry stays expanded when the list is
    // reordered. If that id is no longer in historyList, no entry shows as expanded.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // This flag chooses between the single-row and two-row filter layouts below. It is also passed
    // to each history item.
    val isWideScreen by snr.keikopos.global.AppState.isWideScreenState()

    snr.keikopos.global.CommonSurfaceCard(
        modifier = modifier
    ) {
        Column(modifier = Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingSm)) {
            // --- Filter Panel ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The filter column takes the whole width of the row, which has no other child.
                Column(modifier = Modifier.weight(1f)) {
                    // Both branches show the same controls bound to the same values and callbacks.
                    // Only the arrangement and widths differ, so any change to a filter control
                    // must be made in both branches.
                    if (isWideScreen) {
                        // Layout untuk Layar Lebar (Single Row)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingMd),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            snr.keikopos.global.CustomExposedDropdown(
                                value = selectedDate,
                                label = "Periode",
                                options = dateOptions,
                                onValueChange = onDateChange,
                                modifier = Modifier.width(150.dp),
                                contentDescription = "Pilih periode filter"
                            )

                            // The start and end date inputs appear only when the selected period
                            // is exactly "Custom". That option is reachable only if dateOptions
                            // contains that exact string. Start and end values pass through as
                            // given, and nothing here checks their order.
                            if (selectedDate == "Custom") {
                                snr.keikopos.global.CustomDateInput(
                                    value = startDate,
                                    onDateSelected = onStartDateChange,
                                    label = "Mulai",
                                    modifier = Modifier.width(160.dp),
                                    contentDescription = "Tanggal awal filter"
                                )
                                snr.keikopos.global.CustomDateInput(
                                    value = endDate,
                                    onDateSelected = onEndDateChange,
                                    label = "Selesai",
                                    modifier = Modifier.width(160.dp),
                                    contentDescription = "Tanggal akhir filter"
                                )
                            }

                            // Bagian Pencarian Dinamis (Grow)
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The category dropdown has a fixed width. The query field takes
                                // the remaining width because of its weight.
                                snr.keikopos.global.CustomExposedDropdown(
                                    value = searchCategory,
                                    label = "Cari Berdasarkan",
                                    options = searchCategories,
                                    onValueChange = onSearchCategoryChange,
                                    modifier = Modifier.width(180.dp),
                                    contentDescription = "Pilih kategori pencarian"
                                )
                                snr.keikopos.global.CustomInput(
                                    value = searchQuery,
                                    onValueChange = onSearchQueryChange,
                                    label = "Kata Kunci Pencarian",
                                    modifier = Modifier.weight(1f),
                                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                                    contentDescription = "Kata kunci pencarian"
                                )
                            }
                        }
                    } else {
                        // Layout untuk Layar Sempit (Double Row)
                        Column(verticalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingXs)) {
                            // Baris 1: Periode
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingMd),
                                verticalAlignment = Alignment.Top
                            ) {
                                // In the narrow layout the period dropdown stretches across its
                                // own first row.
                                snr.keikopos.global.CustomExposedDropdown(
                                    value = selectedDate,
                                    label = "Periode",
                                    options = dateOptions,
                                    onValueChange = onDateChange,
                                    modifier = Modifier.weight(1f),
                                    contentDescription = "Pilih periode filter"
                                )
                            }

                            // In the narrow layout the custom range gets its own row between the
                            // period row and the search row. The two date fields share that row
                            // equally.
                            if (selectedDate == "Custom") {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingMd),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    snr.keikopos.global.CustomDateInput(
                                        value = startDate,
                                        onDateSelected = onStartDateChange,
                                        label = "Mulai",
                                        modifier = Modifier.weight(1f),
                                        contentDescription = "Tanggal awal filter"
                                    )
                                    snr.keikopos.global.CustomDateInput(
                                        value = endDate,
                                        onDateSelected = onEndDateChange,
                                        label = "Selesai",
                                        modifier = Modifier.weight(1f),
                                        contentDescription = "Tanggal akhir filter"
                                    )
                                }
                            }

                            // Baris 2: Pencarian
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A shorter label and a narrower width are used here than in the
                                // wide layout, so the dropdown and query field fit on one narrow
                                // row.
                                snr.keikopos.global.CustomExposedDropdown(
                                    value = searchCategory,
                                    label = "Cari",
                                    options = searchCategories,
                                    onValueChange = onSearchCategoryChange,
                                    modifier = Modifier.width(160.dp),
                                    contentDescription = "Pilih kategori pencarian"
                                )
                                snr.keikopos.global.CustomInput(
                                    value = searchQuery,
                                    onValueChange = onSearchQueryChange,
                                    label = "Kata Kunci",
                                    modifier = Modifier.weight(1f),
                                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                                    contentDescription = "Kata kunci pencarian"
                                )
                            }
                        }
                    }
                }
            }

            // Adds a gap between the filter panel and the list or the empty-state message.
            Spacer(modifier = Modifier.height(snr.keikopos.global.CommonUiDimens.spacingSm))

            // The empty-state box uses the same weight(1f) as the list would. It fills the same
            // remaining height, so the card keeps its size whether or not there is data.
            if (historyList.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Belum ada data penjualan", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // weight(1f) gives the list the height left over in the column and makes it scroll
                // inside that space.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingXs)
                ) {
                    // The index passed to onEdit, onReprint, onUndelete and onDelete is the
                    // entry's position in historyList as passed in, not its id.
                    itemsIndexed(historyList) { index, item ->
                        val isExpanded = (expandedId == item.id)

                        // Toggling follows this pattern: with "A" expanded, tapping "B" sets
                        // expandedId to "B" and calls onExpand("B"). Tapping "B" again sets it to
                        // null and makes no callback. So onExpand fires only on expansion, which
                        // lets the caller load details into expandedDetails. Until it does, the
                        // entry gets an empty list. When an optional callback is null, the
                        // matching action does nothing.
                        PenjualanHistoryItem(
                            item = item,
                            isExpanded = isExpanded,
                            onToggleExpand = {
                                expandedId = if (isExpanded) null else item.id
                                if (!isExpanded) onExpand(item.id)
                            },
                            onEdit = { onEdit?.invoke(index) },
                            details = expandedDetails[item.id] ?: emptyList(),
                            isWideScreen = isWideScreen,
                            onReprint = { onReprint?.invoke(index) },
                            onUndelete = { onUndelete?.invoke(index) },
                            onDelete = { onDelete?.invoke(index) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the cart with the most recently added item first. Every callback receives the item's index
 * in cartItems, not its position on screen.
 */
@Composable
fun CartList(
    cartItems: List<JualDetailModel>,
    onRemove: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    snr.keikopos.global.CommonSurfaceCard(
        modifier = modifier.fillMaxWidth(),
        backgroundColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(modifier = Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingSm)) {
            // The title stays visible even when the cart is empty.
            Text("Keranjang", style = MaterialTheme.typography.titleSmall)
            Spacer(modifier = Modifier.height(snr.keikopos.global.CommonUiDimens.spacingXs))
            // An empty cart shows a short message instead of a list, and that message takes only
            // its own height.
            if (cartItems.isEmpty()) {
                Text(
                    "Belum ada item.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Item terbaru ditampilkan paling atas, dengan indeks asli tetap disimpan
                val itemsToDisplay = cartItems.withIndex().reversed()
                
                // The list takes the height left in the card under the title and scrolls within
                // it.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingXs)
                ) {
                    // Worked example: items at indexes 0, 1 and 2 appear in the order 2, 1, 0. The
                    // top row is numbered 3, and removing it calls onRemove(2).
                    items(itemsToDisplay) { indexedItem ->
                        val realIndex = indexedItem.index
                        val item = indexedItem.value
                        
                        // The row number comes from the original index, so numbers follow the
                        // order items were added. The newest item at the top carries the highest
                        // number. onBatch does nothing when no batch handler is given.
                        CartListItem(
                            number = realIndex + 1,
                            item = item,
                            onRemove = { onRemove(realIndex) },
                            onClick = { onEdit(realIndex) },
                            onBatch = { onBatch?.invoke(realIndex) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a label on the left and a thousand-separated amount on the right. isTotal switches both
 * texts to the medium label style and bold weight. isError affects only the amount's colour.
 */
@Composable
internal fun HistorySummaryRow(label: String, value: Double, isTotal: Boolean = false, isError: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            style = if (isTotal) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal
        )
        Text(
            formatThousandSeparator(value),
            style = if (isTotal) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            color = when {
                // isTotal is checked first, so a row that is both a total and an error shows the
                // primary colour. The error colour appears only when isError is set and isTotal is
                // not. Any other row uses onSurface.
                isTotal -> MaterialTheme.colorScheme.primary
                isError -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface
            }
        )
    }
}
