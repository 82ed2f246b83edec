/*
 * Lists, edits and soft-deletes the carriers kept in the expedisi table. loadExpedisi reads every
 * row, drops the ones marked deleted and sorts the rest by name. saveExpedisi refuses a blank name
 * and otherwise writes a trimmed copy with a fresh updatedAt. ExpedisiScreen keeps the list and an
 * editable form in remembered state. It reloads the list on first composition and after every save
 * or delete, and it reports results through a snackbar whose color comes from toastLevel. A delete
 * only flags the row, so the row leaves the list because loadExpedisi filters on isDeleted == 0.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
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
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

/**
 * The DAO returns every row and the filtering happens in memory. sortedBy uses String's natural
 * order, so it is case-sensitive and an upper-case "Z" sorts before a lower-case "a".
 */
suspend fun loadExpedisi(): List<ExpedisiEntity> =
    DatabaseHelper.database.expedisiDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.namaExpedisi }

/** Saves a carrier; returns the reason it was refused, or null. */
suspend fun saveExpedisi(item: ExpedisiEntity): String? {
    // The blank check runs on the untrimmed name, so a name of only spaces is refused rather than
    // saved as an empty string.
    if (item.namaExpedisi.isBlank()) return "Nama expedisi belum diisi"
    // The id is kept from the form, so a clicked row is written back under its own id and a new
    // form writes under a fresh UUID. Only the name is trimmed; address and phone are stored as
    // typed.
    DatabaseHelper.database.expedisiDao().upsert(item.copy(namaExpedisi = item.namaExpedisi.trim(), updatedAt = System.currentTimeMillis()))
    return null
}

/** Carriers used by purchases: a form (new or the clicked row) beside the list. */
@Composable
fun ExpedisiScreen(onBack: () -> Unit) {
    // The scope is tied to this composition, so reloads and saves still in flight are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The snackbar content reads this value when it draws, so notify must set it before
    // showSnackbar.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val items = remember { mutableStateOf(emptyList<ExpedisiEntity>()) }
    // The initial form has a random id and an empty name, with every other field at its
    // constructor default.
    val form = remember { mutableStateOf(ExpedisiEntity(UUID.randomUUID().toString(), "")) }
    // Each reload replaces the whole list with the filtered, sorted result.
    fun reload() = scope.launch { items.value = loadExpedisi() }
    // showSnackbar suspends until the message is dismissed, which is why each notify runs in its
    // own coroutine instead of blocking the caller.
    fun notify(message: String, level: ToastLevel) = scope.launch { toastLevel.value = level; snackbar.showSnackbar(message) }
    // With the Unit key, the effect runs once each time the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Expedisi", subtitle = "Kelola data expedisi & ongkir", onBack = onBack)
            Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // The inputs copy from f, the value read on this pass. Every keystroke
                        // recomposes, so f is always the latest form when the next change arrives.
                        val f = form.value
                        CustomInput(value = f.namaExpedisi, onValueChange = { form.value = f.copy(namaExpedisi = it) }, label = "Nama Expedisi", modifier = Modifier.fillMaxWidth())
                        CustomInput(value = f.alamat ?: "", onValueChange = { form.value = f.copy(alamat = it) }, label = "Alamat", modifier = Modifier.fillMaxWidth())
                        CustomInput(value = f.telepon ?: "", onValueChange = { form.value = f.copy(telepon = it) }, label = "Telepon", modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            // The form gets a new UUID as well as empty fields, so the next save
                            // inserts a new carrier instead of overwriting the row last clicked.
                            CustomButton(text = "Baru", onClick = { form.value = ExpedisiEntity(UUID.randomUUID().toString(), "") })
                            CustomButton(text = "Simpan", onClick = {
                                scope.launch {
                                    // form.value is read when the coroutine runs, so the save gets
                                    // the form as it stands at click time.
                                    val error = saveExpedisi(form.value)
                                    if (error != null) notify(error, ToastLevel.Warning)
                                    else { notify("Expedisi tersimpan", ToastLevel.Success); form.value = ExpedisiEntity(UUID.randomUUID().toString(), ""); reload() }
                                }
                            })
                        }
                    }
                }
                CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    LazyColumn(Modifier.padding(CommonUiDimens.spacingMd)) {
                        // Keying by id keeps each row's identity stable when reload replaces the
                        // list.
                        items(items.value, key = { it.id }) { e ->
                            Row(Modifier.fillMaxWidth().clickable { form.value = e }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(e.namaExpedisi, style = MaterialTheme.typography.titleSmall)
                                    Text("${e.alamat ?: ""}  ${e.telepon ?: ""}", style = MaterialTheme.typography.bodySmall)
                                }
                                CustomIconButton(icon = Icons.Default.Delete, tooltip = "Hapus", onClick = {
                                    scope.launch { DatabaseHelper.database.expedisiDao().setDeleted(e.id, 1); reload() }
                                })
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
        // The host is declared after the Column inside the Box, so it draws on top of the content
        // at the bottom center.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }
}
