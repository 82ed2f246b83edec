/*
 * Maintains expense records whose kode is built from a chosen account header id and a numeric
 * suffix. loadData first ensures the header exists, then refreshes the biaya list, all accounts,
 * and the headers of group BEBAN_GROUP. The account list feeds computeNextSuffix, which proposes
 * the next suffix when a header is picked. Save and delete run through actions built from the same
 * MutableStates and both end by calling loadData.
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.BiayaDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.BiayaRepository

/** Master Biaya (expense accounts): kode = header id + suffix; each one is also a debit account. */
@Composable
fun BiayaScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sessionManager = remember { SessionManager.getInstance() }
    val repositorySwitcher = remember { RepositoryHelper.switcher }
    // The repository is built once from the switcher's isCloud value at first composition, and it
    // is not rebuilt if that value changes later.
    val biayaRepo = remember { BiayaRepository(repositorySwitcher.isCloud) }
    val isWideScreen = AppState.isWideScreenState()
    val biayaItem = remember { mutableStateOf(BiayaModel("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val biayaHeaders = remember { mutableStateOf(emptyList<AkunHeaderEntity>()) }
    val selectedHeader = remember { mutableStateOf<AkunHeaderEntity?>(null) }
    val kodeSuffix = remember { mutableStateOf("") }
    val allAkun = remember { mutableStateOf(emptyList<AkunEntity>()) }
    val headerExpanded = remember { mutableStateOf(false) }
    val listBiaya = remember { mutableStateOf(emptyList<BiayaModel>()) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val focusKode = remember { FocusRequester() }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // ensureHeader runs before anything is read, so the header list below already includes it.
    // first() takes a single emission of each flow, so these lists are snapshots refreshed only by
    // calling loadData again.
    val loadData: suspend () -> Unit = {
        ensureHeader(BIAYA_HEADER)
        listBiaya.value = loadBiaya()
        val coa = repositorySwitcher.getCoARepository()
        allAkun.value = coa.getAllAkun().first()
        biayaHeaders.value = coa.getAllHeaders().first().filter { it.groupId == BEBAN_GROUP }
    }
    // Built once; it captures the state holders rather than their values, so it sees the current
    // form whenever it is invoked.
    val saveBiaya = remember {
        BiayaSaveAction(sessionManager, snackbarHostState, biayaRepo, repositorySwitcher, scope, loadData, focusKode, toastLevel,
            biayaItem, isEdit, selectedHeader, allAkun, kodeSuffix)
    }
    LaunchedEffect(Unit) { loadData() }
    // Case-insensitive match on kode or name; an empty search keeps every row.
    val shown = listBiaya.value.filter { it.kode.contains(search.value, true) || (it.nama ?: "").contains(search.value, true) }
    // The kode is the header id text followed by the suffix, e.g. header 51 with suffix 03 gives
    // 5103. With no header the kode is the suffix alone.
    val setKode = { header: AkunHeaderEntity?, suffix: String ->
        biayaItem.value = biayaItem.value.copy(kode = (header?.id?.toString() ?: "") + suffix)
    }
    val f5 = ShowListOnF5(showListDialog)
    // Key events try the F5 handler first, and the F6 handler runs only when the F5 handler
    // returns false.
    val f6 = HeaderExpandOnF6(headerExpanded)

    // For a new entry, save first rebuilds the kode from header and suffix so it matches what the
    // fields show; in edit mode the loaded kode is kept.
    MasterScaffold(
        title = "Master Biaya", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { if (!isEdit.value && kodeSuffix.value.isNotEmpty()) setKode(selectedHeader.value, kodeSuffix.value); scope.launch { SaveBiayaAction { saveBiaya() }(this) } },
        onDelete = {
            scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); DeleteBiayaAction { r = deleteBiaya(biayaItem.value) }(scope); r }) {
                // After deletion the form is cleared and the data reloaded.
                biayaItem.value = BiayaModel("", ""); isEdit.value = false; loadData()
                // The suffix is computed after the reload, from the refreshed account list, so the
                // next new entry under the same header is ready.
                selectedHeader.value?.let { kodeSuffix.value = computeNextSuffix(allAkun, it.id) }
            }
        },
        onNew = { biayaItem.value = BiayaModel("", ""); isEdit.value = false; kodeSuffix.value = "" },
        onKey = { e: KeyEvent -> f5(e) || f6(e) },
        list = {
            items(shown.size, BiayaItemsKey({ (it as BiayaModel).id }, shown), BiayaItemsContentType(BiayaItemsNullKey, shown)) { i ->
                MasterListRow(shown[i].kode, shown[i].nama,
                    EditBiayaItemAction(shown[i], biayaItem, isEdit, biayaHeaders, selectedHeader, kodeSuffix, isWideScreen, showListDialog))
            }
        }
    ) {
        // Options and the selected value use the same 'id - nama' text, and the choice is mapped
        // back by comparing that text. Picking a header proposes its next suffix. An unmatched
        // value clears the header and leaves the kode as the suffix alone.
        CustomExposedDropdown(value = selectedHeader.value?.let { "${it.id} - ${it.nama}" } ?: "", label = "Header Akun (F6)",
            options = biayaHeaders.value.map { "${it.id} - ${it.nama}" }, onValueChange = { v ->
                val header = biayaHeaders.value.firstOrNull { "${it.id} - ${it.nama}" == v }
                selectedHeader.value = header; headerExpanded.value = false
                if (header != null) kodeSuffix.value = computeNextSuffix(allAkun, header.id)
                setKode(header, kodeSuffix.value)
            }, modifier = Modifier.fillMaxWidth())
        // Non-digits are dropped and the kode is recomputed on every keystroke.
        CustomInput(value = kodeSuffix.value, onValueChange = { kodeSuffix.value = it.filter(Char::isDigit); setKode(selectedHeader.value, kodeSuffix.value) },
            label = "Kode ${selectedHeader.value?.id ?: ""}…", modifier = Modifier.fillMaxWidth().focusRequester(focusKode),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = {
                scope.launch {
                    // Pressing Done looks up the full kode among the current biaya. If a match is
                    // found, that record is loaded for editing just as tapping it in the list
                    // would.
                    CheckExistingAction {
                        loadBiaya().firstOrNull { it.kode == biayaItem.value.kode }?.let {
                            EditBiayaItemAction(it, biayaItem, isEdit, biayaHeaders, selectedHeader, kodeSuffix, isWideScreen, showListDialog)()
                        }
                    }(this)
                }
            }))
        CustomInput(value = biayaItem.value.nama ?: "", onValueChange = { biayaItem.value = biayaItem.value.copy(nama = it) },
            label = "Nama Biaya", modifier = Modifier.fillMaxWidth())
    }
}

/** Expense headers belong to the BEBAN group of the chart of accounts. */
internal const val BEBAN_GROUP = 5

/**
 * Rows flagged deleted are dropped, and sorting is by kode text, so 5101 comes before 52.
 */
internal suspend fun loadBiaya(): List<BiayaModel> =
    BiayaDao(DatabaseHelper.database).selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }.map { it.toModel() }

internal suspend fun deleteBiaya(item: BiayaModel): Outcome {
    // An empty id means the form was not loaded from a stored record, so nothing is deleted.
    if (item.id.isEmpty()) return warn("Data tidak ditemukan")
    BiayaDao(DatabaseHelper.database).setDeleted(item.id, 1)
    // The row is flagged deleted first, and then its kode is passed to retireAkun for the matching
    // account.
    retireAkun(item.kode)
    return done("Berhasil Menghapus Data Biaya")
}
