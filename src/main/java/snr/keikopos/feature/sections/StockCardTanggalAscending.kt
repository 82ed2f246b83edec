/*
 * Orders StockCardRow values by tanggal ascending with compareValues, so smaller tanggal values
 * come first after both are cast.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.html_builder.StockCardRow

internal class StockCardTanggalAscending<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val rowA = a as StockCardRow
        val rowB = b as StockCardRow
        return compareValues(rowA.tanggal, rowB.tanggal)
    }
}
