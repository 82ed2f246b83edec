/*
 * Lets the user enter a general journal by hand and saves it through [saveBalancedJurnal]. The
 * screen keeps a list of [JurnalUmumRow] in state, never fewer than two rows. Each row's account
 * comes from a search panel bound to that row's index in searchRow, and amounts are parsed from
 * the text fields. [saveJurnalUmum] drops empty rows, builds the head and lines under a new JURNAL
 * number and returns the first refusal. The screen shows that refusal, or on success resets the
 * rows and description while keeping the date.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.jurnal.saveBalancedJurnal
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/** The account code and normal side, as the account search row names them. */
internal val AkunEntity.kodeAkun get() = kode
/**
 * Aliases that let code read kode and tipeSaldo under the names kodeAkun and normalPost.
 */
internal val AkunEntity.normalPost get() = tipeSaldo

/** One line of a general journal being entered. */
data class JurnalUmumRow(val kodeAkun: String = "", val namaAkun: String = "", val debet: Double = 0.0, val kredit: Double = 0.0, val keterangan: String = "")

/** Saves a general journal (double entry); returns the refusal reason or null when saved. */
suspend fun saveJurnalUmum(tanggal: String, keterangan: String, rows: List<JurnalUmumRow>, userId: String?): String? {
    /**
     * A row counts when it has an account or any non-zero amount. Fully blank rows, such as the
     * two starting rows left untouched, are ignored.
     */
    val lines = rows.filter { it.kodeAkun.isNotBlank() || it.debet != 0.0 || it.kredit != 0.0 }
    if (lines.size < 2) return "Jurnal minimal dua baris"
    val no = IdGenerator.generateTrxNo(TransactionType.JURNAL)
    /**
     * A date-only value gets the current time of day appended: the first 11 characters of the
     * current date-time string, the date and its separator, are dropped, and the rest follows a
     * space. A value of any other length is kept as typed.
     */
    val time = if (tanggal.length == 10) "$tanggal ${DateTimeUtils.getCurrentDateTimeString().drop(11)}" else tanggal
    /**
     * The generated number fills both of the first two head fields. Each line starts with an empty
     * id, which saveBalancedJurnal replaces with the number and position. A blank line description
     * falls back to the journal's description.
     */
    return saveBalancedJurnal(JurnalHeadEntity(no, no, time, keterangan, "JURNAL_UMUM", null, userId, System.currentTimeMillis()),
        lines.map { JurnalDetailEntity("", no, it.kodeAkun, it.namaAkun, it.debet, it.kredit, it.keterangan.ifBlank { keterangan }) })
}

/** Jurnal Umum: manual double entry with account search; F12 saves. */
@Composable
fun JurnalUmumScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val userId = LocalSessionManager.current.getUserId()
    var tanggal by remember { mutableStateOf(DateTimeUtils.getCurrentDateTimeString().take(10)) }
    var keterangan by remember { mutableStateOf("") }
    // Starts with two empty rows, the minimum a journal needs; the delete button never goes below
    // two.
    val rows = remember { mutableStateListOf(JurnalUmumRow(), JurnalUmumRow()) }
    var searchRow by remember { mutableStateOf<Int?>(null) }
    var search by remember { mutableStateOf("") }
    var akunList by remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
    // The message text, paired with whether it is an error; the flag picks the colour below.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Loaded once; only accounts that are not deleted can be picked.
    LaunchedEffect(Unit) { akunList = DatabaseHelper.database.akunDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode } }
    val save: () -> Unit = {
        scope.launch {
            val err = saveJurnalUmum(tanggal, keterangan, rows.toList(), userId)
            message = (err ?: "Jurnal tersimpan") to (err != null)
            // On success the rows go back to two empty ones and the description is cleared, but
            // the date stays for the next entry.
            if (err == null) { rows.clear(); rows.addAll(listOf(JurnalUmumRow(), JurnalUmumRow())); keterangan = "" }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)
            .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.F12) { save(); true } else false },
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Jurnal Umum", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CustomDateInput(value = tanggal, onValueChange = { tanggal = it.take(10) }, label = "Tanggal", modifier = Modifier.width(180.dp))
            OutlinedTextField(keterangan, { keterangan = it }, label = { Text("Keterangan") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        rows.forEachIndexed { i, r ->
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { searchRow = i; search = "" }, modifier = Modifier.weight(2f)) {
                    JurnalUmumScreenSlots.searchIcon()
                    Text(if (r.kodeAkun.isBlank()) "Pilih Akun" else "${r.kodeAkun} - ${r.namaAkun}", maxLines = 1)
                }
                // Commas are stripped before parsing, so "1,500" becomes 1500.0. Text that still
                // fails to parse sets the amount to 0.0, which shows as an empty field.
                OutlinedTextField(if (r.debet == 0.0) "" else formatThousandSeparator(r.debet), { v -> rows[i] = r.copy(debet = v.replace(",", "").toDoubleOrNull() ?: 0.0) },
                    label = { Text("Debet") }, modifier = Modifier.weight(1f), singleLine = true)
                OutlinedTextField(if (r.kredit == 0.0) "" else formatThousandSeparator(r.kredit), { v -> rows[i] = r.copy(kredit = v.replace(",", "").toDoubleOrNull() ?: 0.0) },
                    label = { Text("Kredit") }, modifier = Modifier.weight(1f), singleLine = true)
                OutlinedTextField(r.keterangan, { v -> rows[i] = r.copy(keterangan = v) }, label = { Text("Ket.") }, modifier = Modifier.weight(1f), singleLine = true)
                // After row i is removed, the open search index is shifted so it still points at
                // the same row. Searching row 3 while row 1 is removed moves the index to 2, and
                // removing the searched row closes the search.
                CustomIconButton(icon = Icons.Default.Delete, onClick = { if (rows.size > 2) { rows.removeAt(i); searchRow = searchRow?.let { s -> if (s == i) null else if (s > i) s - 1 else s } } }, tooltip = "Hapus baris", contentDescription = "Hapus baris")
            }
        }
        searchRow?.let { i ->
            OutlinedTextField(search, { search = it }, label = { Text("Cari akun") }, leadingIcon = JurnalUmumScreenSlots.secondSearchIcon,
                modifier = Modifier.fillMaxWidth(), singleLine = true)
            // A blank search lists every account. Otherwise the kode or nama must contain the
            // text, ignoring case.
            val found = akunList.filter { search.isBlank() || it.kode.contains(search, true) || it.nama.contains(search, true) }
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                // Picking an account writes its kode and nama into row i and closes the panel.
                items(found.size) { idx -> CariAkunListItem(found, { kode, nama -> rows[i] = rows[i].copy(kodeAkun = kode, namaAkun = nama); searchRow = null }, idx) }
            }
        }
        val debet = rows.sumOf { it.debet }
        val kredit = rows.sumOf { it.kredit }
        // The difference is shown whenever the totals differ. The totals turn primary only when
        // they match and are above zero.
        Text("Total Debet ${formatThousandSeparator(debet)}  |  Total Kredit ${formatThousandSeparator(kredit)}" +
            if (debet != kredit) "  (selisih ${formatThousandSeparator(debet - kredit)})" else "", fontWeight = FontWeight.Bold,
            color = if (debet == kredit && debet > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        message?.let { (t, isErr) -> Text(t, color = if (isErr) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            OutlinedButton(onClick = { rows.add(JurnalUmumRow()) }, content = JurnalUmumScreenSlots.addRowButtonContent)
            Button(onClick = save, content = JurnalUmumScreenSlots.saveButtonContent)
        }
    }
}
