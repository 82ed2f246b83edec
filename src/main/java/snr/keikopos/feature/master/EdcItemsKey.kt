/*
 * Maps a list index to its item's key through the captured list.
 */
package snr.keikopos.feature.master

class EdcItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
