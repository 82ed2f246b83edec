/*
 * Adapts an item-based content-type function to an index-based one over a fixed list; an
 * out-of-range index throws.
 */
package snr.keikopos.feature.master

class BiayaItemsContentType(private val contentType: (item: Any?) -> Any?, private val items: List<*>) : (@ParameterName("index") Int) -> Any? {

    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
