/*
 * Orders customers by nama in ascending natural order; compareValues sorts null values first.
 */
package snr.keikopos.feature.sections

import kotlin.comparisons.compareValues
import snr.keikopos.models.CustomerModel

class CustomerComparatorByNama<T> : Comparator<CustomerModel> {
    override fun compare(
        a: CustomerModel,
        b: CustomerModel
    ): Int = compareValues(a.nama, b.nama)
}
