/*
 * Keeps a register of giros. A form on the left records a new giro; a list on the right shows the
 * giros with the chosen status and lets one still in circulation be cleared or rejected. The three
 * top-level functions hold the data rules and the database calls. The screen only collects input,
 * calls those functions in its coroutine scope, shows any refusal text as a toast and reloads the
 * list. The amount is held apart from the form as digit text and joined to it only when saving.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale

/** Giros of the register with [status] ("Semua" for all), newest first. */
suspend fun loadBilyetGiro(status: String): List<BilyetGiroEntity> =
    DatabaseHelper.database.bilyetGiroDao().selectAllList()
        .filter { it.isDeleted == 0 && (status == "Semua" || it.status == status) }
        .sortedByDescending { it.createdAt }

/** Records a giro received (MASUK) or handed over (KELUAR); returns the reason it was refused, or null. */
suspend fun saveBilyetGiro(bg: BilyetGiroEntity): String? {
    // Checks run in order and stop at the first failure, so a blank number is reported even when
    // the amount is also zero.
    if (bg.nomorBG.isBlank()) return "Nomor BG belum diisi"
    if (bg.nominal <= 0.0) return "Nominal harus lebih dari 0"
    // Every save stamps createdAt with the current time and resets isSynced to 0. The upsert is
    // keyed on the id, so saving the same id again replaces the row and moves it to the top of the
    // newest-first list.
    DatabaseHelper.database.bilyetGiroDao().upsert(bg.copy(createdAt = System.currentTimeMillis(), isSynced = 0))
    return null
}

/** A giro in circulation (BEREDAR) is cleared (CAIR) or rejected (DITOLAK); a settled one stays as it is. */
suspend fun setBilyetGiroStatus(bg: BilyetGiroEntity, status: String): String? {
    // The check uses the status of the passed copy rather than a fresh read from the database.
    if (bg.status != "BEREDAR") return "BG ${bg.nomorBG} sudah ${bg.status}"
    DatabaseHelper.database.bilyetGiroDao().upsert(bg.copy(status = status, isSynced = 0))
    return null
}

@Composable
fun BilyetGiroScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Warnings and successes share one snackbar; this level is set just before each message so the
    // toast shows the matching style.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val filter = remember { mutableStateOf("BEREDAR") }
    val items = remember { mutableStateOf(emptyList<BilyetGiroEntity>()) }
    // Each new form gets a fresh random id, so a save after a reset inserts a new row instead of
    // overwriting the previous one.
    fun newForm() = BilyetGiroEntity(UUID.randomUUID().toString(), "", jenis = "MASUK", referensiModul = "MANUAL", userId = sessionManager.getUserId())
    val form = remember { mutableStateOf(newForm()) }
    val nominal = remember { mutableStateOf("") }
    // Loads with the filter value that is current when the coroutine runs; it is called after
    // every change to the register.
    fun reload() = scope.launch { items.value = loadBilyetGiro(filter.value) }
    // A null message, which is what the save and status functions return on success, shows
    // nothing.
    fun notify(message: String?, level: ToastLevel) = scope.launch { if (message != null) { toastLevel.value = level; snackbar.showSnackbar(message) } }
    // Keyed on the filter, so the list loads on first show and again after every status choice.
    LaunchedEffect(filter.value) { reload() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Bilyet Giro", subtitle = "Daftar giro masuk dan keluar", onBack = onBack)
            Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(0.4f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // Each onValueChange copies this snapshot f, so changing one field keeps
                        // the others as they were at the last composition.
                        val f = form.value
                        CustomExposedDropdown(value = f.jenis ?: "MASUK", label = "Jenis", options = listOf("MASUK", "KELUAR"),
                            onValueChange = { form.value = f.copy(jenis = it) }, modifier = Modifier.fillMaxWidth())
                        CustomInput(value = f.nomorBG, onValueChange = { form.value = f.copy(nomorBG = it) }, label = "Nomor BG", modifier = Modifier.fillMaxWidth())
                        CustomInput(value = f.namaBank ?: "", onValueChange = { form.value = f.copy(namaBank = it) }, label = "Bank", modifier = Modifier.fillMaxWidth())
                        // Only digits are kept, so the text is always a whole number. The
                        // separator transformation changes only how it looks, not the stored text.
                        CustomInput(value = nominal.value, onValueChange = { nominal.value = it.filter(Char::isDigit) }, label = "Nominal",
                            visualTransformation = ThousandSeparatorTransformation(), modifier = Modifier.fillMaxWidth())
                        CustomInput(value = f.tanggalTerima ?: "", onValueChange = { form.value = f.copy(tanggalTerima = it) }, label = "Tanggal Terima (yyyy-MM-dd)", modifier = Modifier.fillMaxWidth())
                        CustomInput(value = f.tanggalCair ?: "", onValueChange = { form.value = f.copy(tanggalCair = it) }, label = "Jatuh Tempo (yyyy-MM-dd)", modifier = Modifier.fillMaxWidth())
                        // On success the form and amount are cleared and the list is reloaded; on
                        // refusal the input stays so it can be corrected.
                        CustomButton(text = "Simpan", modifier = Modifier.fillMaxWidth(), onClick = {
                            scope.launch {
                                // The amount text is converted to a number only here, and
                                // saveBilyetGiro then refuses anything not above zero.
                                val error = saveBilyetGiro(form.value.copy(nominal = nominal.value.toDoubleLocale()))
                                if (error != null) notify(error, ToastLevel.Warning)
                                else { notify("BG tersimpan", ToastLevel.Success); form.value = newForm(); nominal.value = ""; reload() }
                            }
                        })
                    }
                }
                CommonSurfaceCard(modifier = Modifier.weight(0.6f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                        CustomExposedDropdown(value = filter.value, label = "Status", options = listOf("BEREDAR", "CAIR", "DITOLAK", "Semua"),
                            onValueChange = { filter.value = it }, modifier = Modifier.fillMaxWidth())
                        LazyColumn {
                            // Rows are keyed by giro id, so the list keeps each row's identity
                            // when a reload reorders it.
                            items(items.value, key = { it.id }) { bg ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text("${bg.nomorBG}  ${bg.namaBank ?: ""}  [${bg.jenis ?: ""}]", style = MaterialTheme.typography.titleSmall)
                                        Text("Rp ${formatThousandSeparator(bg.nominal)}  jatuh tempo ${bg.tanggalCair ?: "-"}  ${bg.status}  ${bg.referensiModul ?: ""}",
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    // Cair and Tolak are offered only for giros still in
                                    // circulation. Each button reports a refusal as a warning and
                                    // reloads in either case, so a giro whose status changed drops
                                    // out of a BEREDAR list.
                                    if (bg.status == "BEREDAR") {
                                        CustomButton(text = "Cair", onClick = { scope.launch { notify(setBilyetGiroStatus(bg, "CAIR"), ToastLevel.Warning); reload() } })
                                        CustomButton(text = "Tolak", onClick = { scope.launch { notify(setBilyetGiroStatus(bg, "DITOLAK"), ToastLevel.Warning); reload() } })
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
        // Placed in the Box over both cards at the bottom centre and drawn with the current
        // toastLevel.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }
}
