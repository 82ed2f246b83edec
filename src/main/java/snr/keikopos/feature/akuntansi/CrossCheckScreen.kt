/*
 * Reconciles the accounting journals with the operational data and lays the result out as a table.
 * crossCheck reads journal heads and details, sale and purchase heads, connected-account codes and
 * the balance sheet as of now, and builds four CrossCheckRow checks. The screen runs it on each
 * press of Periksa and replaces all rows at once.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import kotlin.math.abs

/** One check: the figure from the transactions against the one in the journals. */
data class CrossCheckRow(val label: String, val sistem: Double, val jurnal: Double) {
    /**
     * Equal within a hundredth: sistem 100.004 against jurnal 100.0 differs by 0.004 and counts as
     * matching.
     */
    val sesuai get() = abs(sistem - jurnal) < 0.01
}

/** Sales and purchases against their journals, transactions not journalled, and the balance sheet. */
suspend fun crossCheck(laporan: LaporanAkuntansiRepository): List<CrossCheckRow> {
    val db = DatabaseHelper.database
    val heads = db.jurnalHeadDao().selectAllList().filter { it.isDeleted == 0 }
    // Details are grouped by noJurnal once, so each journal head finds its lines without
    // rescanning.
    val detail = db.jurnalDetailDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noJurnal }
    fun jurnalOf(sumber: String) = heads.filter { it.sumber == sumber }
    // first() takes only the first value the flow emits, as a one-off list instead of ongoing
    // updates.
    val jual = db.jualDao().selectAllHeads().first()
    val beli = db.beliDao().selectAllHeads().first()
    // Every referensi named by a live journal head; a sale or purchase whose noTrx is in this set
    // counts as journalled.
    val posted = heads.mapNotNull { it.referensi }.toSet()
    val neraca = laporan.getNeraca(System.currentTimeMillis())
    // Maps each function code to its account code; if two live rows share a code, the later one
    // wins.
    val akun = db.connectedAccountDao().selectAllList().filter { it.isDeleted == 0 }.associate { it.functionCode to it.kodeAkun }
    // Adds the kredit (or debet) of lines posted to any of the given accounts, across all journals
    // of one source.
    fun sumOn(sumber: String, codes: List<String?>, kredit: Boolean) = jurnalOf(sumber).sumOf { h ->
        detail[h.noJurnal].orEmpty().filter { it.kodeAkun in codes }.sumOf { if (kredit) it.kredit else it.debet }
    }
    return listOf(
        CrossCheckRow("Penjualan", jual.sumOf { it.total }, sumOn("PENJUALAN", listOf(akun["PENJUALAN"]), true)),
        CrossCheckRow("Pembelian", beli.sumOf { it.total ?: 0.0 }, sumOn("PEMBELIAN", listOf(akun["KAS"], akun["BANK"], akun["HUTANG"]), true)),
        CrossCheckRow("Transaksi belum dijurnal", 0.0, (jual.count { it.noTrx !in posted } + beli.count { it.noTrx !in posted }).toDouble()),
        CrossCheckRow("Neraca (Aktiva / Passiva)", neraca.filter { it.namaCategory == "AKTIVA" }.sumOf { it.saldo },
            neraca.filter { it.namaCategory == "PASSIVA" }.sumOf { it.saldo }),
    )
}

@Composable
fun CrossCheckScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val laporan = LocalRepositorySwitcher.current.laporanAkuntansiRepository
    // Starts empty, so the table shows only its header row until the first check finishes.
    var rows by remember { mutableStateOf<List<CrossCheckRow>>(emptyList()) }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Cross-Check", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Each press launches a fresh check and overwrites the rows when it completes.
            CustomButton(text = "Periksa", onClick = { scope.launch { rows = crossCheck(laporan) } })
            CrossCheckScreenSlots.helpAction(this)
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        Text("Cek kesesuaian laporan keuangan dengan data system")
        Row(Modifier.fillMaxWidth()) { listOf("Pemeriksaan", "Data Sistem", "Jurnal", "Status").forEach { Text(it, Modifier.weight(1f), fontWeight = FontWeight.Bold) } }
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth()) {
                Text(r.label, Modifier.weight(1f)); Text(formatThousandSeparator(r.sistem), Modifier.weight(1f))
                Text(formatThousandSeparator(r.jurnal), Modifier.weight(1f))
                // The difference shown is sistem minus jurnal, in the error color; matching rows
                // use the primary color.
                Text(if (r.sesuai) "Sesuai" else "Selisih ${formatThousandSeparator(r.sistem - r.jurnal)}", Modifier.weight(1f),
                    color = if (r.sesuai) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }
    }
}
