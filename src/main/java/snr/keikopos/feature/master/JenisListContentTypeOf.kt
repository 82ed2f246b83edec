/*
 * Maps a list index to its item's content type; out-of-range indexes throw.
 */
package snr.keikopos.feature.master

class JenisListContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
