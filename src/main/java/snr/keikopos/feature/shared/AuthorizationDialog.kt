package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

/**
 * Supervisor check of a transaction screen: the users whose level holds the "Editing" right, the
 * one picked, the password typed and the last error.
 */
data class AuthState(
    val showAuthDialog: Boolean = false,
    val availableAuthUsers: List<UserEntity> = emptyList(),
    val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "",
    val authError: String? = null,
)

/**
 * Asks a supervisor to pick their name and type their password; the screen's view model checks it
 * on [onConfirm]. [state] and [onUserIdChange] are other callers' names for [authState] and
 * [onUserSelected].
 */
@Composable
fun AuthorizationDialog(
    authState: AuthState? = null,
    onUserSelected: ((UserEntity) -> Unit)? = null,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    state: AuthState? = null,
    onUserIdChange: ((UserEntity) -> Unit)? = null,
) {
    val auth = authState ?: state ?: return
    if (!auth.showAuthDialog) return
    val select = onUserSelected ?: onUserIdChange
    CustomDialog(
        title = "Otorisasi Supervisor", onConfirm = onConfirm, onDeny = onDismiss, confirmText = "Konfirmasi",
        denyText = "Batal", buttonCount = 2, dialogType = DialogType.WARNING
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (auth.availableAuthUsers.isEmpty()) Text("Tidak ada user dengan hak Editing", color = MaterialTheme.colorScheme.error)
            CustomExposedDropdown(
                value = auth.selectedAuthUser?.userName ?: "", label = "Supervisor",
                options = auth.availableAuthUsers.mapNotNull { it.userName },
                onValueChange = { name -> auth.availableAuthUsers.firstOrNull { it.userName == name }?.let { select?.invoke(it) } },
                modifier = Modifier.fillMaxWidth()
            )
            CustomInput(value = auth.authPasswordInput, onValueChange = onPasswordChange, label = "Password",
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            auth.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
