package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity

/** A product planned in the SPK form: code, quantity as typed, variant and the BOM to follow. */
data class PlannedProduct(val kode: String = "", val qty: String = "", val varianId: String? = null, val kodeBom: String = "")

/** Materials used by an SPK; removing one soft-deletes it and releases its unit (removeMaterialUse). */
object BahanBakuUseCase {
    suspend fun deleteProductionMaterialUse(m: ProductionMaterialUseEntity) = removeMaterialUse(m.id, mutableStateOf(listOf(m)))
    suspend fun getProductionMaterialUse(noSpk: String) = DatabaseHelper.database.productionMaterialUseDao().selectByNoSpk(noSpk)
}

/** Lets the reset form settle before the product code takes focus again. */
internal suspend fun restoreFocusAfterSave() = delay(100)

// Plain reads and writes of the SPK screen's state holders.
internal fun <T> readAddMatQty(s: MutableState<T>) = s.value
internal fun <T> readAddMatKode(s: MutableState<T>) = s.value
internal fun <T> readAddMatUnitList(s: MutableState<T>) = s.value
internal fun <T> readAddMatSelectedUnit(s: MutableState<T>) = s.value
internal fun <T> writeShowMatUnitSheet(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> writeAddMatTambahBlock(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> readOverheadItems(s: MutableState<T>) = s.value
internal fun <T> writeOverheadItems(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> readLastAddedOverhead(s: MutableState<T>) = s.value
internal fun <T> writeLastAddedOverhead(s: MutableState<T>, v: T) { s.value = v }
