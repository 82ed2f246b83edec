/*
 * Returns the content type of the item at a given list index; an index outside items throws.
 */
package snr.keikopos.feature.master

internal class LokasiListContentTypeAt(
    private val contentType: (LokasiMaster) -> String,
    private val items: List<LokasiMaster>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
