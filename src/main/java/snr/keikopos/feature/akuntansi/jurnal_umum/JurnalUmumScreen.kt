package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.feature.akuntansi.jurnal.JurnalViewModel
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import java.time.LocalDate

/** Jurnal Umum: a manual double-entry journal of as many lines as needed; F12 saves. */
@Composable
fun JurnalUmumScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val viewModel = LocalSessionManager.current.let { sm -> remember { JurnalViewModel(sm, repositorySwitcher) } }
    val akun by remember { repositorySwitcher.getCoARepository().getAllAkun() }.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var tanggal by remember { mutableStateOf(LocalDate.now().toString()) }
    var keterangan by remember { mutableStateOf("") }
    val rows = remember { mutableStateListOf(JurnalDetailEntity("", "", ""), JurnalDetailEntity("", "", "")) }
    var pickFor by remember { mutableStateOf<Int?>(null) }

    fun simpan() = scope.launch {
        val error = viewModel.simpanJurnalUmum(tanggal, keterangan, rows.toList())
        if (error == null) {
            rows.clear(); rows.add(JurnalDetailEntity("", "", "")); rows.add(JurnalDetailEntity("", "", "")); keterangan = ""
        }
        snackbarHostState.showSnackbar(error ?: "Jurnal tersimpan")
    }

    Box(Modifier.fillMaxSize().onPreviewKeyEvent {
        if (it.type == KeyEventType.KeyDown && it.key == Key.F12) { simpan(); true } else false
    }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = CommonUiDimens.spacingLg)) {
            CommonTopAppBar(title = "Jurnal Umum", onBackClick = onBack)
            Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal", Modifier.weight(0.3f))
                CustomInput(keterangan, { keterangan = it }, "Keterangan", Modifier.weight(0.7f))
            }
            rows.forEachIndexed { i, r ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingSm, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CustomInput(
                        if (r.kodeAkun.isBlank()) "" else "${r.kodeAkun} - ${r.namaAkun}", {}, "Akun", Modifier.weight(0.35f),
                        readOnly = true,
                        trailingIcon = { IconButton({ pickFor = i }, content = ComposableSingletonsJurnalUmumScreen.lambda254250908) }
                    )
                    CustomInput(plain(r.debet),
                        { rows[i] = r.copy(debet = toDoubleLocale(it), kredit = 0.0) }, "Debet", Modifier.weight(0.2f))
                    CustomInput(plain(r.kredit),
                        { rows[i] = r.copy(kredit = toDoubleLocale(it), debet = 0.0) }, "Kredit", Modifier.weight(0.2f))
                    CustomInput(r.keterangan, { rows[i] = r.copy(keterangan = it) }, "Keterangan", Modifier.weight(0.25f))
                    IconButton({ if (rows.size > 2) rows.removeAt(i) }) { androidx.compose.material3.Icon(Icons.Default.Delete, "Hapus baris") }
                }
            }
            Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ rows.add(JurnalDetailEntity("", "", "")) }, content = ComposableSingletonsJurnalUmumScreen.lambda1753135586)
                Text("Debet ${formatThousandSeparator(rows.sumOf { it.debet })}   Kredit ${formatThousandSeparator(rows.sumOf { it.kredit })}",
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = CommonUiDimens.spacingMd))
                Button({ simpan() }, content = ComposableSingletonsJurnalUmumScreen.lambda513555616)
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it) }
    }

    pickFor?.let { index ->
        var cari by remember { mutableStateOf("") }
        val found = akun.filter { it.kode.contains(cari, true) || it.nama.contains(cari, true) }
        AlertDialog(
            onDismissRequest = { pickFor = null },
            title = { Text("Cari Akun") },
            text = {
                Column {
                    CustomInput(cari, { cari = it }, "Kode / nama akun", leadingIcon = ComposableSingletonsJurnalUmumScreen.lambda651524828)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(found.size) { i ->
                            CariAkunListItem(found, { kode, nama ->
                                rows[index] = rows[index].copy(kodeAkun = kode, namaAkun = nama); pickFor = null
                            }, i)
                        }
                    }
                }
            },
            confirmButton = { TextButton({ pickFor = null }) { Text("Tutup") } }
        )
    }
}

/** An amount as typed in a field: digits only, blank for zero. */
private fun plain(v: Double) = if (v > 0) java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString() else ""
