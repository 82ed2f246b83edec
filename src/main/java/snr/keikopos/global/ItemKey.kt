/*
 * Turns a list index into the caller's key for that index and item.
 */
package snr.keikopos.global

class ItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key(index, items[index])
}
