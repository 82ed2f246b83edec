/*
 * Orders SalesGroupRow values by label ascending with compareValues, after casting both arguments
 * to SalesGroupRow.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

private class SalesGroupLabelAscending<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val rowA = a as SalesGroupRow
        val rowB = b as SalesGroupRow
        return compareValues(rowA.label, rowB.label)
    }
}
