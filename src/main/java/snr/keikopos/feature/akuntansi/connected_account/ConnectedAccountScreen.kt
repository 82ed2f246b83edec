/*
 * Lets the user link each transaction function in [connectedFunctions] to an account and saves
 * those links. The screen loads live accounts and live links once and keeps them in a map from
 * function code to account kode. Each dropdown pick changes that map, and Simpan writes the whole
 * map with [saveConnectedAccounts]. Nothing is written before Simpan, so closing the screen
 * without it discards the picks.
 */
package snr.keikopos.feature.akuntansi.connected_account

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
import androidx.compose.runtime.LaunchedEffect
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
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton

/** The program functions that post to an account (journal processing and production). */
val connectedFunctions = listOf(
    "KAS" to "Kas (penjualan/pembelian tunai)", "BANK" to "Bank (non tunai)", "PIUTANG" to "Piutang Usaha",
    "HUTANG" to "Hutang Usaha", "PENJUALAN" to "Pendapatan Penjualan", "HPP" to "Harga Pokok Penjualan",
    "PERSEDIAAN" to "Persediaan Barang", "STOCK_BAHAN_BAKU" to "Persediaan Bahan Baku",
    "STOCK_WIP" to "Persediaan Barang Dalam Proses", "STOCK_BARANG_JADI" to "Persediaan Barang Jadi",
    "LABA_DITAHAN" to "Laba Ditahan (jurnal penutup)",
)

/** Saves the account of each function code (a blank account removes the link). */
suspend fun saveConnectedAccounts(map: Map<String, String>) {
    val dao = DatabaseHelper.database.connectedAccountDao()
    // Each entry becomes one link row, with the function's description from [connectedFunctions]
    // (null for a code not in that list). A blank kode is still written but flagged deleted, so
    // choosing the empty option removes the link. Only codes present in the map are written.
    map.forEach { (code, kode) -> dao.upsert(ConnectedAccountEntity(code, kode, connectedFunctions.toMap()[code], if (kode.isBlank()) 1 else 0)) }
}

/** "Akun Default Transaksi": the account each transaction function posts to. */
@Composable
fun ConnectedAccountScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var akun by remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
    var map by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        val db = DatabaseHelper.database
        // Deleted accounts are left out, so a link to one shows its raw kode through [label].
        akun = db.akunDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }
        // Deleted links are skipped, so their functions start with an empty choice.
        map = db.connectedAccountDao().selectAllList().filter { it.isDeleted == 0 }.associate { it.functionCode to it.kodeAkun }
    }
    // Maps an account kode to its "kode - nama" display text, or to the kode itself when no loaded
    // account has it.
    val label = { k: String -> akun.firstOrNull { it.kode == k }?.let { "${it.kode} - ${it.nama}" } ?: k }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Akun Default Transaksi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The confirmation is set only after the write finishes, and it stays on screen after
            // that.
            CustomButton(text = "Simpan", onClick = { scope.launch { saveConnectedAccounts(map); message = "Akun default tersimpan" } })
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.primary)
        LazyColumn(Modifier.weight(1f)) {
            items(connectedFunctions) { (code, desc) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(desc, modifier = Modifier.weight(1f))
                    // The leading empty option clears a link: its text holds no " - ", so
                    // substringBefore returns the empty string and the map gets a blank kode. A
                    // picked "kode - nama" keeps only the part before " - ".
                    CustomExposedDropdown(value = map[code]?.let(label) ?: "", label = code, options = listOf("") + akun.map { "${it.kode} - ${it.nama}" },
                        onSelected = { s -> map = map + (code to s.substringBefore(" - ")) }, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
