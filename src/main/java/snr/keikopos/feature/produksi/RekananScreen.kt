/*
 * Manages production partners: loading, saving with a name check, and soft delete, plus the screen
 * that edits them. The screen keeps one RekananModel being edited, an isEdit flag and the loaded
 * list. After every save or delete it resets the form and reloads the list from the database. Wide
 * screens show the list beside the form; narrow screens open it in a dialog from the Daftar
 * button. Messages go through one snackbar whose look follows toastLevel.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.RekananModel
import snr.keikopos.models.toModel

/**
 * Rows marked deleted are left out. Names are sorted in plain String order, so uppercase sorts
 * before lowercase.
 */
suspend fun loadRekanan(): List<RekananModel> =
    DatabaseHelper.database.rekananDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.nama }.map { it.toModel() }

/** Saves a production partner; returns the reason it was refused, or null. */
suspend fun saveRekanan(r: RekananModel): String? {
    // A blank name is refused before anything is written.
    if (r.nama.isBlank()) return "Nama rekanan belum diisi"
    // A model with a blank id gets a new UUID; a model with an id writes under that same id. The
    // name is trimmed, and blank optional fields are stored as null.
    DatabaseHelper.database.rekananDao().upsert(RekananEntity(r.id.ifBlank { UUID.randomUUID().toString() }, r.nama.trim(),
        r.alamat?.ifBlank { null }, r.telepon?.ifBlank { null }, r.jenisProses?.ifBlank { null }, System.currentTimeMillis()))
    return null
}

/**
 * Only sets the deleted flag; loadRekanan then hides the row.
 */
suspend fun deleteRekanan(id: String) = DatabaseHelper.database.rekananDao().setDeleted(id, 1)

/** Production partners (for TITIP orders): a form beside the list; on narrow screens the list is a dialog. */
@Composable
fun RekananScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val isWideScreen = AppState.isWideScreenState()
    val rekananItem = remember { mutableStateOf(RekananModel()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf(emptyList<RekananModel>()) }
    val focusManager = LocalFocusManager.current
    // Clearing isEdit also hides the Hapus button.
    fun reset() { rekananItem.value = RekananModel(); isEdit.value = false }
    // The level is set before showing because the snackbar content reads toastLevel.value.
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and
    // the caller does not wait.
    fun notify(message: String, level: ToastLevel) = scope.launch { toastLevel.value = level; snackbar.showSnackbar(message) }
    // Loads the list once, when the screen enters composition.
    LaunchedEffect(Unit) { list.value = loadRekanan() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Rekanan", subtitle = "Rekanan produksi titip", onBack = onBack,
                actions = RekananScreenSlots.helpAction)
            Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    // The key handler gets the focus manager, so keys pressed inside the form are
                    // seen before the inputs handle them.
                    Column(Modifier.padding(CommonUiDimens.spacingMd).onPreviewKeyEvent(RekananPreviewKeyHandler(focusManager)),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // Every handler copies from this snapshot r, so one edit changes one field
                        // and keeps the others.
                        val r = rekananItem.value
                        CustomInput(value = r.nama, onValueChange = { rekananItem.value = r.copy(nama = it) }, label = "Nama", modifier = Modifier.fillMaxWidth(), singleLine = true)
                        CustomInput(value = r.jenisProses ?: "", onValueChange = { rekananItem.value = r.copy(jenisProses = it) }, label = "Jenis Proses", modifier = Modifier.fillMaxWidth(), singleLine = true)
                        CustomInput(value = r.alamat ?: "", onValueChange = { rekananItem.value = r.copy(alamat = it) }, label = "Alamat", modifier = Modifier.fillMaxWidth(), singleLine = true)
                        CustomInput(value = r.telepon ?: "", onValueChange = { rekananItem.value = r.copy(telepon = it) }, label = "Telepon", modifier = Modifier.fillMaxWidth(), singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomButton(text = "Baru", onClick = { reset() })
                            // On refusal, a warning is shown and the form keeps its input. On
                            // success, the form is cleared and the list is reloaded, so the new or
                            // changed partner shows up.
                            CustomButton(text = "Simpan", onClick = {
                                scope.launch {
                                    runRekananSaveAction {
                                        val error = saveRekanan(rekananItem.value)
                                        if (error != null) notify(error, ToastLevel.Warning)
                                        else { notify("Rekanan tersimpan", ToastLevel.Success); reset(); list.value = loadRekanan() }
                                    }
                                }
                            })
                            if (isEdit.value) CustomButton(text = "Hapus", onClick = { showDelete.value = true })
                            // Daftar is offered only when the list is not already shown beside the
                            // form.
                            if (!isWideScreen.value) CustomButton(text = "Daftar", onClick = { showListDialog.value = true })
                        }
                    }
                }
                // Both cards have weight 1, so a wide screen splits into equal halves for the form
                // and the list.
                if (isWideScreen.value) {
                    CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                        RekananList(list.value, rekananItem, isEdit, isWideScreen, showListDialog)
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }
    // Also checks the width: if the screen becomes wide while the dialog is open, the dialog hides
    // and the list shows beside the form instead.
    if (showListDialog.value && !isWideScreen.value) {
        // The max height keeps the lazy list bounded inside the dialog, so it scrolls instead of
        // growing.
        AlertDialog(onDismissRequest = { showListDialog.value = false }, title = { Text("Daftar Rekanan") },
            text = { Box(Modifier.heightIn(max = 420.dp)) { RekananList(list.value, rekananItem, isEdit, isWideScreen, showListDialog) } },
            confirmButton = {}, dismissButton = { TextButton(onClick = { showListDialog.value = false }) { Text("Tutup") } })
    }
    if (showDelete.value) {
        // The dialog names the partner now in the form, and the delete uses that same item's id.
        CustomDialog(title = "Hapus rekanan?", message = rekananItem.value.nama, buttonCount = 2, onDeny = { showDelete.value = false }, onConfirm = {
            showDelete.value = false
            scope.launch { runRekananDeleteAction { deleteRekanan(rekananItem.value.id); reset(); list.value = loadRekanan() } }
        })
    }
}

@Composable
private fun RekananList(
    items: List<RekananModel>, rekananItem: MutableState<RekananModel>, isEdit: MutableState<Boolean>,
    isWideScreen: androidx.compose.runtime.State<Boolean>, showListDialog: MutableState<Boolean>
) {
    LazyColumn(Modifier.padding(CommonUiDimens.spacingMd)) {
        // Items are keyed by id, so rows keep their identity across reloads. Ids must be unique,
        // because LazyColumn does not accept duplicate keys.
        items(items, key = { it.id }) { r ->
            Column(Modifier.fillMaxWidth().clickable(onClick = RekananListItemClickAction(r, rekananItem, isEdit, isWideScreen, showListDialog)).padding(vertical = 6.dp)) {
                Text(r.nama, style = MaterialTheme.typography.titleSmall)
                // Missing fields show as empty text, so the spacing stays even.
                Text("${r.jenisProses ?: ""}  ${r.alamat ?: ""}  ${r.telepon ?: ""}", style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
        }
    }
}
