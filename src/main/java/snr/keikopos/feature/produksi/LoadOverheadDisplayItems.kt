/*
 * Loads the overhead costs of one production order by its noSpk and publishes them as display rows
 * into shared state, with each amount passed through formatThousandSeparator.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.formatThousandSeparator

class LoadOverheadDisplayItems(
    private val overheadDao: ProductionOverheadCostDao,
    private val item: ProductionOrderEntity,
    private val overheadDisplayItems: MutableState<List<OverheadItem>>,
) {
    suspend operator fun invoke() {
        try {
            val costs = overheadDao.selectByNoSpk(item.noSpk)
            // The state is assigned only after the query and the mapping both succeed, so readers
            // never see a partially built list.
            overheadDisplayItems.value = costs.map { OverheadItem(it.id, it.namaBiaya,formatThousandSeparator(it.jumlah),it.kodeAkunBayar) }
        } catch (e: Exception) {
            // Jika gagal dimuat, daftar lama dibiarkan
        }
    }
}
