/*
 * Master user editor built on MasterScaffold. The list shows loadUsers filtered by search on
 * userId or userName, a row tap hands the user to EditUserItemAction, and the level dropdown is
 * filled once from loadHakAkses. Save and Delete wrap saveUser or deleteUser in SaveUserLaunch or
 * DeleteUserLaunch and pass the resulting Outcome to launchAction together with reset. Enter on
 * User ID runs checkUser to switch between new and edit. Rows are UserEntity in the database and
 * UsersModel in the form, with null text turned into empty strings.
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.UsersModel

/**
 * An empty id marks a user not yet saved: saveUser gives it a random UUID and deleteUser refuses
 * it.
 */
private fun emptyUser() = UsersModel(id = "", userId = "", userName = "", password = "", level = "", rowVersion = 0, isDeleted = 0)

/** Master User: accounts that sign in at the till, each with an access level (Hak Akses). */
@Composable
fun UserScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val userItem = remember { mutableStateOf(emptyUser()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val listUser = remember { mutableStateOf(emptyList<UsersModel>()) }
    val levels = remember { mutableStateOf(emptyList<String>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val reset: suspend () -> Unit = { userItem.value = emptyUser(); isEdit.value = false; listUser.value = loadUsers() }
    // Runs once per entry into the screen. levels stays empty until this finishes, so the dropdown
    // has no options before then.
    LaunchedEffect(Unit) { listUser.value = loadUsers(); levels.value = loadHakAkses().map { it.level } }
    val shown = listUser.value.filter { it.userId.contains(search.value, true) || it.userName.contains(search.value, true) }

    MasterScaffold(
        title = "Master User", onBack = onBack, isWideScreen = isWideScreen.value,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); with(SaveUserLaunch { r = saveUser(userItem.value, isEdit.value) }) { scope() }; r }, reset) },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { var r = warn(""); with(DeleteUserLaunch { r = deleteUser(userItem.value) }) { scope() }; r }, reset) },
        onNew = { userItem.value = emptyUser(); isEdit.value = false },
        onKey = UserListDialogKeyHandler(showListDialog),
        list = {
            items(shown.size, UserListItemsKeyLookup({ it.id }, shown), UserListItemsContentTypeLookup({ null }, shown)) { i ->
                MasterListRow(shown[i].userId, "${shown[i].userName} (${shown[i].level ?: "-"})",
                    EditUserItemAction(shown[i], userItem, isEdit, isWideScreen, showListDialog))
            }
        }
    ) {
        // User ID is kept as typed, not upper-cased; checkUser and saveUser compare it
        // case-insensitively.
        CustomInput(value = userItem.value.userId, onValueChange = { userItem.value = userItem.value.copy(userId = it) },
            label = "User ID", modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = {
                scope.launchAction(snackbarHostState, toastLevel, { with(CheckExistingLaunch { checkUser(userItem, isEdit) }) { scope() }; warn("") })
            }))
        SupplierField("Nama User", userItem.value.userName) { userItem.value = userItem.value.copy(userName = it) }
        // PasswordVisualTransformation only masks the display; the state holds the typed text.
        CustomInput(value = userItem.value.password, onValueChange = { userItem.value = userItem.value.copy(password = it) },
            label = "Password", modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
        CustomExposedDropdown(value = userItem.value.level ?: "", label = "Level (Hak Akses)", options = levels.value,
            onValueChange = { userItem.value = userItem.value.copy(level = it) }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * userId, userName and password map null to empty text; level stays nullable.
 */
private fun UserEntity.toUsersModel() = UsersModel(id = id, userId = userId ?: "", userName = userName ?: "", password = password ?: "",
    level = level, rowVersion = rowVersion, isDeleted = isDeleted)

internal suspend fun loadUsers(): List<UsersModel> =
    DatabaseHelper.database.userDao().getActiveUsers().map { it.toUsersModel() }

/** An existing user with the typed User ID is loaded for editing. */
internal suspend fun checkUser(userItem: MutableState<UsersModel>, isEdit: MutableState<Boolean>) {
    // Matches case-insensitively against the loaded users, so typing kasir finds a user stored as
    // KASIR.
    val found = loadUsers().firstOrNull { it.userId.equals(userItem.value.userId, true) }
    isEdit.value = found != null
    // With no match the typed fields stay but id and rowVersion are cleared, so a save creates a
    // new user instead of overwriting the one edited before.
    if (found != null) userItem.value = found else userItem.value = userItem.value.copy(id = "", rowVersion = 0)
}

internal suspend fun saveUser(item: UsersModel, isEdit: Boolean): Outcome {
    if (item.userId.isNullOrBlank()) return warn("User ID tidak boleh kosong")
    if (item.userName.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    if (item.password.isNullOrBlank()) return warn("Password tidak boleh kosong")
    if (item.level.isNullOrBlank()) return warn("Level tidak boleh kosong")
    // When editing, this holds every user except the one with this id; when adding, it holds all
    // users.
    val others = loadUsers().filter { it.id != item.id || !isEdit }
    if (others.any { it.userId.equals(item.userId, true) }) return warn("User ID ${item.userId} sudah digunakan")
    // User names must be unique too, ignoring case: renaming user A to B's name is refused.
    if (others.any { it.userName.equals(item.userName, true) }) return warn("Nama user ${item.userName} sudah digunakan")
    // rowVersion goes up by one per save, so a new user written from rowVersion 0 gets 1.
    DatabaseHelper.database.userDao().upsert(UserEntity(item.id.ifEmpty { UUID.randomUUID().toString() }, item.userId,
        item.userName, item.password, item.level, item.rowVersion + 1, 0, 0))
    return done(if (isEdit) "Berhasil Memperbarui Data User" else "Berhasil Menyimpan Data User")
}

internal suspend fun deleteUser(item: UsersModel): Outcome {
    // Only a user loaded with an id can be deleted, and deleting only sets a flag.
    if (item.id.isEmpty()) return warn("Data tidak ditemukan")
    DatabaseHelper.database.userDao().setDeleted(item.id, 1)
    return done("Berhasil Menghapus Data User")
}
