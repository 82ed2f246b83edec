package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

/** Cek Jurnal: lists the journals that do not balance and the lines on accounts the chart does not hold. */
@Composable
internal fun CekJurnalScreen(onBack: () -> Unit) {
    val jurnalRepository = remember { JurnalRepository() }
    val scope = rememberCoroutineScope()
    var problems by remember { mutableStateOf<List<JurnalRepository.JurnalProblem>?>(null) }

    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Cek Jurnal", onBackClick = onBack)
        Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
            CustomButton(text = "Cek Semua Jurnal", onClick = { scope.launch { problems = jurnalRepository.cekJurnal() } })
            when {
                problems == null -> {}
                problems!!.isEmpty() -> Text("Semua jurnal balance dan akunnya valid", color = successSoft,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(CommonUiDimens.spacingSm))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(problems!!) { p ->
                        CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                            Column(Modifier.padding(CommonUiDimens.spacingSm)) {
                                Text("${p.noJurnal}  ${p.tanggal}", fontWeight = FontWeight.Bold)
                                Text(p.masalah, color = errorSoft, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
