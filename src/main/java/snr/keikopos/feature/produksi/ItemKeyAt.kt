package snr.keikopos.feature.produksi

/**
 * Key of the item at the given index.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index falls outside items; the key comes from the item,
     * not the index.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
