package snr.keikopos.feature.produksi

/**
 * Content type of the item at the given index.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the index only selects the
     * item passed to contentType.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
