/*
 * Fetches the user record for the stored email and copies its expiry and type into the session, so
 * a later expiry check sees fresh values. No email, a timeout, a null user or any exception leaves
 * the session as it was, and exceptions are only logged.
 */
package snr.keikopos.feature

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.withTimeoutOrNull

import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper

suspend fun refreshLicenseExpiry(sessionManager: SessionManager) {
    try {
        val email = sessionManager.muEmail
        if (email.isNullOrBlank()) return
        
        val authRepo = RepositoryHelper.switcher.getAuthRepository()
        // Give up after 5 seconds; a null result leaves the stored values untouched
        val freshUser = withTimeoutOrNull(5_000.milliseconds) { 
            authRepo.getUserByEmail(email) 
        }
        
        if (freshUser != null) {
            // Both values are trimmed before being stored. Type is saved only together with a
            // non-null expiry, so a record with a type but no expiry changes nothing.
            val newExpired = freshUser.expired?.trim()
            val newType = freshUser.type?.trim()
            if (newExpired != null) {
                sessionManager.muExpired = newExpired
                if (newType != null) {
                    sessionManager.muType = newType
                }
                println("LicenseExpiryCheck: Refreshed license expiry to $newExpired")
            }
        }
    } catch (e: Exception) {
        println("LicenseExpiryCheck: Failed to refresh license: ${e.message}")
    }
}
