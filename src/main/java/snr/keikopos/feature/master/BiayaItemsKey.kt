/*
 * Turns an item-to-key function into an index-to-key function over the given list; an out-of-range
 * index throws.
 */
package snr.keikopos.feature.master

class BiayaItemsKey(private val key: (item: Any?) -> Any, private val items: List<*>) : (@ParameterName("index") Int) -> Any {

    override fun invoke(index: Int): Any { return key(items[index]) }
}
