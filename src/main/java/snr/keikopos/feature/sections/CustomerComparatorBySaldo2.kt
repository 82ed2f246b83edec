/*
 * Orders customers by saldo in ascending order, matching CustomerComparatorBySaldo; nulls sort
 * first.
 */
package snr.keikopos.feature.sections

import kotlin.comparisons.compareValues
import snr.keikopos.models.CustomerModel

class CustomerComparatorBySaldo2<T> : Comparator<CustomerModel> {
    override fun compare(
        a: CustomerModel,
        b: CustomerModel
    ): Int =
        compareValues(a.saldo, b.saldo)
}
