/*
 * Checks every non-deleted journal against its lines and against the chart of accounts, then lists
 * what it finds. cekJurnal reads the three tables once, groups the lines by journal number, and
 * walks the headers in tanggal order. The screen runs the check only when Periksa is pressed and
 * keeps the result in state, where null means no check has run yet.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import kotlin.math.abs

/** A fault found in the journals. */
data class CekJurnalIssue(val noJurnal: String, val tanggal: String, val masalah: String)

/** Journals whose debit and credit differ, and lines on accounts missing from the chart. */
suspend fun cekJurnal(): List<CekJurnalIssue> {
    val db = DatabaseHelper.database
    /**
     * Deleted accounts are left out of this set, so lines on them are reported as missing
     * accounts.
     */
    val akun = db.akunDao().selectAllList().filter { it.isDeleted == 0 }.map { it.kode }.toSet()
    /**
     * Grouped once so each header finds its lines by key. Lines whose journal has no live header
     * are never examined.
     */
    val details = db.jurnalDetailDao().selectAllList().filter { it.isDeleted == 0 }.groupBy { it.noJurnal }
    /**
     * Headers are sorted by the tanggal text as stored.
     */
    return db.jurnalHeadDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.tanggal }.flatMap { h ->
        val d = details[h.noJurnal].orEmpty()
        // Positive when debit exceeds credit.
        val selisih = d.sumOf { it.debet } - d.sumOf { it.kredit }
        // One journal can produce several issues: one for having no lines, one for an imbalance,
        // and one per line on an unknown account. A difference under 0.01 is ignored, so debits of
        // 100000 against credits of 99999.995 pass, while credits of 99999.5 are reported.
        listOfNotNull(
            if (d.isEmpty()) CekJurnalIssue(h.noJurnal, h.tanggal, "Tidak ada baris jurnal") else null,
            if (abs(selisih) >= 0.01) CekJurnalIssue(h.noJurnal, h.tanggal, "Tidak balance, selisih ${formatThousandSeparator(selisih)}") else null
        ) + d.filter { it.kodeAkun !in akun }.map { CekJurnalIssue(h.noJurnal, h.tanggal, "Akun ${it.kodeAkun} tidak ada di daftar akun") }
    }
}

/** Cek Jurnal: lists unbalanced journals and lines on invalid accounts. */
@Composable
fun CekJurnalScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null until the first check. After that, an empty list means nothing was found.
    var issues by remember { mutableStateOf<List<CekJurnalIssue>?>(null) }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Cek Jurnal", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Each press runs the full check again and replaces the shown result.
            CustomButton(text = "Periksa", onClick = { scope.launch { issues = cekJurnal() } })
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        when {
            issues == null -> Text("Tekan Periksa untuk memeriksa semua jurnal.")
            issues!!.isEmpty() -> Text("Semua jurnal balance dan memakai akun yang valid.", color = MaterialTheme.colorScheme.primary)
            else -> LazyColumn {
                items(issues!!) { i ->
                    Row(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                        // Only the first ten characters of tanggal are shown.
                        Text(i.tanggal.take(10), Modifier.weight(1f)); Text(i.noJurnal, Modifier.weight(1f))
                        Text(i.masalah, Modifier.weight(3f), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
