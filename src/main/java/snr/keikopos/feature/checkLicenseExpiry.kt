/*
 * Turns the stored license expiry text into whole calendar days left, using the system time zone,
 * and acts on that count. A past expiry sends the user to the master login screen, and seven days
 * or fewer raise a warning flag. A parse error is only logged, leaving both states unchanged and
 * the user in.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

import snr.keikopos.data.SessionManager

@OptIn(ExperimentalTime::class)
fun checkLicenseExpiry(
    sessionManager: SessionManager,
    navigator: Navigator,
    licenseExpiryDays: MutableIntState,
    showLicenseExpiryWarning: MutableState<Boolean>
) {
    val expiredStr = sessionManager.muExpired?.trim()
    // A missing or blank expiry means no check at all.
    if (expiredStr.isNullOrBlank()) {
        return
    }
    try {
        // Text containing T is parsed as a full instant and converted to the local date. Otherwise
        // only the first ten characters are parsed as a date, so any trailing time text is
        // ignored.
        val datePart = if (expiredStr.contains("T")) {
            Instant.parse(expiredStr).toLocalDateTime(TimeZone.currentSystemDefault()).date
        } else {
            LocalDate.parse(expiredStr.take(10))
        }
        
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Whole-day difference: expiry tomorrow gives 1, today gives 0, yesterday gives -1.
        val daysRemaining = datePart.toEpochDays() - today.toEpochDays()
        licenseExpiryDays.intValue = daysRemaining.toInt()
        
        if (daysRemaining < 0) {
            // replaceAll clears the back stack, so the user cannot navigate back past the login
            // screen.
            navigator.replaceAll(LoginMasterScreen())
        } else if (daysRemaining in 0..7) {
            showLicenseExpiryWarning.value = true
        }
    } catch (e: Exception) {
        // Parse failed, let user in
        println("LicenseExpiryCheck: Error parsing expiry date '$expiredStr': ${e.message}")
    }
}
