package snr.keikopos.feature

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.ErrorSoft
import snr.keikopos.theme.Night800
import snr.keikopos.theme.NeonAqua
import snr.keikopos.theme.SuccessSoft

class MainScreen : Screen {
    /**
     * Top-bar content for the main screen, as a RowScope extension so it can sit in a parent row.
     * Logout clears the stored session, the remembered credentials and the access rights, then
     * uses replaceAll so the back stack is emptied and Back cannot return to this screen.
     */
    @Composable
    private fun RowScope.TopBarActions(
        dateTime: String,
        isSyncing: Boolean,
        unsyncedCount: Int,
        isWideScreen: Boolean,
        terminalId: String,
        isApiCloudVps: Boolean,
        locationLabel: String,
        userId: String,
        userName: String,
        sessionManager: SessionManager,
        navigator: Navigator,
        onOpenHelp: () -> Unit
    ) {
        // Each spacer sits inside the same condition as the item before it, so a hidden item
        // leaves no empty gap.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isSyncing) {
                Text("Syncing...", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(4.dp))
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            // A count of zero or less hides the badge.
            if (unsyncedCount > 0) {
                BadgeBox(
                    text = "$unsyncedCount Pending",
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                )
                Spacer(Modifier.width(6.dp))
            }
            // On narrow screens the info badges are left out, and only the sync state, the pending
            // count and the two buttons stay.
            if (isWideScreen) {
                // A blank terminal id drops both the badge and its spacer.
                if (terminalId.isNotBlank()) {
                    BadgeBox(
                        text = "TID: $terminalId",
                        containerColor = NeonAqua,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // The mode badge always shows on wide screens, green for CLOUD_VPS and red for
                // STAND_ALONE.
                BadgeBox(
                    text = "${if (isApiCloudVps) "CLOUD_VPS" else "STAND_ALONE"}",
                    containerColor = if (isApiCloudVps) SuccessSoft else ErrorSoft,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(6.dp))
                BadgeBox(
                    text = " $locationLabel",
                    containerColor = Night800,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(6.dp))
                // Shows whichever of id and name is not blank, and both only when both are set: id
                // "12" with name "admin" gives "12 - admin", and with both blank it falls back to
                // "-".
                val userDisplay = when {
                    userId.isNotBlank() && userName.isNotBlank() -> "$userId - $userName"
                    userName.isNotBlank() -> userName
                    userId.isNotBlank() -> userId
                    else -> "-"
                }
                BadgeBox(
                    text = "User: $userDisplay",
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(6.dp))
                BadgeBox(
                    text = " $dateTime",
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                // The wider gap keeps the info badges apart from the buttons.
                Spacer(Modifier.width(15.dp))
            }
            CustomIconButton(
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                onClick = onOpenHelp,
                contentDescription = "Bantuan",
                tintColor = MaterialTheme.colorScheme.onSurfaceVariant,
                tooltip = "Buka Halaman Bantuan Aplikasi"
            )
            // KONTROL (Logout): hapus data sesi lalu kembali ke layar login
            CustomIconButton(
                imageVector = Icons.AutoMirrored.Filled.Logout,
                onClick = {
                    sessionManager.setUserId(null)
                    sessionManager.setUserName(null)
                    sessionManager.setLevel(null)
                    sessionManager.setKeikoToken(null)
                    sessionManager.setRememberedUserName(null)
                    sessionManager.setRememberedPassword(null)
                    sessionManager.setRememberMeUser(false)
                    sessionManager.setCurrentHakAkses(null)
                    navigator.replaceAll(LoginScreen(sessionManager.id))
                },
                contentDescription = "Logout",
                tintColor = MaterialTheme.colorScheme.error,
                tooltip = "Keluar dari sesi pengguna saat ini"
            )
        }
    }
}
