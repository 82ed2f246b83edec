/*
 * Maintains the EDC master, where each row pairs an account number under the 111102 prefix with a
 * bank name. On first composition newEdc reloads the EDC rows and the full account list, then
 * proposes the next free suffix. The form edits only the digits after the prefix and rebuilds the
 * full account number on every keystroke. Save, delete and the Enter lookup all run in the
 * screen's coroutine scope and write back into the same state holders. A delete marks the EDC row
 * deleted and retires its account.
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
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.EdcDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.EDCModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.EDCRepository

/** Master EDC (card machines / bank accounts); each one is also a debit account under 111102. */
@Composable
fun EDCScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sessionManager = remember { SessionManager.getInstance() }
    val repositorySwitcher = remember { RepositoryHelper.switcher }
    // The repository is built once with the cloud flag read at first composition; later changes to
    // the switcher don't rebuild it.
    val edcRepo = remember { EDCRepository(repositorySwitcher.isCloud) }
    val isWideScreen = AppState.isWideScreenState()
    // The EDC being edited; its noAccount is always EDC_PREFIX plus edcSuffix while the suffix
    // field drives it.
    val edcItem = remember { mutableStateOf(EDCModel("", "")) }
    // Only the digits typed after EDC_PREFIX, kept apart so the prefix itself can't be edited.
    val edcSuffix = remember { mutableStateOf("") }
    val isEdit = remember { mutableStateOf(false) }
    // Guards onSave so a second tap while a save is still running starts no second save.
    val isProcessing = remember { mutableStateOf(false) }
    val allAkun = remember { mutableStateOf(emptyList<AkunEntity>()) }
    val listEdc = remember { mutableStateOf(emptyList<EDCModel>()) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val focusNoAccount = remember { FocusRequester() }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // The header is ensured before anything reads accounts, so the EDC header exists even in a
    // fresh database; the account list is the first value the CoA repository's flow emits.
    val loadData: suspend () -> Unit = {
        ensureHeader(EDC_HEADER)
        listEdc.value = loadEdc()
        allAkun.value = repositorySwitcher.getCoARepository().getAllAkun().first()
    }
    // loadData must finish before computeNextSuffix, because the suffix is derived from the
    // allAkun list it has just refreshed.
    val newEdc: suspend () -> Unit = {
        loadData(); isEdit.value = false
        edcSuffix.value = computeNextSuffix(allAkun)
        edcItem.value = EDCModel("", "").copy(noAccount = EDC_PREFIX + edcSuffix.value)
    }
    LaunchedEffect(Unit) { newEdc() }
    // Case-insensitive match on account number or bank, with a null bank treated as empty; an
    // empty search matches every row, since every string contains "".
    val shown = listEdc.value.filter { it.noAccount.contains(search.value, true) || (it.bank ?: "").contains(search.value, true) }

    MasterScaffold(
        title = "Master EDC", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = {
            if (!isProcessing.value) scope.launch {
                saveEdc(sessionManager, snackbarHostState, edcRepo, repositorySwitcher, scope, loadData, focusNoAccount, toastLevel,
                    edcSuffix, edcItem, isProcessing, isEdit, allAkun)
            }
        },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); deleteEdc { r = deleteEdcItem(edcItem.value) }; r }, newEdc) },
        onNew = { scope.launch { newEdc() } },
        onKey = EdcF5KeyHandler(showListDialog),
        list = {
            items(shown.size, EdcItemsKey({ (it as EDCModel).id }, shown), EdcItemsContentType(EdcItemsNullKey, shown)) { i ->
                MasterListRow(shown[i].noAccount, shown[i].bank, EdcListItemClick(shown[i], edcItem, isEdit, edcSuffix, isWideScreen, showListDialog))
            }
        }
    ) {
        // Non-digits are dropped before the account number is rebuilt, for example typing "12a3"
        // gives suffix "123" and noAccount "111102123". On Enter, an EDC already holding that
        // number is loaded and the form switches to edit mode.
        CustomInput(value = edcSuffix.value, onValueChange = {
            edcSuffix.value = it.filter(Char::isDigit); edcItem.value = edcItem.value.copy(noAccount = EDC_PREFIX + edcSuffix.value)
        }, label = "No. Akun $EDC_PREFIX…", modifier = Modifier.fillMaxWidth().focusRequester(focusNoAccount),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = {
                scope.launch { checkExistingEdc { checkEdc(edcItem.value.noAccount)?.let { edcItem.value = it; isEdit.value = true } } }
            }))
        CustomInput(value = edcItem.value.bank ?: "", onValueChange = { edcItem.value = edcItem.value.copy(bank = it) },
            label = "Nama Bank", modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Only rows with isDeleted 0, ordered by account number, converted to models.
 */
internal suspend fun loadEdc(): List<EDCModel> =
    EdcDao(DatabaseHelper.database).selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.noAccount }.map { it.toModel() }

/** The EDC already holding account [noAccount], if any. */
internal suspend fun checkEdc(noAccount: String): EDCModel? = loadEdc().firstOrNull { it.noAccount == noAccount }

internal suspend fun deleteEdcItem(item: EDCModel): Outcome {
    // A row never saved has an empty id, so there is nothing to delete.
    if (item.id.isEmpty()) return warn("Data tidak ditemukan")
    EdcDao(DatabaseHelper.database).setDeleted(item.id, 1)
    // The row is only flagged deleted, and its account stays in the CoA but goes inactive.
    retireAkun(item.noAccount)
    return done("Berhasil Menghapus Data EDC")
}
