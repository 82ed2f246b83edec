/*
 * Compose screen that loads DiskonOverrideEntity records for a chosen period and draws each one as
 * a card. The screen keeps the list, a loading flag, the period bounds and the selected chip label
 * as remembered state. Both the first-run LaunchedEffect and each filter chip turn a label into a
 * date range, store it in dari and sampai, and then call loadData. loadData queries the DAO on a
 * coroutine and replaces the list. The body shows a spinner, an empty card or a keyed lazy list
 * based on that state, and DiskonOverrideCard formats a single record.
 */
package snr.keikopos.feature.laporan.diskoverride

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Shows a date-range filtered list of DiskonOverrideEntity rows.
 */
@Composable
fun DiskonOverrideScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()

    // The list starts empty and isLoading starts true, so the first frame shows the spinner
    // instead of "Tidak ada data" before the first query returns.
    var items by remember { mutableStateOf<List<DiskonOverrideEntity>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // These hold the date strings from resolveDateRange. loadData adds the times 00:00:00 and
    // 23:59:59 to them, so the query covers all of the first and last day.
    var dari by remember { mutableStateOf("") }
    var sampai by remember { mutableStateOf("") }
    // This only decides which chip is drawn as selected. Its start value matches the label that
    // LaunchedEffect resolves on first run, so the highlighted chip agrees with the loaded range.
    var filterText by remember { mutableStateOf("Hari Ini") }

    // The list is rebuilt on every recomposition. Each chip is selected by comparing its label
    // string with filterText.
    val filterOptions = listOf("Hari Ini", "Minggu Ini", "Bulan Ini")

    // loadData reads dari and sampai when the coroutine runs, so callers must set both before
    // calling it. The list is only replaced once the query returns, not cleared before it starts.
    fun loadData() {
        scope.launch {
            isLoading = true
            // If getting the database, the DAO or the query throws an exception, the list becomes
            // empty and the screen shows the empty card. isLoading is set to false after the
            // try/catch, so the spinner stops in both cases.
            try {
                val db = DatabaseHelper.database
                val dao = db.diskonOverrideDao()
                items = dao.selectByPeriod("$dari 00:00:00", "$sampai 23:59:59")
            } catch (_: Exception) {
                items = emptyList()
            }
            isLoading = false
        }
    }

    // With Unit as the key, this runs once when the screen enters composition. It sets today's
    // range and starts the first load.
    LaunchedEffect(Unit) {
        val df = mapLabelToDateFilter("Hari Ini")
        val range = resolveDateRange(df)
        dari = range.from
        sampai = range.to
        loadData()
    }

    // --- UI ---
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Diskon Override",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            CustomIconButton(
                icon = Icons.Default.Close,
                onClick = onBack,
                tooltip = "Tutup",
                contentDescription = "Tutup layar diskon override"
            )
        }

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

        // Period filter chips
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping a chip sets the selection, recomputes the range and reloads. Tapping the
            // chip that is already selected reloads the same range.
            filterOptions.forEach { opt ->
                FilterChip(
                    selected = filterText == opt,
                    onClick = {
                        filterText = opt
                        val df = mapLabelToDateFilter(opt)
                        val range = resolveDateRange(df)
                        dari = range.from
                        sampai = range.to
                        loadData()
                    },
                    label = { Text(text = opt, style = MaterialTheme.typography.labelSmall) }
                )
            }
        }

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

        // During a reload this still shows the previous count, because items keeps its old value
        // until the new query finishes.
        Text(
            text = "${items.size} override(s)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

        // Loading is checked first, so the old rows are hidden while a reload runs, even when the
        // old list was not empty.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        } else if (items.isEmpty()) {
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                Text("Tidak ada data")
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Using id as the key lets the lazy list match rows across reloads. Compose
                // requires keys to be unique, so ids must not repeat within one result.
                items(items, key = { it.id }) { item ->
                    DiskonOverrideCard(item)
                }
            }
        }
    }
}

/**
 * Draws one record as a card with these rows: transaction number and time; item code, name and
 * user; price and discount before and after; the positive difference when there is one; and the
 * reason.
 */
@Composable
private fun DiskonOverrideCard(item: DiskonOverrideEntity) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = item.noTrx,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                // take never throws. A createdAt shorter than 16 characters is shown whole, and a
                // longer one is cut after its 16th character.
                Text(
                    text = item.createdAt.take(16),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // When namaBarang is null, the line shows the code and the separator with nothing
                // after it.
                Text(
                    text = "${item.kodeBarang} - ${item.namaBarang ?: ""}",
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null userId is drawn as empty text, so the row keeps its two-column layout.
                Text(
                    text = (item.userId ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is shown as old value, then an arrow, then new value, with both
                // formatted by formatCurrency.
                Text(
                    text = "Harga: ${formatCurrency(item.hargaAsli)} → ${formatCurrency(item.hargaBaru)}",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Disk: ${formatCurrency(item.discAsli)} → ${formatCurrency(item.discBaru)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The difference is shown, in the error color, only when selisih is above zero. A zero
            // or negative value hides this line.
            if (item.selisih > 0) {
                Text(
                    text = "Selisih: ${formatCurrency(item.selisih)}",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The reason is limited to one line and ends with an ellipsis when it is too long to
            // fit.
            Text(
                text = item.alasan,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
