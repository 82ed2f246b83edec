/*
 * Collects the users allowed to authorize an edit and opens the authorization dialog. Access rows
 * that grant "Editing" supply the levels, users at those levels become candidates, and each is
 * copied into a UserEntity for the dialog state.
 */
package snr.keikopos.feature.transaksi.returjual

internal suspend fun ReturJualViewModel.checkAuthorizationState() {
    val allUsers = userRepository.getAllUsers()
    val allHakAkses = hakAksesRepository.getAllHakAkses()

    val authorizedLevels = allHakAkses
        .filter { it.hasPermission("Editing") }
        .map { it.level }

    // A null user level is treated as an empty string when matched against the authorized levels.
    val authorizedUsers = allUsers
        .filter { it.level ?: "" in authorizedLevels }

    val authorizers = authorizedUsers.map {
        snr.keikopos.db.entities.UserEntity(
            id = it.id,
            userId = it.userId,
            userName = it.userName,
            password = it.password,
            level = it.level ?: "",
            rowVersion = it.rowVersion,
            isDeleted = it.isDeleted,
            statusInject = 0
        )
    }

    // Preselects the first candidate, or null when nobody qualifies.
    val currentAuthorizer = authorizedUsers.firstOrNull()?.let {
        snr.keikopos.db.entities.UserEntity(
            id = it.id,
            userId = it.userId,
            userName = it.userName,
            password = it.password,
            level = it.level ?: "",
            rowVersion = it.rowVersion,
            isDeleted = it.isDeleted,
            statusInject = 0
        )
    }

    // Clears any earlier password input and error so the dialog always starts empty.
    state = state.copy(
        authState = state.authState.copy(
            showAuthDialog = true,
            availableAuthUsers = authorizers,
            selectedAuthUser = currentAuthorizer,
            authPasswordInput = "",
            authError = null
        )
    )
}
