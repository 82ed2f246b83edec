/*
 * Lets the signed-in account enter an activation code for its licence and shows how many days are
 * left. Pressing AKTIVASI sends the session's muEmail and the trimmed code to the auth repository.
 * On success it refreshes the stored expiry and recomputes the day count from muExpired. When days
 * remain, it replaces the whole navigation stack with MainScreen. licenseDaysRemaining turns the
 * expiry text into a whole-day count relative to today.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlin.time.Clock
import kotlin.time.Instant
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

/** Activation of the licence from the account server; shown when it has ended or to upgrade the plan. */
typealias LicenseActivate = ActLicenseScreen

class ActLicenseScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val sessionManager = SessionManager.getInstance()
        // The count lives in an int state holder that is handed to licenseExpiryContent, so the
        // value written after activation shows there without rebuilding the screen. A missing
        // expiry starts it at 0.
        val daysRemaining = remember { mutableIntStateOf(licenseDaysRemaining(sessionManager.muExpired) ?: 0) }
        var licenseKey by remember { mutableStateOf("") }
        var message by remember { mutableStateOf("") }
        var isBusy by remember { mutableStateOf(false) }

        AccountCard("Aktivasi Lisensi") {
            Text("UserMaster: ${sessionManager.muEmail ?: "-"}")
            // The renewal details scroll by themselves, so they get a bounded height inside the scrolling card.
            Box(Modifier.heightIn(max = 420.dp)) { MainScreen().licenseExpiryContent(daysRemaining) }
            CustomInput(licenseKey, { licenseKey = it }, "Kode Aktivasi", Modifier.fillMaxWidth())
            CustomButton(
                text = "AKTIVASI",
                isLoading = isBusy,
                enabled = !isBusy,
                onClick = {
                    scope.launch {
                        isBusy = true
                        val result = RepositoryHelper.switcher.getAuthRepository()
                            .activateLicense(sessionManager.muEmail ?: "", licenseKey.trim())
                        message = result.message
                        if (result.success) {
                            refreshLicenseExpiry(sessionManager)
                            daysRemaining.intValue = licenseDaysRemaining(sessionManager.muExpired) ?: 0
                            // Success alone does not leave this screen. An expiry of today gives 0
                            // and one in the past gives a negative number, and in both cases the
                            // user stays here with the server's message.
                            if (daysRemaining.intValue > 0) navigator.replaceAll(MainScreen())
                        }
                        isBusy = false
                    }
                }
            )
            if (message.isNotBlank()) Text(message)
            TextButton(onClick = { scope.launch { softLogoutAndOpenLogin(sessionManager, navigator) } }) { Text("Ganti UserMaster") }
        }
    }
}

/** Whole days from today to the licence end (ISO instant or plain date); null when there is none. */
internal fun licenseDaysRemaining(muExpired: String?): Int? {
    val expired = muExpired?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val tz = TimeZone.currentSystemDefault()
    // Text containing "T" is parsed as an instant and converted to a date in the system time zone.
    // Any other text must start with a ten-character ISO date. Text that fits neither form makes
    // parse throw.
    val date = if (expired.contains("T")) Instant.parse(expired).toLocalDateTime(tz).date else LocalDate.parse(expired.take(10))
    // The result is the difference in epoch days: an expiry three days after today gives 3, and
    // one on the day before today gives -1.
    return (date.toEpochDays() - Clock.System.todayIn(tz).toEpochDays()).toInt()
}
