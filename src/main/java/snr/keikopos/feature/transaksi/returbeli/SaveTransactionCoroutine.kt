package snr.keikopos.feature.transaksi.returbeli

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.runBlocking

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.models.ReturBeliModel

/**
 * Applies a purchase return: lowers variant stock, marks the returned unit HABIS, resyncs item
 * stock from variants, then saves each item. Any exception ends the run and is passed to the
 * caller, so later steps may be skipped.
 */
internal class SaveTransactionCoroutine(
	private val details: List<ReturBeliModel>
) {


	@OptIn(ExperimentalTime::class)
	suspend operator fun invoke() {
		try {
			val varianDao = DatabaseHelper.getDatabase().barangVarianDao()
			val stockDao = DatabaseHelper.getDatabase().stockDao()

			// Hanya item yang punya varian
			val varianItems = details.filter { it.varianId != null }

			// Update stok varian per item
			varianItems.forEach { item ->
				val varian = varianDao.selectById(item.varianId!!)
				if (varian != null) {
					// Stock is clamped at zero; null qty subtracts nothing. Example: stok 2.0, qty
					// 5.0 gives 0.0.
					val newStok = (varian.stok - (item.qty ?: 0.0)).coerceAtLeast(0.0)
					varianDao.updateStok(varian.id, newStok, Clock.System.now().toEpochMilliseconds())

					// cari dan tandai unit sebagai HABIS
					try {
						val unitDao = DatabaseHelper.getDatabase().barangUnitDao()
						val uid = item.unitId
						if (uid != null) {
							unitDao.updateStatus(uid, "HABIS")
						} else {
							// Without a unitId, the unit is found through the variant's barcode.
							val barcode = varianDao.selectById(item.varianId!!)?.barcode
							if (barcode != null) {
								val unit = unitDao.selectByBarcode(barcode)
								if (unit != null) {
									unitDao.updateStatus(unit.id, "HABIS")
								}
							}
						}
					} catch (_: Exception) {
						// kegagalan penandaan unit diabaikan, lanjut ke item berikutnya
					}
				}
			}

			// Sync stok barang dari varian
			val uniqueKodeBarang = details
				.filter { it.kodeBarang != null }
				.map { it.kodeBarang!! }
				.distinct()

			// Sync runs once per distinct kodeBarang, after all variant updates.
			uniqueKodeBarang.forEach { kodeBarang ->
				syncStockFromVariants(kodeBarang, stockDao)
			}

			// Simpan tiap item yang punya kode barang
			details.forEach { item ->
				if (item.kodeBarang != null) {
					// Blocks inside this suspend function until each item save finishes, keeping
					// saves sequential.
					runBlocking {
						deductReturBeliStock(item)
					}
				}
			}
		} catch (e: Exception) {
			// error diteruskan ke pemanggil
			throw e
		}
	}
}
