/*
 * Edits the lokasi master, with one row per kode and an upper-cased kode field. Pressing Enter in
 * the kode field runs checkExisting, which loads a stored row into edit mode or clears the id so
 * the next save inserts. Save and delete report through launchAction, and only a success runs
 * reset, which clears the form and reloads the list.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ItemKeyFunction
import snr.keikopos.global.ToastLevel

/** One row of the Lokasi master (outlet or warehouse). */
typealias LokasiMaster = LokasiEntity

/** Master Lokasi: list (F5), add, edit, delete; Enter on the kode loads an existing lokasi. */
@Composable
fun LokasiScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val lokasi = remember { mutableStateOf(LokasiMaster("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val listLokasi = remember { mutableStateOf(emptyList<LokasiMaster>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Runs only after a success, so the form keeps its data when a save is rejected.
    val reset: suspend () -> Unit = { lokasi.value = LokasiMaster("", ""); isEdit.value = false; listLokasi.value = loadLokasi() }
    LaunchedEffect(Unit) { listLokasi.value = loadLokasi() }
    // Case-insensitive match on kode or name, with a null name treated as empty.
    val shown = listLokasi.value.filter { it.kode.contains(search.value, true) || (it.nama ?: "").contains(search.value, true) }
    // A found row replaces the form and turns on edit mode; otherwise the typed fields stay and
    // the id is cleared, so a save inserts a new row instead of overwriting the one loaded before.
    val checkExisting: suspend () -> Unit = {
        val found = DatabaseHelper.database.lokasiDao().selectByKode(lokasi.value.kode)
        isEdit.value = found != null
        lokasi.value = found ?: lokasi.value.copy(id = "")
    }

    MasterScaffold(
        title = "Master Lokasi", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); RunSaveLokasi { r = saveLokasi(lokasi.value, isEdit.value) }(scope); r }, reset) },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); RunDeleteLokasi { r = deleteLokasi(lokasi.value) }(scope); r }, reset) },
        onNew = { lokasi.value = LokasiMaster("", ""); isEdit.value = false },
        onKey = ShowListDialogKeyHandler(showListDialog),
        list = {
            items(shown.size, ItemKeyFunction({ (it as LokasiMaster).kode }, shown), LokasiListContentTypeAt({ it.kode }, shown)) { i ->
                MasterListRow(shown[i].kode, shown[i].nama) {
                    lokasi.value = shown[i]; isEdit.value = true
                    if (!isWideScreen.value) showListDialog.value = false
                }
            }
        }
    ) {
        // Unlike Jenis, the kode stays editable in edit mode; the row keeps its loaded id, so
        // saving with a free new kode renames that row.
        CustomInput(value = lokasi.value.kode, onValueChange = { lokasi.value = lokasi.value.copy(kode = it.uppercase()) },
            label = "Kode Lokasi", modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { scope.launchAction(snackbarHostState, toastLevel, { RunCheckExisting(checkExisting)(scope); warn("") }) }))
        CustomInput(value = lokasi.value.nama ?: "", onValueChange = { lokasi.value = lokasi.value.copy(nama = it) },
            label = "Nama Lokasi", modifier = Modifier.fillMaxWidth())
    }
}

internal suspend fun loadLokasi(): List<LokasiMaster> =
    DatabaseHelper.database.lokasiDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }

internal suspend fun saveLokasi(item: LokasiMaster, isEdit: Boolean): Outcome {
    if (item.kode.isBlank()) return warn("Kode tidak boleh kosong")
    if (item.nama.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    val dao = DatabaseHelper.database.lokasiDao()
    val existing = dao.selectByKode(item.kode)
    // A taken kode is rejected for a new row, and in edit mode too when it belongs to a different
    // row.
    if (existing != null && (!isEdit || existing.id != item.id)) return warn("Kode ${item.kode} sudah digunakan")
    // The id is taken from the row found by kode, else the form's id, else the kode itself, so a
    // new "GDG01" gets id "GDG01".
    dao.upsert(item.copy(id = existing?.id ?: item.id.ifEmpty { item.kode }, changedAt = System.currentTimeMillis()))
    return done(if (isEdit) "Berhasil Memperbarui Data Lokasi" else "Berhasil Menyimpan Data Lokasi")
}

internal suspend fun deleteLokasi(item: LokasiMaster): Outcome {
    val dao = DatabaseHelper.database.lokasiDao()
    // A row never loaded has no id, so it is found by kode; otherwise by id, which also covers a
    // kode edited since loading.
    val existing = (if (item.id.isEmpty()) dao.selectByKode(item.kode) else dao.selectById(item.id)) ?: return warn("Data tidak ditemukan")
    dao.setDeleted(existing.id, 1)
    return done("Berhasil Menghapus Data Lokasi")
}
