/*
 * Turns a list position into the content type of the user stored there.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.UsersModel

internal class UserListItemsContentTypeLookup(
    private val contentType: (userItem: UsersModel) -> Any?,
    private val items: List<UsersModel>
) : (Any?) -> Any? {
    override fun invoke(
        index: Any?
    ): Any? {
        // The index must be a Number within the bounds of items, so 2L reads items[2] and other
        // values throw.
        return contentType(items[(index as Number).toInt()])
    }
}
