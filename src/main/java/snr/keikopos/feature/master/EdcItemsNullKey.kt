/*
 * Key function that returns null for every item, whatever it receives.
 */
package snr.keikopos.feature.master

object EdcItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
