/*
 * Shows a dashboard that reloads whenever the period chip or the custom start date changes. It
 * builds a sales summary from the chosen start date through today, lists batches with stock whose
 * expiry is at most 90 days away, and loads the stock-versus-variant discrepancies. All data sits
 * in remembered MutableState holders inside DashboardSection: the LaunchedEffect fills them, and
 * the LazyColumn and two dialogs read them. Tapping a discrepancy opens a dialog that either syncs
 * stock from the variants or loads the variants for a per-variant entry dialog. Saving that dialog
 * passes the same holders to refreshStockDiscrepancies.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import kotlin.time.Clock
import snr.keikopos.db.DashboardSummary
import snr.keikopos.db.DashboardSummaryHelper
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.dashboard.DashboardPeriod
import snr.keikopos.feature.sections.dashboard.ExpiringBatchItem
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber

/** Sales, profit, expiring batches and stock-vs-variant differences for a period. */
@Composable
fun DashboardSection(onNavigate: (NavigationItem) -> Unit) {
    // The scope is tied to this composition, so work started by the refresh and dialog buttons is
    // cancelled when the section leaves the screen.
    val scope = rememberCoroutineScope()
    // Starts at TODAY. Changing it restarts the LaunchedEffect below.
    val selectedPeriod = remember { mutableStateOf(DashboardPeriod.TODAY) }
    // Raw typed text, only read in CUSTOM mode. Null or unparsable text falls back to today.
    val customFromDate = remember { mutableStateOf<String?>(null) }
    // Set to true before refreshDashboard is launched. That function receives this holder.
    val isRefreshing = remember { mutableStateOf(false) }
    // Stays null until the first load. While it is null, no summary rows are emitted.
    val summary = remember { mutableStateOf<DashboardSummary?>(null) }
    val expiring = remember { mutableStateOf<List<ExpiringBatchItem>>(emptyList()) }
    val stockDiscrepancyItems = remember { mutableStateOf<List<StockVarianDiscrepancy>>(emptyList()) }
    val showDiscrepancyDialog = remember { mutableStateOf(false) }
    // Shared by both dialogs. The manual dialog also needs it, so it must stay set after the first
    // dialog hands over.
    val selectedDiscrepancy = remember { mutableStateOf<StockVarianDiscrepancy?>(null) }
    val showManualDistDialog = remember { mutableStateOf(false) }
    val manualDistVarianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    // Typed quantities keyed by variant id, kept as text exactly as entered.
    val manualValues = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Both values are keys, so any change cancels a running load and starts a new one.
    LaunchedEffect(selectedPeriod.value, customFromDate.value) {
        val tz = TimeZone.currentSystemDefault()
        val today = Clock.System.todayIn(tz)
        val from = when (selectedPeriod.value) {
            DashboardPeriod.TODAY -> today
            // A rolling window: today minus 6 days gives seven calendar days, counting today.
            DashboardPeriod.THIS_WEEK -> today.minus(6, DateTimeUnit.DAY)
            DashboardPeriod.THIS_MONTH -> LocalDate(today.year, today.month, 1)
            DashboardPeriod.THIS_YEAR -> LocalDate(today.year, 1, 1)
            // Only a full ISO date parses. While the date is half typed, the parse fails and the
            // range becomes today only.
            DashboardPeriod.CUSTOM -> customFromDate.value?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today
        }
        // Both bounds are passed as ISO yyyy-MM-dd text from LocalDate.toString.
        summary.value = DashboardSummaryHelper.summary(from.toString(), today.toString())
        // Keeps only batches that are not deleted, have positive stock and have an expiry text.
        expiring.value = DatabaseHelper.database.batchStockDao().selectAllList()
            .filter { it.isDeleted == 0 && it.stok > 0 && !it.tglExpired.isNullOrBlank() }
            .mapNotNull { b ->
                val exp = runCatching { LocalDate.parse(b.tglExpired!!.take(10)) }.getOrNull() ?: return@mapNotNull null
                // Days from today to expiry: an expiry 30 days ahead gives 30, yesterday gives -1.
                // Anything at 90 or below is kept, so already expired batches stay listed.
                val days = (exp.toEpochDays() - today.toEpochDays()).toInt()
                if (days <= 90) ExpiringBatchItem(b.kodeBarang, b.noBatch, exp.toString(), b.lokasi, b.stok, days) else null
            }.sortedWith(ExpiringBatchSisaComparator<ExpiringBatchItem>())
        // If the query throws, the list becomes empty and the section shows no rows.
        stockDiscrepancyItems.value = runCatching { DatabaseHelper.database.stockDao().selectStockVarianDiscrepancy() }.getOrDefault(emptyList())
    }

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CustomIconButton(icon = Icons.AutoMirrored.Outlined.ArrowBackIos, onClick = { onNavigate(NavigationItem.Laporan) }, contentDescription = "Kembali")
                Text("Dashboard", style = MaterialTheme.typography.titleLarge)
                // One chip per enum entry, in declaration order. Selecting a chip reloads the data
                // through the LaunchedEffect.
                DashboardPeriod.entries.forEach { p ->
                    FilterChip(selected = selectedPeriod.value == p, onClick = { selectedPeriod.value = p }, label = { Text(p.label) })
                }
                CustomIconButton(icon = Icons.Default.Refresh, contentDescription = "Refresh", onClick = {
                    isRefreshing.value = true
                    scope.launch { refreshDashboard(selectedPeriod, customFromDate, isRefreshing) }
                })
            }
            // Every keystroke writes customFromDate, which restarts the load.
            if (selectedPeriod.value == DashboardPeriod.CUSTOM) {
                CustomInput(customFromDate.value ?: "", { customFromDate.value = it }, "Dari tanggal (yyyy-MM-dd)")
            }
        }
        // All summary rows depend on a loaded summary and are skipped while it is null.
        summary.value?.let { s ->
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each card gets weight 1f, so the three share the row equally.
                    MetricCard("Penjualan", formatCurrency(s.totalPenjualan), Modifier.weight(1f))
                    MetricCard("Nota", s.jumlahNota.toString(), Modifier.weight(1f))
                    MetricCard("Laba", formatCurrency(s.totalLaba), Modifier.weight(1f))
                }
            }
            item { SectionTitle("Penjualan per hari (${s.fromDate} s/d ${s.toDate})") }
            items(s.daily) { d -> LineText("${d.date}  ·  ${d.jumlahNota} nota", formatCurrency(d.total)) }
            item { SectionTitle("Laba per barang") }
            // Shows at most the first 10 entries in list order. Fewer are shown if the list is
            // shorter.
            items(s.labaBarang.take(10)) { b -> LineText("${b.nama} (${formatNumber(b.qty)})", formatCurrency(b.laba)) }
        }
        item { SectionTitle("Batch segera kedaluwarsa") }
        items(expiring.value) { e -> LineText("${e.kodeBarang} · ${e.noBatch} · ${e.lokasi} · stok ${formatNumber(e.stok)}", "${e.hariTersisa} hari") }
        item { SectionTitle("Selisih stok vs varian") }
        // Each row stores its discrepancy and opens the first dialog.
        items(stockDiscrepancyItems.value) { d ->
            TextButton(onClick = { selectedDiscrepancy.value = d; showDiscrepancyDialog.value = true }) {
                LineText("${d.kode} ${d.nama ?: ""}", "stok ${formatNumber(d.stok)} / varian ${formatNumber(d.stokVarian)}")
            }
        }
    }

    // Read into a local so both dialogs and their callbacks use the same non-null item.
    val item = selectedDiscrepancy.value
    if (showDiscrepancyDialog.value && item != null) {
        CustomDialog(
            title = "Selisih Stok ${item.kode}",
            message = "Stok ${formatNumber(item.stok)}, total varian ${formatNumber(item.stokVarian)}.",
            confirmText = "Samakan dari varian",
            denyText = "Atur varian",
            onConfirm = { scope.launch { syncDiscrepancy(item, stockDiscrepancyItems, showDiscrepancyDialog, selectedDiscrepancy) } },
            onDeny = { scope.launch { loadManualDistribution(item, manualDistVarianList, manualValues, showManualDistDialog) } },
            onCancel = { showDiscrepancyDialog.value = false }
        )
    }
    // Shown only while the flag is set and a discrepancy is still selected.
    if (showManualDistDialog.value && item != null) {
        CustomDialog(
            title = "Stok per Varian ${item.kode}",
            confirmText = "Simpan",
            buttonCount = 2,
            onConfirm = {
                scope.launch {
                    // Gets every holder so it can save the entries, reload the discrepancies and
                    // close the dialogs.
                    refreshStockDiscrepancies(item, manualDistVarianList, manualValues, stockDiscrepancyItems,
                        showManualDistDialog, showDiscrepancyDialog, selectedDiscrepancy)
                }
            },
            onDeny = { showManualDistDialog.value = false }
        ) {
            Column {
                // One input per variant, labelled with its non-null nilai1 to nilai3 joined by
                // spaces. Each edit builds a new map with that id replaced, so the state change is
                // observed.
                manualDistVarianList.value.forEach { v ->
                    CustomInput(manualValues.value[v.id] ?: "", { manualValues.value = manualValues.value + (v.id to it) },
                        listOfNotNull(v.nilai1, v.nilai2, v.nilai3).joinToString(" "))
                }
            }
        }
    }
}

/**
 * A card with a small label over a bold value, padded 12 dp.
 */
@Composable
private fun MetricCard(title: String, value: String, modifier: Modifier) = CommonSurfaceCard(modifier) {
    Column(Modifier.padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * 8 dp top padding separates each section from the rows above it.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

/**
 * Label on the left and value on the right, pushed apart by SpaceBetween across the full width.
 */
@Composable
internal fun LineText(left: String, right: String) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    Text(left, style = MaterialTheme.typography.bodyMedium)
    Text(right, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
}
