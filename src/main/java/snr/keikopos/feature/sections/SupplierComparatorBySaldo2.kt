/*
 * Orders suppliers by saldo in ascending order, matching SupplierComparatorBySaldo; nulls sort
 * first.
 */
package snr.keikopos.feature.sections

import kotlin.comparisons.compareValues
import snr.keikopos.models.SupplierModel

class SupplierComparatorBySaldo2<T> : Comparator<SupplierModel> {
    override fun compare(
        a: SupplierModel,
        b: SupplierModel
    ): Int =
        compareValues(a.saldo, b.saldo)
}
