/*
 * Key function that returns null for every item it receives.
 */
package snr.keikopos.feature.master

object BarangListSectionDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
