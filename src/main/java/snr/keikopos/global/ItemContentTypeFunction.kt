/*
 * Turns a per-item content-type function into an index-based one through items[index].
 */
package snr.keikopos.global

class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }

}
