/*
 * Key function that returns null for every item, whatever the input.
 */
package snr.keikopos.feature.produksi

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
