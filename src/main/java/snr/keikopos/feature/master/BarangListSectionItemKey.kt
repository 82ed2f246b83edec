/*
 * Maps an index to the key computed for that item.
 */
package snr.keikopos.feature.master

class BarangListSectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
