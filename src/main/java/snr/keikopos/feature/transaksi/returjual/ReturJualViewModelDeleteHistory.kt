package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualModel

internal suspend fun ReturJualViewModel.deleteHistoryItems(
    returnItems: List<ReturJualModel>?
) {
    // A failed item does not stop the others; the first error is shown as a warning.
    var error: Exception? = null
    val barangUnitDao = DatabaseHelper.database.barangUnitDao()
    val barangVarianDao = DatabaseHelper.database.barangVarianDao()

    // A null list does nothing.
    returnItems?.forEach { item ->
        try {
            val unitId = item.unitId
            val varianId = item.varianId
            
            // unitId takes precedence. varianId is used only when unitId is null.
            if (unitId != null) {
                // Barang Unit: Kembalikan ke status TERJUAL
                barangUnitDao.updateStatus(unitId, "TERJUAL")
            } else if (varianId != null) {
                // Barang Varian: Cari unit berdasarkan barcode dari varian
                val varian = barangVarianDao.selectById(varianId)
                // A varian without a barcode, or a barcode with no matching unit, is skipped.
                val barcode = varian?.barcode
                if (barcode != null) {
                    val unit = barangUnitDao.selectByBarcode(barcode)
                    if (unit != null) {
                        barangUnitDao.updateStatus(unit.id, "TERJUAL")
                    }
                }
            }
        } catch (e: Exception) {
            if (error == null) error = e
        }
    }
    error?.let { state = state.copy(toastMessage = "Transaksi dihapus, tetapi status unit gagal dikembalikan: ${it.message}", toastLevel = ToastLevel.Warning) }
}
