/*
 * Prepares the authorization dialog for stock opname. It loads every user and every access-rights
 * record and keeps the levels whose record passes hasPermission("Editing"). Only users at those
 * levels are offered, and the dialog opens with an empty password field.
 */
package snr.keikopos.feature.transaksi.stock_opname

import snr.keikopos.db.entities.UserEntity

internal suspend fun StockOpnameViewModel.checkAuthorization() {
    val users = userRepository.getAllUsers()
    val hakAkses = hakAksesRepository.getAllHakAkses()

    // Find level that has 'Editing' permission
    val authorizedLevels = hakAkses
        .filter { it.hasPermission("Editing") }
        .map { it.level }

    // A null user level is compared as an empty string, so such users match only if an authorized
    // level is itself empty. Matching users are rebuilt with a non-null level.
    val authUsers = users
        .filter { (it.level ?: "") in authorizedLevels }
        .map { UserEntity(
            id = it.id,
            userId = it.userId,
            userName = it.userName,
            password = it.password,
            level = it.level ?: "",
            rowVersion = it.rowVersion,
            isDeleted = it.isDeleted,
            0
        ) }

    // clear password entered before
    state = state.copy(authState = state.authState.copy(showAuthDialog = true, availableAuthUsers = authUsers, null, authPasswordInput = "", null))
}
