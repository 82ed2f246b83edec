/*
 * Signs the licence-holding account in on the account server and prepares the local login. MASUK
 * first checks that both fields are filled, then calls the auth repository. On success it writes
 * the account into the session and creates a first local admin when none exists. It then either
 * returns to the caller or replaces the stack with LoginScreen. The companion functions take no
 * screen state, so other code can call them. AccountCard is the centered, scrolling card that this
 * screen and ActLicenseScreen share.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.master.PERMISSIONS
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.shared.repository.AuthRepository

/**
 * Sign-in of the UserMaster account (the licence holder) on the account server. The account is kept
 * in the session; the local user login follows.
 */
class LoginMasterScreen(val isFromSettings: Boolean = false) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val sessionManager = SessionManager.getInstance()
        // The email is pre-filled from masterUserEmail, which storeMasterUser sets after each
        // successful sign-in.
        var email by remember { mutableStateOf(sessionManager.masterUserEmail ?: "") }
        var password by remember { mutableStateOf("") }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        var isLoading by remember { mutableStateOf(false) }

        AccountCard("Login UserMaster") {
            CustomInput(email, { email = it }, "Email", Modifier.fillMaxWidth())
            CustomInput(password, { password = it }, "Password", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
            errorMessage?.let { CommonErrorBanner(it, Modifier.padding(vertical = 8.dp)) }
            CustomButton(
                text = "MASUK",
                isLoading = isLoading,
                enabled = !isLoading,
                onClick = {
                    if (email.isBlank() || password.isBlank()) {
                        // The check runs before isLoading is set and before any coroutine starts,
                        // so blank input never reaches the server.
                        errorMessage = "Email dan password wajib diisi."
                        return@CustomButton
                    }
                    isLoading = true
                    scope.launch {
                        // Only the email is trimmed; the password is sent exactly as typed.
                        val result = RepositoryHelper.switcher.getAuthRepository().login(email.trim(), password)
                        isLoading = false
                        val user = result.user
                        // A reply marked successful but without a user is treated as a failure,
                        // and a blank server message falls back to a generic text.
                        if (!result.success || user == null) {
                            errorMessage = result.message.ifBlank { "Login gagal." }
                        } else {
                            storeMasterUser(sessionManager, user)
                            // This runs after the session is written and before navigation, so on
                            // a fresh install the LoginScreen opened next already has the admin
                            // user. The password typed here becomes that user's password.
                            ensureFirstLocalUser(password)
                            // When opened from settings, the screen just pops back. Otherwise
                            // replaceAll clears the stack, so Back cannot return to this form.
                            if (isFromSettings) navigator.pop() else navigator.replaceAll(LoginScreen())
                        }
                    }
                }
            )
            TextButton(onClick = { navigator.push(RegisterWithOtpScreen()) }) { Text("Belum punya akun? Daftar") }
            TextButton(onClick = { navigator.push(ResetPasswordScreen()) }) { Text("Lupa password?") }
            HelpButton("Login UserMaster")
        }
    }

    companion object {
        /** Keeps the signed-in account and its licence fields in the session. */
        fun storeMasterUser(sessionManager: SessionManager, user: UsersMasterModel) {
            sessionManager.masterUserEmail = user.email
            // Both session fields get the same email. masterUserEmail pre-fills this form next
            // time, while muEmail is what ActLicenseScreen shows and sends when activating.
            sessionManager.muEmail = user.email
            sessionManager.muType = user.type
            // licenseDaysRemaining reads this value to count the days left.
            sessionManager.muExpired = user.expired
        }

        /**
         * A fresh install has no local user: the first account sign-in creates "admin" (level ADMIN with
         * every right) with the account's password, so the local login can be reached.
         */
        suspend fun ensureFirstLocalUser(password: String) {
            val db = DatabaseHelper.database
            // Any active user stops the seeding, so a later sign-in never overwrites existing
            // users or rights.
            if (db.userDao().getActiveUsers().isNotEmpty()) return
            // The rights row is written before the user. Its level ADMIN is the same text as the
            // new user's level, and akses joins every name in PERMISSIONS with commas, the format
            // hasPermission splits.
            db.hakAksesDao().upsert(HakAksesEntity("ADMIN", "ADMIN", PERMISSIONS.joinToString(",")))
            db.userDao().upsert(UserEntity("admin", "admin", "admin", password, "ADMIN"))
        }
    }
}

/** Card on the gradient background that the account screens share. */
@Composable
internal fun AccountCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    CommonGradientBackground(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The card takes 35 percent of the width on wide screens and the full width otherwise,
        // inside 16 dp of padding.
        CommonSurfaceCard(Modifier.fillMaxWidth(if (CommonUiDimens.isWideScreen()) 0.35f else 1f).padding(16.dp)) {
            // This column scrolls vertically, so it gives its children unbounded height; a child
            // that scrolls on its own needs a height limit of its own.
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                // The caller's content runs in ColumnScope, below the title and centered
                // horizontally.
                content()
            }
        }
    }
}
