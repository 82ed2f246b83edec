/*
 * Returns the user from the repository's license refresh for an email, possibly null.
 */
package snr.keikopos.feature

import snr.keikopos.models.UsersMasterModel
import snr.keikopos.shared.repository.AuthRepository

suspend fun fetchFreshUser(authRepo: AuthRepository, email: String): UsersMasterModel? {
    return authRepo.refreshLicense(email)
}
