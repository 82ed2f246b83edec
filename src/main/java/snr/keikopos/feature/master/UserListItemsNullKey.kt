/*
 * Key function that returns null for every input, whatever its value.
 */
package snr.keikopos.feature.master

private object UserListItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?
    ): Nothing? {
        return null
    }
}
