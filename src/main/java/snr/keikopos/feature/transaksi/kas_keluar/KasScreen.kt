/*
 * Draws the form and the daily list for cash movements. KasKeluarScreen and KasMasukScreen bind
 * KasScreen to one JenisKas and a help button. KasScreen creates a KasViewModel for that kind,
 * sends every input to its methods and reads back its state. It shows any pending toast message
 * and then clears it through consumeToast. The view model's coroutines are cancelled when the
 * screen leaves, and Escape anywhere on the screen calls onBack.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency

/**
 * With KELUAR, a save debits the chosen account and credits the cash account.
 */
@Composable
fun KasKeluarScreen(onBack: () -> Unit) = KasScreen(JenisKas.KELUAR, onBack, { HelpButton("Kas Keluar") })

/**
 * With MASUK the entries are reversed: the cash account is debited and the chosen account is
 * credited.
 */
@Composable
fun KasMasukScreen(onBack: () -> Unit) = KasScreen(JenisKas.MASUK, onBack, { HelpButton("Kas Masuk") })

/** The form (account, amount, note) and today's list, shared by Kas Keluar, Kas Masuk and Biaya Operasional. */
@Composable
fun KasScreen(jenis: JenisKas, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    val sessionManager = LocalSessionManager.current
    // A new view model is made only when jenis changes. The DisposableEffect is keyed on it, so
    // the old one is cleared, which cancels its scope.
    val viewModel = remember(jenis) { KasViewModel(jenis, sessionManager) }
    DisposableEffect(viewModel) { onDispose { viewModel.clear() } }
    val state = viewModel.state
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the message text. consumeToast sets it back to null after the
    // snackbar ends, so the same text sent again later still triggers a new snackbar.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { snackbarHostState.showSnackbar(it); viewModel.consumeToast() }
    }
    // Preview handlers see keys before the focused input does, so Escape leaves the screen even
    // while typing, and returning true consumes the key.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { onBack(); true } else false
    }) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle stays "No: " with nothing after it until the coroutine in
            // newTransaction has filled noTrx.
            CommonTopAppBar(title = jenis.title, subtitle = "No: ${state.noTrx}", onBack = onBack, actions = actions)
            Row(Modifier.fillMaxWidth().weight(1f).padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // The dropdown works with label strings. onAkunSelected maps the label
                        // back by comparing against akunLabel, so both sides must use that same
                        // function.
                        CustomExposedDropdown(value = state.selectedAkun?.let { KasViewModel.akunLabel(it) } ?: "", label = "Akun",
                            options = state.akunOptions.map { KasViewModel.akunLabel(it) }, onValueChange = viewModel::onAkunSelected,
                            modifier = Modifier.fillMaxWidth())
                        // The raw text is stored; ThousandSeparatorTransformation only changes how
                        // it is displayed. The view model keeps just digits and commas.
                        CustomInput(value = state.nominal, onValueChange = viewModel::onNominalChange, label = "Nominal",
                            modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = ThousandSeparatorTransformation())
                        CustomInput(value = state.keterangan, onValueChange = viewModel::onKeteranganChange, label = "Keterangan",
                            modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardActions = KeyboardActions(onDone = { viewModel.save() }))
                        // The button is disabled while saving, and save also returns early on
                        // isSaving, which covers the keyboard path.
                        CustomButton(text = "Simpan", onClick = viewModel::save, modifier = Modifier.fillMaxWidth(),
                            isLoading = state.isSaving, enabled = !state.isSaving)
                    }
                }
                CommonSurfaceCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                        // The day total sums each item's nominal, and each nominal is the debit
                        // total of one journal.
                        Text("Hari ini: ${formatCurrency(state.history.sumOf { it.nominal })}", style = MaterialTheme.typography.titleMedium)
                        LazyColumn {
                            items(state.history) { item ->
                                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    // drop(11) keeps what follows the first 11 characters.
                                    // loadHistory takes the first 10 characters of the same
                                    // date-time string as the day, so what remains is the part
                                    // after the date.
                                    Text("${item.head.noJurnal}  ${item.head.tanggal.drop(11)}", style = MaterialTheme.typography.labelMedium)
                                    Text("${item.akun}  ${formatCurrency(item.nominal)}")
                                    Text(item.head.keterangan ?: "", style = MaterialTheme.typography.bodySmall)
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
        // The level is read from state when the snackbar draws, next to the message that state
        // carried.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
            CustomToastSnackbar(data, state.toastLevel)
        }
    }
}
