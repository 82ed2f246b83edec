/*
 * Edits access levels, each holding its granted rights as one comma-separated string. The list and
 * form share hakAkses, so tapping a row loads it for editing and every checkbox rewrites its akses
 * string. Save and delete go through launchAction, and only a successful result runs reset, which
 * clears the form and reloads the list. A level's id is its trimmed level name when it is first
 * saved.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ItemKeyFunction
import snr.keikopos.global.NullContentType
import snr.keikopos.global.ToastLevel

/** The rights the menus and actions check with hasPermission. */
internal val PERMISSIONS = listOf(
    "Barang", "Jenis", "BOM", "Customer", "Supplier", "Rekanan", "Perusahaan", "Lokasi", "Users", "Akses", "EDC",
    "Biaya", "CoA", "ConnectedAccount", "Penjualan", "Pembelian", "ReturJual", "ReturBeli", "Penyesuaian", "Penggunaan",
    "SPK", "Piutang", "Hutang", "UangMukaSupplier", "BilyetGiro", "KasMasuk", "KasKeluar", "ByOperasional", "Expedisi",
    "JurnalUmum", "ProsesJurnal", "Editing", "Setting", "KelolaDB", "ExportImport", "SyncData", "PrinterTest",
    "LPenjualan", "LPembelian", "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian", "LCustomer",
    "LSupplier", "LStock", "LaporanRekapKasir",
)

/** Hak Akses: one access level per row, with the rights it holds. */
@Composable
fun HakAksesScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val hakAkses = remember { mutableStateOf(HakAksesEntity("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val listHakAkses = remember { mutableStateOf(emptyList<HakAksesEntity>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Runs only after a successful save or delete, so a failed action leaves the form as it was
    // for correction.
    val reset: suspend () -> Unit = { hakAkses.value = HakAksesEntity("", ""); isEdit.value = false; listHakAkses.value = loadHakAkses() }
    LaunchedEffect(Unit) { listHakAkses.value = loadHakAkses() }
    // Filters on level only, case-insensitive; an empty search shows every row.
    val shown = listHakAkses.value.filter { it.level.contains(search.value, true) }
    // Parses the stored string into the rights held: entries are trimmed and empty ones dropped,
    // so "Barang, Jenis,," gives [Barang, Jenis].
    val granted = hakAkses.value.akses.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    MasterScaffold(
        title = "Hak Akses", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launchAction(snackbarHostState, toastLevel, { saveHakAkses(hakAkses.value, isEdit.value) }, reset) },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { deleteHakAkses(hakAkses.value) }, reset) },
        onNew = { hakAkses.value = HakAksesEntity("", ""); isEdit.value = false },
        onKey = ShowListDialogKeyHandler(showListDialog),
        list = {
            items(shown.size, ItemKeyFunction({ (it as HakAksesEntity).id }, shown), { NullContentType(it) }) { i ->
                MasterListRow(shown[i].level, "${shown[i].akses.split(',').count { it.isNotBlank() }} hak akses") {
                    hakAkses.value = shown[i]; isEdit.value = true
                    if (!isWideScreen.value) showListDialog.value = false
                }
            }
        }
    ) {
        CustomInput(value = hakAkses.value.level, onValueChange = { hakAkses.value = hakAkses.value.copy(level = it) },
            label = "Level", modifier = Modifier.fillMaxWidth())
        Text("Hak akses", style = MaterialTheme.typography.titleSmall)
        // A right that is stored but missing from PERMISSIONS gets no checkbox; it stays in the
        // string until a checkbox is toggled, since granted is rebuilt from the whole stored
        // string.
        PERMISSIONS.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every toggle rewrites the whole string from the parsed list, so spaces and empty
                // entries disappear: checking "Jenis" on " Barang," gives "Barang,Jenis".
                Checkbox(checked = p in granted, onCheckedChange = { on ->
                    hakAkses.value = hakAkses.value.copy(akses = (if (on) granted + p else granted - p).joinToString(","))
                })
                Text(p)
            }
        }
    }
}

/**
 * Only rows with isDeleted 0, ordered by level.
 */
internal suspend fun loadHakAkses(): List<HakAksesEntity> =
    DatabaseHelper.database.hakAksesDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.level }

internal suspend fun saveHakAkses(item: HakAksesEntity, isEdit: Boolean): Outcome {
    if (item.level.isBlank()) return warn("Level tidak boleh kosong")
    val dao = DatabaseHelper.database.hakAksesDao()
    // The lookup uses the trimmed level, so " Kasir " clashes with an existing "Kasir".
    val existing = dao.selectByLevel(item.level.trim())
    // Another row with the same level is a duplicate; finding the row itself, with the same id, is
    // a normal edit.
    if (existing != null && existing.id != item.id) return warn("Level ${item.level} sudah ada")
    // A new row's id becomes its trimmed level, so " Kasir " is stored with id and level both
    // "Kasir"; an edited row keeps its id even when its level is renamed.
    dao.upsert(item.copy(id = item.id.ifEmpty { item.level.trim() }, level = item.level.trim(), updatedAt = System.currentTimeMillis()))
    return done(if (isEdit) "Berhasil Memperbarui Hak Akses" else "Berhasil Menyimpan Hak Akses")
}

internal suspend fun deleteHakAkses(item: HakAksesEntity): Outcome {
    // An empty id means the form holds a row that was never saved.
    if (item.id.isEmpty()) return warn("Data tidak ditemukan")
    DatabaseHelper.database.hakAksesDao().setDeleted(item.id, 1)
    return done("Berhasil Menghapus Hak Akses")
}
