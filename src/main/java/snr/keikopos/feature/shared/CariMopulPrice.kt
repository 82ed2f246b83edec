/*
 * A picker for products from the prepaid price list. The selected category, operator filter,
 * search text, loaded rows and selected index are all Compose state held by CariMopulPrice. That
 * state is passed by reference to the click-action builders and to loadMopul, which is the one
 * place that refills it. A load runs on first composition, on every change of the search text, and
 * on each category or operator chip click. Each load fetches the provider's whole list on the IO
 * dispatcher, keeps the current category, then filters and sorts it, and a tap on a row hands that
 * product to the caller.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.feature.transaksi.penjualan.PpobService
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.util.BackHandler

/** A price-list row as the category chips hold it. */
typealias FormattedPrepaid = MoPulPricelistModel

/**
 * Categories offered as chips, in this order. The first, pulsa, is selected on opening, and each
 * is compared with the provider's type field ignoring case.
 */
internal val MOPUL_TIPE = listOf("pulsa", "data", "pln", "pgn", "voucher", "game", "ematerai", "etoll", "pascabayar")

/**
 * Prepaid price picker: category chips, operator filter, search and the price rows of the
 * provider's list; a tap hands the product on.
 */
@Composable
fun CariMopulPrice(mopulRepo: MopulPrepaidRepository, onSelect: (MoPulPricelistModel) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val selectedTipe = remember { mutableStateOf(MOPUL_TIPE.first()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val tipeList = remember { mutableStateOf(MOPUL_TIPE) }
    val searchInput = remember { mutableStateOf("") }
    val operatorList = remember { mutableStateOf(emptyList<String>()) }
    val selectedOperator = remember { mutableStateOf<String?>(null) }
    val mopulList = remember { mutableStateOf(emptyList<MoPulPricelistModel>()) }
    // -1 means no row is selected. loadMopul sets it to 0 whenever the filtered list has rows.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    BackHandler(onBack = onDismiss)
    // Keyed on the search text. It runs once on opening with an empty search and again on every
    // change, and a change cancels a load still running for the previous text.
    LaunchedEffect(searchInput.value) {
        loadMopul(mopulRepo, selectedTipe, isRefreshing, searchInput, operatorList, selectedOperator, mopulList, selectedIndex)
    }

    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Daftar Harga", style = MaterialTheme.typography.titleMedium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(tipeList.value.size) { i ->
                with(CariMopulPriceItem(tipeList.value, scope, mopulRepo, selectedTipe, isRefreshing, tipeList, searchInput,
                    operatorList, selectedOperator, mopulList, selectedIndex)) { invoke(i) }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(operatorList.value.size) { i ->
                CariMopulPriceOperatorItem(operatorList.value, scope, mopulRepo, selectedOperator, isRefreshing, tipeList, searchInput,
                    selectedTipe, operatorList, mopulList, selectedIndex)(this, i)
            }
        }
        CustomInput(value = searchInput.value, onValueChange = { searchInput.value = it }, label = "Cari produk / nominal",
            modifier = Modifier.fillMaxWidth())
        // Visible while loadMopul runs, since loadMopul sets isRefreshing around the fetch.
        if (isRefreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(mopulList.value.size) { i -> CariMopulPriceIndexedItem(mopulList.value, onSelect, selectedIndex, mopulList)(this, i) }
        }
        CustomButton(text = "Tutup", onClick = onDismiss)
    }
}

