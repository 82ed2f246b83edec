package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.util.BackHandler

private const val PAGE_SIZE = 20

/**
 * Item picker of the transaction screens: search, category chips, pages of 20 with stock at
 * [currentLokasi] (and per variant, batch and unit) and prices per customer type. A tap (or Enter on
 * the highlighted row) hands the item on; with [multiSelect] items are ticked with a qty and handed
 * on together. visible / onSelect / nav / onBarangSelect are other callers' names.
 */
@Composable
fun CariBarang(
    withStock: Boolean = true,
    currentLokasi: String? = "",
    onItemSelected: ((v_BarangModel) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    initialSearch: String = "",
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null,
    visible: Boolean = true,
    onSelect: ((v_BarangModel) -> Unit)? = null,
    nav: (() -> Unit)? = null,
    onBarangSelect: ((v_BarangModel) -> Unit)? = null,
) {
    if (!visible) return
    val close = onClose ?: nav ?: {}
    val pick: (v_BarangModel) -> Unit = { (onItemSelected ?: onSelect ?: onBarangSelect)?.invoke(it) }
    val barangRepo = remember { RepositoryHelper.switcher.barangRepository }
    val isRefreshing = remember { mutableStateOf(false) }
    val currentPage = remember { mutableIntStateOf(1) }
    val stockMap = remember { mutableStateOf(emptyMap<String, List<StockPerLokasi>>()) }
    val varianStockMap = remember { mutableStateOf(emptyMap<String, List<Pair<String, Double>>>()) }
    val batchStockMap = remember { mutableStateOf(emptyMap<String, List<Triple<String, String, Double>>>()) }
    val unitStockMap = remember { mutableStateOf(emptyMap<String, Pair<Int, Double>>()) }
    val hargaCustomerMap = remember { mutableStateOf(emptyMap<String, List<Pair<String, Double>>>()) }
    val allTipeProduk = remember { mutableListOf<String>() }
    val searchTerm = remember { mutableStateOf(initialSearch) }
    val selectedCategory = remember { mutableStateOf("Semua") }
    val totalCount = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(1) }
    val barangList = remember { mutableStateOf(emptyList<v_BarangModel>()) }
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val selectedItems = remember { mutableStateMapOf<String, Pair<v_BarangModel, Double>>() }
    val listState = rememberLazyListState()
    BackHandler(onBack = close)

    LaunchedEffect(searchTerm.value, selectedCategory.value, currentPage.intValue) {
        loadPagedDataPage(PAGE_SIZE, barangRepo, null, isRefreshing, currentPage, stockMap, varianStockMap, batchStockMap,
            unitStockMap, hargaCustomerMap, allTipeProduk, searchTerm, selectedCategory, totalCount, totalPages, barangList, selectedIndex)
    }
    LaunchedEffect(selectedIndex.intValue) { if (selectedIndex.intValue >= 0) scrollToSelectedItem(listState, selectedIndex) }

    Column(Modifier.padding(12.dp).onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (e.key) {
            Key.DirectionDown -> { selectedIndex.intValue = minOf(selectedIndex.intValue + 1, barangList.value.size - 1); true }
            Key.DirectionUp -> { selectedIndex.intValue = maxOf(selectedIndex.intValue - 1, 0); true }
            Key.Enter -> { barangList.value.getOrNull(selectedIndex.intValue)?.let { if (!multiSelect) pick(it) }; true }
            Key.Escape -> { close(); true }
            else -> false
        }
    }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Cari Barang", style = MaterialTheme.typography.titleMedium)
        CustomInput(value = searchTerm.value, onValueChange = { searchTerm.value = it; currentPage.intValue = 1 },
            label = "Kode / nama barang", modifier = Modifier.fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf("Semua") + allTipeProduk).forEach { tipe ->
                FilterChip(selectedCategory.value == tipe, { selectedCategory.value = tipe; currentPage.intValue = 1 },
                    { CariBarangTipeLabel(tipe, selectedCategory.value == tipe) })
            }
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp), listState) {
            items(barangList.value.size) { i ->
                val item = barangList.value[i]
                val qtyText = remember(item.kode) { mutableStateOf(selectedItems[item.kode]?.second?.toLong()?.toString() ?: "") }
                Surface(color = if (i == selectedIndex.intValue) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent) {
                    Row(Modifier.fillMaxWidth().clickable(onClick = CariBarangItemClick(pick, item)).padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (multiSelect) Checkbox(item.kode in selectedItems, CariBarangItemCheckedChange(selectedItems, item))
                        Column(Modifier.weight(1f)) {
                            Text("${item.kode} - ${item.nama ?: ""}", fontWeight = FontWeight.Bold)
                            if (withStock) Text(stockLine(item.kode, currentLokasi, stockMap.value, varianStockMap.value,
                                batchStockMap.value, unitStockMap.value), style = MaterialTheme.typography.bodySmall)
                            hargaCustomerMap.value[item.kode]?.let { prices ->
                                Text(prices.joinToString(" | ") { "${it.first}: ${formatThousandSeparator(it.second)}" },
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        CariBarangItemPrice(item)
                    }
                }
                if (multiSelect && item.kode in selectedItems) Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    CustomInput(value = qtyText.value, onValueChange = CariBarangQtyChange(selectedItems, item, qtyText), label = "Qty",
                        modifier = Modifier.width(120.dp))
                    listOf(1.0, 5.0, 10.0).forEach { q -> CustomButton(text = q.toLong().toString(), onClick = CariBarangQtyPreset(q, selectedItems, item, qtyText)) }
                    CustomButton(text = "Reset", onClick = CariBarangQtyReset(selectedItems, item, qtyText))
                }
                HorizontalDivider()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CustomButton(text = "<", enabled = currentPage.intValue > 1, onClick = { currentPage.intValue-- })
            Text("Hal ${currentPage.intValue}/${totalPages.intValue} (${totalCount.intValue} barang)")
            CustomButton(text = ">", enabled = currentPage.intValue < totalPages.intValue, onClick = { currentPage.intValue++ })
            if (multiSelect) CustomButton(text = "Tambahkan (${selectedItems.size})", enabled = selectedItems.isNotEmpty(),
                onClick = { onMultiSelect?.invoke(selectedItems.toMap()); close() })
            CustomButton(text = "Tutup", onClick = close)
        }
    }
}

/** Stock text of a row: at the current lokasi (or all), and what its variants, batches and units hold. */
internal fun stockLine(
    kode: String, lokasi: String?, stockMap: Map<String, List<StockPerLokasi>>, varian: Map<String, List<Pair<String, Double>>>,
    batch: Map<String, List<Triple<String, String, Double>>>, unit: Map<String, Pair<Int, Double>>,
): String {
    val rows = stockMap[kode].orEmpty()
    val stok = if (lokasi.isNullOrBlank()) rows.sumOf { it.stok } else rows.filter { it.lokasi == lokasi }.sumOf { it.stok }
    return listOfNotNull(
        "Stok ${formatThousandSeparator(stok)}",
        varian[kode]?.joinToString(", ") { "${it.first}: ${formatThousandSeparator(it.second)}" },
        batch[kode]?.filter { lokasi.isNullOrBlank() || it.second == lokasi }?.takeIf { it.isNotEmpty() }
            ?.joinToString(", ") { "Batch ${it.first}: ${formatThousandSeparator(it.third)}" },
        unit[kode]?.let { "${it.first} unit" },
    ).joinToString(" | ")
}
