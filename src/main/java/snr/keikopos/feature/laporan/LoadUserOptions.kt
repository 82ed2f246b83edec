/*
 * Replaces the Compose state's user list with the active users read through the given database's
 * user DAO.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity

internal suspend fun loadUserOptions(
    db: KeikoDatabase,
    userOptions: MutableState<List<UserEntity>>
) {
    val users = db.userDao().getActiveUsers()
    userOptions.value = users
}
