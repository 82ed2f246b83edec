/*
 * Orders suppliers by saldo in ascending natural order; compareValues sorts null values first.
 */
package snr.keikopos.feature.sections

import kotlin.comparisons.compareValues
import snr.keikopos.models.SupplierModel

class SupplierComparatorBySaldo<T> : Comparator<SupplierModel> {
    override fun compare(
        a: SupplierModel,
        b: SupplierModel
    ): Int =
        compareValues(a.saldo, b.saldo)
}
