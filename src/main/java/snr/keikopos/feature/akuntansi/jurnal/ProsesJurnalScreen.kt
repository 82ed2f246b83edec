/*
 * Shows the Proses Jurnal screen: a button that runs the posting batch, a date range, the journal
 * heads in that range, and a detail panel for the chosen head. The screen owns the range and the
 * selection states. It passes the same MutableState objects to each head row, so a row can set the
 * selected head, its lines and the panel flag. The view model owns the heads and the batch status.
 * Changing either date reloads the heads, and running the batch reloads them after it ends.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.util.DateFilter
import snr.keikopos.util.resolveDateRange

/** Proses Jurnal: run the auto-jurnal batch, list the journals of a period, show one's lines. */
@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    val switcher = LocalRepositorySwitcher.current
    val session = LocalSessionManager.current
    // Created once per screen entry, with the user id read when the screen first composes.
    val viewModel = remember { JurnalViewModel(switcher, session.getUserId()) }
    // The range starts as the current month.
    val month = remember { resolveDateRange(DateFilter.THIS_MONTH) }
    var dari by remember { mutableStateOf(month.from) }
    var sampai by remember { mutableStateOf(month.to) }
    val selectedHead = remember { mutableStateOf<JurnalHeadEntity?>(null) }
    val selectedDetails = remember { mutableStateOf<List<JurnalDetailEntity>>(emptyList()) }
    val showDetail = remember { mutableStateOf(false) }
    // Keyed on both dates, so each edit of either field reloads the list. LaunchedEffect cancels
    // the running load when a key changes.
    LaunchedEffect(dari, sampai) { viewModel.loadHeads(dari, sampai) }
    val heads = viewModel.heads

    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Text("Proses Jurnal", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            CustomButton(text = "Jalankan auto-jurnal batch processing", isLoading = viewModel.isProcessing,
                onClick = { viewModel.launch { viewModel.runBatch(); viewModel.loadHeads(dari, sampai) } })
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        viewModel.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // take(10) keeps only the first ten characters, the date part, of whatever the date
            // input returns.
            CustomDateInput(value = dari, onValueChange = { dari = it.take(10) }, label = "Dari", modifier = Modifier.width(180.dp))
            CustomDateInput(value = sampai, onValueChange = { sampai = it.take(10) }, label = "Sampai", modifier = Modifier.width(180.dp))
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Rows are built by index from the same heads list and the shared selection states.
            LazyColumn(Modifier.weight(1f)) { items(heads.size) { i -> JurnalHeadItemContent(heads, viewModel, selectedHead, selectedDetails, showDetail, i) } }
            // With weight(1f) on both sides, the panel takes half the row width beside the list.
            // It disappears when its close button resets showDetail.
            if (showDetail.value) {
                val details = selectedDetails.value
                CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingSm)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${selectedHead.value?.noJurnal ?: ""}  ${selectedHead.value?.keterangan ?: ""}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            CustomIconButton(icon = Icons.Default.Close, onClick = { showDetail.value = false }, tooltip = "Tutup detail", contentDescription = "Tutup detail")
                        }
                        // fill = false lets the lines list shrink to its content, so the totals
                        // line sits right under it.
                        LazyColumn(Modifier.weight(1f, fill = false)) { items(details.size) { i -> JurnalDetailItemContent(details, i) } }
                        // Totals are summed from the loaded lines on each recomposition, not read
                        // from the head.
                        Text("Total Debet ${formatThousandSeparator(details.sumOf { it.debet })}  |  Total Kredit ${formatThousandSeparator(details.sumOf { it.kredit })}",
                            fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
fun JurnalHeadRow(head: JurnalHeadEntity, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp, horizontal = 4.dp)) {
        // take(10) shows only the date part of the stored date-time.
        Text(head.tanggal.take(10), modifier = Modifier.weight(1f))
        Text(head.noJurnal, modifier = Modifier.weight(1f))
        Text(head.keterangan ?: "", modifier = Modifier.weight(2f))
        Text(head.sumber ?: "", style = MaterialTheme.typography.labelSmall)
    }
}
