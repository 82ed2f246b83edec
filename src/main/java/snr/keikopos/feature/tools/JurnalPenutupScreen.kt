package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.shared.repository.JurnalRepository

/**
 * Jurnal Penutup: the year-end journal that closes the income and cost accounts of a year into
 * the Laba Ditahan account (Akun Default Transaksi LABA_DITAHAN).
 */
@Composable
internal fun JurnalPenutupScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val jurnalRepository = remember { JurnalRepository() }
    val scope = rememberCoroutineScope()
    val thisYear = LocalDate.now().year
    var tahun by remember { mutableStateOf(thisYear - 1) }
    var message by remember { mutableStateOf("") }
    var isRunning by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Jurnal Penutup", onBackClick = onBack)
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Text("Menutup akun pendapatan dan beban tahun terpilih ke akun Laba Ditahan.")
            CustomExposedDropdown(value = tahun.toString(), label = "Tahun", options = (thisYear downTo thisYear - 5).map { it.toString() },
                onValueChange = { tahun = it.toInt() })
            CustomButton(text = "Buat Jurnal Penutup $tahun", isLoading = isRunning, enabled = !isRunning, onClick = {
                scope.launch {
                    isRunning = true
                    message = try {
                        val laba = jurnalRepository.getConnectedAccounts().firstOrNull { it.functionCode == "LABA_DITAHAN" }?.kodeAkun
                        if (laba == null) "Akun default transaksi LABA_DITAHAN belum diatur (Connected Account)"
                        else jurnalRepository.buatJurnalPenutup(tahun, laba, sessionManager.getUserId())
                            ?.let { "Jurnal penutup ${it.noJurnal} dibuat" } ?: "Tidak ada saldo pendapatan/beban di tahun $tahun"
                    } catch (e: Exception) {
                        "Gagal membuat jurnal penutup: ${e.message}"
                    }
                    isRunning = false
                }
            })
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
