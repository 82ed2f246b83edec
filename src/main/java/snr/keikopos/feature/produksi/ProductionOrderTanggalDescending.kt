/*
 * Sorts production orders with the newest tanggal first; loadSpkList uses it to order the SPK
 * list.
 */
package snr.keikopos.feature.produksi

import java.util.Comparator

import snr.keikopos.db.entities.ProductionOrderEntity

internal class ProductionOrderTanggalDescending<T> : Comparator<ProductionOrderEntity> {
    /**
     * Orders newest tanggal first by swapping the arguments; compareValues puts a null tanggal
     * before any value, so nulls sort last here.
     */
    override fun compare(a: ProductionOrderEntity, b: ProductionOrderEntity): Int = compareValues(b.tanggal, a.tanggal)
}