/** One price row: product, operator and code, and its selling price. */
@Composable
internal fun CariMopulPriceItemContent(mopul: MoPulPricelistModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Falls back to the product code when the provider gives no description. The second
            // line joins only the non-null operator, code and status.
            Text(mopul.description ?: mopul.code, fontWeight = FontWeight.Bold)
            Text(listOfNotNull(mopul.operator, mopul.code, mopul.status).joinToString(" | "), style = MaterialTheme.typography.bodySmall)
        }
        // A missing price is shown as 0 rather than left out.
        Text("Rp ${formatThousandSeparator(mopul.price ?: 0.0)}", fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Builds a click handler with the row captured, so each row's tap passes its own product.
 */
internal fun onItemClickAction(onItemClick: (MoPulPricelistModel) -> Unit, mopul: MoPulPricelistModel): () -> Unit = { onItemClick(mopul) }

/** A soft colour that stays the same for the same operator name. */
internal fun pickColorForKey(key: String): Color = Color.hsl((key.lowercase().hashCode() and 0x7fffffff) % 360f, 0.55f, 0.85f)

/** Chip click: the category becomes [tipe], the operator filter is cleared and its list loaded. */
internal fun CariMopulPriceClick(
    tipe: String, selectedTipe: MutableState<String>, scope: CoroutineScope, mopulRepo: MopulPrepaidRepository,
    isRefreshing: MutableState<Boolean>, tipeList: MutableState<List<String>>, searchInput: MutableState<String>,
    operatorList: MutableState<List<String>>, selectedOperator: MutableState<String?>,
    mopulList: MutableState<List<FormattedPrepaid>>, selectedIndex: MutableIntState,
): () -> Unit = {
    selectedTipe.value = tipe
    selectedOperator.value = null
    scope.launch { loadMopul(mopulRepo, selectedTipe, isRefreshing, searchInput, operatorList, selectedOperator, mopulList, selectedIndex) }
}

/**
 * Operator chip click: sets the filter and reloads. Category and search stay as they are, so the
 * list narrows to that operator within the current category.
 */
internal fun operatorAction(
    op: String, selectedOperator: MutableState<String?>, scope: CoroutineScope, mopulRepo: MopulPrepaidRepository,
    isRefreshing: MutableState<Boolean>, tipeList: MutableState<List<String>>, searchInput: MutableState<String>,
    selectedTipe: MutableState<String>, operatorList: MutableState<List<String>>,
    mopulList: MutableState<List<MoPulPricelistModel>>, selectedIndex: MutableIntState,
): () -> Unit = {
    selectedOperator.value = op
    scope.launch { loadMopul(mopulRepo, selectedTipe, isRefreshing, searchInput, operatorList, selectedOperator, mopulList, selectedIndex) }
}

/**
 * Clears the operator filter and reloads, so every operator of the current category shows again,
 * still filtered by the search text.
 */
internal fun deselectOperatorAction(
    selectedOperator: MutableState<String?>, scope: CoroutineScope, mopulRepo: MopulPrepaidRepository,
    isRefreshing: MutableState<Boolean>, tipeList: MutableState<List<String>>, searchInput: MutableState<String>,
    selectedTipe: MutableState<String>, operatorList: MutableState<List<String>>,
    mopulList: MutableState<List<MoPulPricelistModel>>, selectedIndex: MutableIntState,
): () -> Unit = {
    selectedOperator.value = null
    scope.launch { loadMopul(mopulRepo, selectedTipe, isRefreshing, searchInput, operatorList, selectedOperator, mopulList, selectedIndex) }
}

/** The provider's price list of one category (pulsa, data, pln, ...). */
internal suspend fun MopulPrepaidRepository.getPricelist(tipe: String): List<MoPulPricelistModel> =
    withContext(Dispatchers.IO) { PpobService().priceList() }.filter { it.type.equals(tipe, ignoreCase = true) }

/** Reads the category's price list and keeps the rows of the chosen operator that match the search. */
internal suspend fun loadMopul(
    mopulRepo: MopulPrepaidRepository, selectedTipe: MutableState<String>, isRefreshing: MutableState<Boolean>,
    searchInput: MutableState<String>, operatorList: MutableState<List<String>>, selectedOperator: MutableState<String?>,
    mopulList: MutableState<List<MoPulPricelistModel>>, selectedIndex: MutableIntState,
) {
    // Set before the fetch and reset in finally, so the progress bar goes away on success, failure
    // and cancellation alike.
    isRefreshing.value = true
    try {
        // Fetches the full list on every call and keeps only the current category. Nothing is
        // cached between loads.
        val all = mopulRepo.getPricelist(selectedTipe.value)
        // Operator chips come from the whole category, before the operator and search filters.
        // Picking one operator or typing a search therefore leaves the other chips in place.
        operatorList.value = all.mapNotNull { it.operator }.distinct().sorted()
        val op = selectedOperator.value
        val term = searchInput.value.trim()
        // A row stays when it matches the chosen operator (any operator when none is chosen). For
        // a non-blank trimmed search, its description, code or nominal must also contain the term,
        // ignoring case. Nominal is compared as a whole number: 10000.0 is searched as "10000", so
        // typing 10000 matches it and 10.000 does not.
        mopulList.value = all.filter { (op == null || it.operator == op) &&
            (term.isEmpty() || listOfNotNull(it.description, it.code, it.nominal?.toLong()?.toString()).any { s -> s.contains(term, true) }) }
            .sortedBy { it.price ?: 0.0 }
        selectedIndex.intValue = if (mopulList.value.isEmpty()) -1 else 0
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure is only printed. The chips and rows are emptied and the selection
        // reset, so the picker shows an empty list rather than rows of another category.
        println("Error loading price list: ${e.message}")
        operatorList.value = emptyList()
        mopulList.value = emptyList()
        selectedIndex.intValue = -1
    } finally {
        isRefreshing.value = false
    }
}
