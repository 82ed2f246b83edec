/*
 * Content-type function that returns null for every item.
 */
package snr.keikopos.global

object NullContentType: Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
