/*
 * Orders SalesGroupRow values by nilai descending: comparing b before a puts nilai 9 ahead of 5.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

private class SalesGroupNilaiDescending5<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val rowB = b as SalesGroupRow
        val rowA = a as SalesGroupRow
        return compareValues(rowB.nilai, rowA.nilai)
    }
}
