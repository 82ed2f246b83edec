/*
 * Turns an index into the content type computed for that item.
 */
package snr.keikopos.feature.master

class BarangListSectionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
