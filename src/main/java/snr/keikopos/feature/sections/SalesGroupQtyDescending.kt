/*
 * Orders SalesGroupRow values by qty descending: passing b first to compareValues places qty 9
 * before 5.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

private class SalesGroupQtyDescending<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val rowB = b as SalesGroupRow
        val rowA = a as SalesGroupRow
        return compareValues(rowB.qty, rowA.qty)
    }
}
