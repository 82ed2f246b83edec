/*
 * Turns a list position into the key of the user stored there.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.UsersModel

internal class UserListItemsKeyLookup(
    private val key: (userItem: UsersModel) -> Any,
    private val items: List<UsersModel>
) : (Any?) -> Any {
    override fun invoke(
        index: Any?
    ): Any {
        // A non-Number index fails the cast, and an index outside items fails the list access.
        return key(items[(index as Number).toInt()])
    }
}
