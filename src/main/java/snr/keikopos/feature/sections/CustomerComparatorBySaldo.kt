/*
 * Orders customers by saldo in ascending natural order; compareValues sorts null values first.
 */
package snr.keikopos.feature.sections

import kotlin.comparisons.compareValues
import snr.keikopos.models.CustomerModel

class CustomerComparatorBySaldo<T> : Comparator<CustomerModel> {
    override fun compare(
        a: CustomerModel,
        b: CustomerModel
    ): Int =
        compareValues(a.saldo, b.saldo)
}
