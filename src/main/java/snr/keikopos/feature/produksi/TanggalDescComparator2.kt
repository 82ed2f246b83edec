/*
 * Orders production orders by tanggal, newest first, because the arguments to compareValues are
 * swapped.
 */
package snr.keikopos.feature.produksi

import java.util.Comparator

import snr.keikopos.db.entities.ProductionOrderEntity

internal class TanggalDescComparator2<T> : Comparator<ProductionOrderEntity> {
    override fun compare(a: ProductionOrderEntity, b: ProductionOrderEntity): Int = compareValues(b.tanggal, a.tanggal)
}
