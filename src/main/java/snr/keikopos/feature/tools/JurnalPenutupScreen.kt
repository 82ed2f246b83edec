package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.jurnal.saveBalancedJurnal
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import java.time.LocalDate

/**
 * Year-end closing journal: moves the year's balance of every income and expense account (groups
 * 4 and 5) to the retained-earnings account (connected as LABA_DITAHAN), once per year.
 */
suspend fun buatJurnalPenutup(tahun: Int, userId: String?): String? {
    val db = DatabaseHelper.database
    val ref = "PENUTUP-$tahun"
    if (db.jurnalHeadDao().selectAllList().any { it.referensi == ref && it.isDeleted == 0 }) return "Jurnal penutup $tahun sudah dibuat"
    val labaDitahan = db.connectedAccountDao().selectAllList().firstOrNull { it.functionCode == "LABA_DITAHAN" && it.isDeleted == 0 }?.kodeAkun
        ?: return "Akun LABA_DITAHAN belum diatur di Akun Default Transaksi"
    val groupOf = db.akunHeaderDao().selectAllList().associate { it.id to it.groupId }
    val akun = db.akunDao().selectAllList().filter { (groupOf[it.headerId] ?: 0) >= 4 }.associateBy { it.kode }
    val heads = db.jurnalHeadDao().selectByPeriod("$tahun-01-01", "$tahun-12-31").map { it.noJurnal }.toSet()
    val saldo = db.jurnalDetailDao().selectAllList().filter { it.isDeleted == 0 && it.noJurnal in heads && it.kodeAkun in akun }
        .groupBy { it.kodeAkun }.mapValues { (_, d) -> d.sumOf { it.debet - it.kredit } }.filterValues { it != 0.0 }
    if (saldo.isEmpty()) return "Tidak ada saldo pendapatan/beban pada tahun $tahun"
    val ket = "Jurnal penutup $tahun"
    val lines = saldo.map { (k, s) -> JurnalDetailEntity("", "", k, akun[k]?.nama ?: k, maxOf(-s, 0.0), maxOf(s, 0.0), ket) }
    val laba = saldo.values.sum()   // debit side: a loss; credit side (negative): a profit
    val no = "JP-$tahun"
    return saveBalancedJurnal(JurnalHeadEntity(no, no, "$tahun-12-31 23:59:59", ket, "JURNAL_PENUTUP", ref, userId, System.currentTimeMillis()),
        lines + JurnalDetailEntity("", no, labaDitahan, "Laba Ditahan", maxOf(laba, 0.0), maxOf(-laba, 0.0), ket))
}

@Composable
fun JurnalPenutupScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val userId = LocalSessionManager.current.getUserId()
    val thisYear = remember { LocalDate.now().year }
    var tahun by remember { mutableStateOf(thisYear.toString()) }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Jurnal Penutup", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        Text("Menutup saldo akun pendapatan dan beban tahun terpilih ke akun Laba Ditahan (tanggal 31 Desember).")
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            CustomExposedDropdown(value = tahun, label = "Tahun", options = (thisYear downTo thisYear - 5).map { it.toString() },
                onSelected = { tahun = it }, modifier = Modifier.width(160.dp))
            CustomButton(text = "Buat Jurnal Penutup", onClick = {
                scope.launch {
                    val err = buatJurnalPenutup(tahun.toInt(), userId)
                    message = (err ?: "Jurnal penutup $tahun dibuat") to (err != null)
                }
            })
        }
        message?.let { (t, e) -> Text(t, color = if (e) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
    }
}
