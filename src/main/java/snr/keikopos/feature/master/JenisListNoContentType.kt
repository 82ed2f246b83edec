/*
 * Content-type function that gives every item the same null type.
 */
package snr.keikopos.feature.master

object JenisListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
