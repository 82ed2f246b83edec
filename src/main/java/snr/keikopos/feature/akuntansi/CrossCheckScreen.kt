package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

/** Cross-Check: sales and purchases of a period against their journals, and the balance sheet's two sides. */
@Composable
fun CrossCheckScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val jurnalRepository = remember { JurnalRepository() }
    val scope = rememberCoroutineScope()
    var dari by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var sampai by remember { mutableStateOf(LocalDate.now().toString()) }
    var rows by remember { mutableStateOf<List<JurnalRepository.CrossCheckRow>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    fun cek() = scope.launch {
        error = null
        try {
            val kodePenjualan = jurnalRepository.getConnectedAccounts().firstOrNull { it.functionCode == "PENJUALAN" }?.kodeAkun ?: ""
            val neraca = repositorySwitcher.laporanAkuntansiRepository.getNeraca(
                LocalDate.parse(sampai.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            )
            rows = jurnalRepository.crossCheck(dari, sampai, kodePenjualan) + JurnalRepository.CrossCheckRow(
                "Neraca (Aktiva / Passiva)", neraca.filter { it.namaCategory == "AKTIVA" }.sumOf { it.saldo },
                neraca.filter { it.namaCategory == "PASSIVA" }.sumOf { it.saldo }
            )
        } catch (e: Exception) {
            error = "Gagal cek: ${e.message}"
        }
    }

    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Cross-Check", subtitle = "Cek kesesuaian laporan keuangan dengan data system", onBackClick = onBack,
            actions = ComposableSingletonsCrossCheckScreenKt.`lambda$-1391066873`)
        Row(
            Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically
        ) {
            CustomDateInput(dari, { dari = it }, "Dari", Modifier.weight(1f))
            CustomDateInput(sampai, { sampai = it }, "Sampai", Modifier.weight(1f))
            CustomButton(text = "Cek", onClick = { cek() })
        }
        error?.let { Text(it, color = errorSoft, modifier = Modifier.padding(CommonUiDimens.spacingSm)) }
        LazyColumn(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm)) {
            items(rows) { r ->
                val selisih = r.sistem - r.jurnal
                CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                    Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                        Text(r.nama, fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.3f))
                        Text("Sistem ${formatThousandSeparator(r.sistem)}", Modifier.weight(0.25f), textAlign = TextAlign.End)
                        Text("Jurnal ${formatThousandSeparator(r.jurnal)}", Modifier.weight(0.25f), textAlign = TextAlign.End)
                        Text(
                            if (abs(selisih) < 0.01) "Sesuai" else "Selisih ${formatThousandSeparator(selisih)}",
                            Modifier.weight(0.2f), textAlign = TextAlign.End,
                            color = if (abs(selisih) < 0.01) successSoft else errorSoft, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
