/*
 * Master supplier editor built on MasterScaffold. The list shows loadSupplier's non-deleted rows
 * filtered by the search text, and tapping a row loads that entity into form state in edit mode.
 * Save and Delete run saveSupplier or deleteSupplier through launchAction with reset, which blanks
 * the form and reloads the list. Enter on the kode field runs checkSupplier, which either
 * generates a new kode or switches to an existing supplier. Deleting only sets the isDeleted flag,
 * and loadSupplier hides flagged rows.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ItemKeyFunction
import snr.keikopos.global.NullContentType
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.DateTimeUtils

/** Master Supplier: list (F5), add (Enter on an empty kode gives the next SPLnnnn), edit, delete. */
@Composable
fun SupplierScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val supplier = remember { mutableStateOf(SupplierEntity("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val listSupplier = remember { mutableStateOf(emptyList<SupplierEntity>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Reloads from the database rather than patching the list, so the list reflects exactly what
    // save or delete wrote.
    val reset: suspend () -> Unit = { supplier.value = SupplierEntity("", ""); isEdit.value = false; listSupplier.value = loadSupplier() }
    LaunchedEffect(Unit) { listSupplier.value = loadSupplier() }
    // Recomputed on every recomposition. Matching is case-insensitive, a null nama counts as
    // empty, and an empty search matches every row.
    val shown = listSupplier.value.filter { it.kode.contains(search.value, true) || (it.nama ?: "").contains(search.value, true) }

    MasterScaffold(
        title = "Master Supplier", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launchAction(snackbarHostState, toastLevel, { saveSupplier(supplier.value, isEdit.value) }, reset) },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { deleteSupplier(supplier.value) }, reset) },
        onNew = { supplier.value = SupplierEntity("", ""); isEdit.value = false },
        onKey = ShowListDialogKeyHandler(showListDialog),
        list = {
            items(shown.size, ItemKeyFunction({ (it as SupplierEntity).kode }, shown), { NullContentType(it) }) { i ->
                MasterListRow(shown[i].kode + " - " + (shown[i].nama ?: ""), shown[i].alamat) {
                    // The form takes the whole entity including its id, which saveSupplier
                    // compares with the row found by kode. The list dialog closes only on narrow
                    // screens.
                    supplier.value = shown[i]; isEdit.value = true
                    if (!isWideScreen.value) showListDialog.value = false
                }
            }
        }
    ) {
        // Kode is upper-cased on every keystroke, so kode lookups see upper-case text. The empty
        // warn only gives launchAction an Outcome after checkSupplier has run.
        CustomInput(value = supplier.value.kode, onValueChange = { supplier.value = supplier.value.copy(kode = it.uppercase()) },
            label = "Kode Supplier", modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { scope.launchAction(snackbarHostState, toastLevel, { checkSupplier(supplier, isEdit); warn("") }) }))
        SupplierField("Nama", supplier.value.nama) { supplier.value = supplier.value.copy(nama = it) }
        SupplierField("Alamat", supplier.value.alamat) { supplier.value = supplier.value.copy(alamat = it) }
        SupplierField("Telepon", supplier.value.telepon) { supplier.value = supplier.value.copy(telepon = it) }
        SupplierField("Email", supplier.value.email) { supplier.value = supplier.value.copy(email = it) }
        SupplierField("NPWP", supplier.value.npwp) { supplier.value = supplier.value.copy(npwp = it) }
        SupplierField("Contact Person", supplier.value.cp) { supplier.value = supplier.value.copy(cp = it) }
        SupplierField("Catatan", supplier.value.notes) { supplier.value = supplier.value.copy(notes = it) }
    }
}

@Composable
internal fun SupplierField(label: String, value: String?, onChange: (String) -> Unit) =
    CustomInput(value = value ?: "", onValueChange = onChange, label = label, modifier = Modifier.fillMaxWidth())

/**
 * Filters isDeleted == 0 in memory and sorts by kode in plain string order.
 */
internal suspend fun loadSupplier(): List<SupplierEntity> =
    DatabaseHelper.database.supplierDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }

/** Empty kode: the next SPLnnnn; otherwise an existing supplier with that kode is loaded for editing. */
internal suspend fun checkSupplier(supplier: MutableState<SupplierEntity>, isEdit: MutableState<Boolean>) {
    val dao = DatabaseHelper.database.supplierDao()
    if (supplier.value.kode.isBlank()) {
        // The kodes passed to nextKode come from selectAllList unfiltered, so soft-deleted
        // suppliers are included, unlike in loadSupplier.
        supplier.value = supplier.value.copy(kode = nextKode("SPL", dao.selectAllList().map { it.kode }))
        isEdit.value = false
    } else dao.selectByKode(supplier.value.kode)?.let { supplier.value = it; isEdit.value = true }
}

internal suspend fun saveSupplier(item: SupplierEntity, isEdit: Boolean): Outcome {
    if (item.kode.isBlank()) return warn("Kode tidak boleh kosong")
    if (item.nama.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    val dao = DatabaseHelper.database.supplierDao()
    val existing = dao.selectByKode(item.kode)
    // A kode clash is refused when adding, or when editing and the row holding that kode has
    // another id. Editing a supplier under its own kode passes.
    if (existing != null && (!isEdit || existing.id != item.id)) return warn("Kode ${item.kode} sudah digunakan")
    // For a new supplier existing is null, so the id becomes the kode and createdAt is now.
    // Editing keeps the stored id and createdAt. If the kode was changed to an unused one, the
    // item's own id and createdAt are used.
    val original = if (isEdit && existing == null) item else existing
    dao.upsert(item.copy(id = original?.id ?: item.kode, createdAt = original?.createdAt ?: DateTimeUtils.getCurrentDateTimeString(),
        changedAt = System.currentTimeMillis()))
    return done(if (isEdit) "Berhasil Memperbarui Data Supplier" else "Berhasil Menyimpan Data Supplier")
}

internal suspend fun deleteSupplier(item: SupplierEntity): Outcome {
    val dao = DatabaseHelper.database.supplierDao()
    // An empty id means the form was never loaded from a row, so the supplier is looked up by kode
    // instead. No match returns a warning and nothing changes.
    val existing = (if (item.id.isEmpty()) dao.selectByKode(item.kode) else dao.selectById(item.id)) ?: return warn("Data tidak ditemukan")
    dao.setDeleted(existing.id, 1)
    return done("Berhasil Menghapus Data Supplier")
}
