package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatThousandSeparator

/** Selects a journal and loads its lines into the detail panel. */
internal class JurnalHeadClickAction(
    private val head: JurnalHeadEntity,
    private val viewModel: JurnalViewModel,
    private val selectedHead: MutableState<JurnalHeadEntity?>,
    private val selectedDetails: MutableState<List<JurnalDetailEntity>>,
    private val showDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedHead.value = head
        showDetail.value = true
        viewModel.loadDetails(head.noJurnal) { selectedDetails.value = it }
    }
}

@Composable
internal fun JurnalHeadRow(head: JurnalHeadEntity, onClick: () -> Unit) {
    CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 2.dp), onClick = onClick) {
        Column(Modifier.padding(CommonUiDimens.spacingSm)) {
            Row {
                Text(head.noJurnal, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(head.tanggal, style = MaterialTheme.typography.labelSmall)
            }
            Text("${head.sumber ?: ""}  ${head.keterangan ?: ""}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Proses Jurnal: the auto-journal batch over a period, the journals of the period and the lines of one. */
@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val viewModel = remember { JurnalViewModel(sessionManager, repositorySwitcher) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val selectedHead = remember { mutableStateOf<JurnalHeadEntity?>(null) }
    val selectedDetails = remember { mutableStateOf<List<JurnalDetailEntity>>(emptyList()) }
    val showDetail = remember { mutableStateOf(false) }

    LaunchedEffect(viewModel.dari, viewModel.sampai) { viewModel.loadHeads() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Proses Jurnal", onBackClick = onBack)
            Row(
                Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CustomDateInput(viewModel.dari, { viewModel.dari = it }, "Dari", Modifier.weight(1f))
                CustomDateInput(viewModel.sampai, { viewModel.sampai = it }, "Sampai", Modifier.weight(1f))
                CustomButton(
                    text = "Proses",
                    isLoading = viewModel.isProcessing,
                    enabled = !viewModel.isProcessing,
                    tooltip = "Jalankan auto-jurnal batch processing",
                    onClick = { scope.launch { snackbarHostState.showSnackbar(viewModel.prosesBatch()) } }
                )
            }
            Row(Modifier.fillMaxSize().padding(horizontal = CommonUiDimens.spacingSm)) {
                val heads = viewModel.heads
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    items(heads.size) { i -> JurnalHeadItemContent(heads, viewModel, selectedHead, selectedDetails, showDetail, i) }
                }
                if (showDetail.value && selectedHead.value != null) {
                    val details = selectedDetails.value
                    Column(Modifier.weight(1f).fillMaxSize().padding(start = CommonUiDimens.spacingSm)) {
                        Text(selectedHead.value!!.noJurnal, fontWeight = FontWeight.Bold)
                        LazyColumn(Modifier.weight(1f)) {
                            items(details.size) { i -> JurnalDetailItemContent(details, i) }
                        }
                        HorizontalDivider()
                        Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
                            Text("Total", fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.3f))
                            Text(formatThousandSeparator(details.sumOf { it.debet }), Modifier.weight(0.25f), textAlign = TextAlign.End)
                            Text(formatThousandSeparator(details.sumOf { it.kredit }), Modifier.weight(0.25f), textAlign = TextAlign.End)
                            Text("", Modifier.weight(0.2f))
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it) }
    }
}
