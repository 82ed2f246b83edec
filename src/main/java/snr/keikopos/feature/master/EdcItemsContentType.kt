/*
 * Maps a list index to its item's content type through the captured list; an index outside it
 * throws.
 */
package snr.keikopos.feature.master

class EdcItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
