/*
 * A function object that returns null for every item, whatever it receives.
 */
package snr.keikopos.feature.master

object BiayaItemsNullKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? { return null }
}
