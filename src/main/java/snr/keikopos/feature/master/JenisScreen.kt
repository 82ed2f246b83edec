/*
 * Edits item categories keyed by an upper-case kode. The form and the list share jenisItem, so
 * tapping a row loads it for editing, and the kode field locks while editing. Save and delete
 * return an Outcome to launchAction, and only a success runs reset, which clears the form and
 * reloads the list. Rows are matched by kode both when saving and when deleting.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ItemKeyFunction
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JenisModel
import snr.keikopos.util.DateTimeUtils

/** Master Jenis (item categories): list (F5), add, edit by tapping a row, delete. */
@Composable
fun JenisScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val jenisItem = remember { mutableStateOf(JenisModel(kode = "", nama = "")) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val listJenis = remember { mutableStateOf(emptyList<JenisModel>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Runs only after a successful save or delete, so a failed save keeps what was typed.
    val reset: suspend () -> Unit = { jenisItem.value = JenisModel(kode = "", nama = ""); isEdit.value = false; listJenis.value = loadJenis() }
    LaunchedEffect(Unit) { listJenis.value = loadJenis() }
    // Case-insensitive match on kode or name, with a null name treated as empty; an empty search
    // shows all.
    val shown = listJenis.value.filter {
        it.kode.contains(search.value, true) || (it.nama ?: "").contains(search.value, true)
    }

    MasterScaffold(
        title = "Master Jenis", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); saveJenisAction { r = saveJenis(jenisItem.value, isEdit.value) }; r }, reset) },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); deleteJenisAction { r = deleteJenis(jenisItem.value) }; r }, reset) },
        onNew = { jenisItem.value = JenisModel(kode = "", nama = ""); isEdit.value = false },
        onKey = JenisF5KeyHandler(showListDialog),
        list = {
            items(shown.size, ItemKeyFunction({ (it as JenisModel).kode }, shown), JenisListContentTypeOf(JenisListNoContentType, shown)) { i ->
                MasterListRow(shown[i].kode, shown[i].nama, JenisListEditAction(shown[i], jenisItem, isEdit, isWideScreen, showListDialog))
            }
        }
    ) {
        // The kode is upper-cased as typed and can't be changed in edit mode, since saves and
        // deletes find the row by kode.
        CustomInput(value = jenisItem.value.kode, onValueChange = { if (!isEdit.value) jenisItem.value = jenisItem.value.copy(kode = it.uppercase()) },
            label = "Kode", modifier = Modifier.fillMaxWidth())
        CustomInput(value = jenisItem.value.nama ?: "", onValueChange = { jenisItem.value = jenisItem.value.copy(nama = it) },
            label = "Nama Jenis", modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Only rows with isDeleted 0, sorted by kode; the model keeps kode and name only, without the row
 * id.
 */
internal suspend fun loadJenis(): List<JenisModel> = DatabaseHelper.database.jenisDao().selectAllList()
    .filter { it.isDeleted == 0 }.sortedBy { it.kode }.map { JenisModel(kode = it.kode, nama = it.nama) }

/** Saves [item]; a new row may not take a kode already in use. */
internal suspend fun saveJenis(item: JenisModel, isEdit: Boolean): Outcome {
    if (item.kode.isBlank()) return warn("Kode tidak boleh kosong")
    if (item.nama.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    val dao = DatabaseHelper.database.jenisDao()
    // The lookup is by kode, which is how an edit finds its row again.
    val existing = dao.selectByKode(item.kode)
    // A taken kode only blocks a new row; in edit mode the same lookup is the row being edited.
    if (existing != null && !isEdit) return warn("Kode ${item.kode} sudah digunakan")
    val now = DateTimeUtils.getCurrentDateTimeString()
    // An edit keeps the found row's id and first time field, so it overwrites that row; a new row
    // takes its kode as id and the current time for both time strings.
    dao.upsert(JenisEntity(existing?.id ?: item.kode, item.kode, item.nama, existing?.createdAt ?: now, now, System.currentTimeMillis()))
    return done(if (isEdit) "Berhasil Memperbarui Data Jenis" else "Berhasil Menyimpan Data Jenis")
}

/** Soft delete: the row stays with isDeleted = 1. */
internal suspend fun deleteJenis(item: JenisModel): Outcome {
    val dao = DatabaseHelper.database.jenisDao()
    // The row is found again by kode, because the model holds no id.
    val existing = dao.selectByKode(item.kode) ?: return warn("Data tidak ditemukan")
    dao.setDeleted(existing.id, 1)
    return done("Berhasil Menghapus Data Jenis")
}
