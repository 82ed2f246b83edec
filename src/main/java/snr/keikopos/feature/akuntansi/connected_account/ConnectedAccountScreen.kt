package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.shared.repository.JurnalRepository

/** The program functions that post to an account, with their labels. */
internal val connectedFunctions = listOf(
    "KAS" to "Kas", "BANK" to "Bank (non tunai)", "PIUTANG" to "Piutang Usaha", "HUTANG" to "Hutang Usaha",
    "PENJUALAN" to "Penjualan", "HPP" to "Harga Pokok Penjualan", "PERSEDIAAN" to "Persediaan",
    "STOCK_BAHAN_BAKU" to "Persediaan Bahan Baku", "STOCK_WIP" to "Persediaan Barang Dalam Proses",
    "STOCK_BARANG_JADI" to "Persediaan Barang Jadi", "LABA_DITAHAN" to "Laba Ditahan",
)

/** Akun Default Transaksi: the account each program function posts its journals to. */
@Composable
fun ConnectedAccountScreen(onBack: () -> Unit) {
    val coARepository = LocalRepositorySwitcher.current.getCoARepository()
    val jurnalRepository = remember { JurnalRepository() }
    val akun by remember { coARepository.getAllAkun() }.collectAsState(emptyList())
    var connected by remember { mutableStateOf<List<ConnectedAccountEntity>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(Unit) { connected = jurnalRepository.getConnectedAccounts() }

    // Functions written by other parts of the program (production) are listed too.
    val functions = connectedFunctions + connected.map { it.functionCode }.filter { c -> connectedFunctions.none { it.first == c } }
        .distinct().map { it to it }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Akun Default Transaksi", onBackClick = onBack)
            LazyColumn(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
                items(functions) { (code, label) ->
                    val current = connected.firstOrNull { it.functionCode == code }
                    CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                        Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(0.4f)) {
                                Text(label, fontWeight = FontWeight.Bold)
                                Text(code, style = MaterialTheme.typography.labelSmall)
                            }
                            CustomExposedDropdown(
                                value = current?.let { c -> akun.firstOrNull { it.kode == c.kodeAkun }?.let { "${it.kode} - ${it.nama}" } ?: c.kodeAkun },
                                label = "Akun",
                                options = akun.map { "${it.kode} - ${it.nama}" },
                                modifier = Modifier.weight(0.6f),
                                onValueChange = { picked ->
                                    scope.launch {
                                        jurnalRepository.saveConnectedAccount(
                                            ConnectedAccountEntity(code, picked.substringBefore(" - "), label)
                                        )
                                        connected = jurnalRepository.getConnectedAccounts()
                                        snackbarHostState.showSnackbar("$label: ${picked.substringBefore(" - ")}")
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it) }
    }
}
