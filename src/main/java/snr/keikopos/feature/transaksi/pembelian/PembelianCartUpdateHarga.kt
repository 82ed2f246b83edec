/*
 * Runs the cart's sell-price dialog. showCartUpdateHargaDialog loads the item for the selected
 * location and fills the form, onCartUpdateHargaInput keeps the typed text, and
 * onCartUpdateHargaSave writes the new price to the barang table. The form price is per cart unit
 * and the stored price is per base unit, with the line's konversi converting between them. Save
 * reads cartUpdateHargaBarang and cartUpdateHargaIndex from state, so it does nothing until the
 * dialog has been opened.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.toModel

/**
 * Operasi state pada [PembelianState] milik [PembelianViewModel].
 */

// ── CART UPDATE HARGA ────────────────────

internal fun PembelianViewModel.showCartUpdateHargaDialog(cartIndex: Int) {
    // An index outside the cart or an item without a kode silently does nothing, so no form opens.
    val item = state.cartItems.getOrNull(cartIndex) ?: return
    val kode = item.kodeBarang ?: return
    scope.launch {
        try {
            // The lookup uses state.selectedLokasi; if nothing matches, the form stays closed.
            val barang = barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
                ?: return@launch

            val multiPrices = barang.multiPrices ?: emptyList()
            val konversi = item.konversi ?: 1.0

            val db = snr.keikopos.db.DatabaseHelper.database
            val customerTypes = db.customerTypeDao().selectAllActive()
            val existingPrices = db.barangHargaCustomerDao().selectByBarang(barang.kode)
            val priceMap = existingPrices.associate { it.customerTypeId to it.harga }

            // Harga customer = HPP + selisih harga tersimpan terhadap HPP (0 jika belum ada)
            val hargaCustomerMap = linkedMapOf<String, Double>()
            // Types with isDefault == 1 are left out of the per-customer prices.
            customerTypes.forEach { ct ->
                if (ct.isDefault != 1) {
                    val existingPrice = priceMap[ct.id] ?: 0.0
                    val selisih = existingPrice - (barang.hpp ?: 0.0)
                    // HPP plus the difference from HPP is just the stored price, or 0.0 when no
                    // price is stored for that type.
                    hargaCustomerMap[ct.nama] = (barang.hpp ?: 0.0) + selisih
                }
            }

            // item.hpp is the cart line's HPP per base unit and may differ from the stored
            // barang.hpp. The prefilled price is cut to a whole number by toLong, so 13000.9 shows
            // as 13000.
            val newHPP = item.hpp ?: 0.0

            // Selling price keeps the item's current margin on top of the cart HPP: hpp 10000,
            // harga 12000 and cart hpp 11000 give 13000 per base unit, scaled by konversi to the cart unit.
            state = state.copy(
                cartUpdateHargaIndex = cartIndex,
                cartUpdateHargaBarang = barang,
                cartUpdateMultiPrices = multiPrices,
                showCartUpdateHarga = true,
                cartUpdateHargaJualInput = ((newHPP + ((barang.harga ?: 0.0) - (barang.hpp ?: 0.0))) * konversi).toLong().toString(),
            )
        } catch (e: Exception) {
            // A load failure is only printed, so the form stays closed and no alert is shown.
            println("[CartUpdateHarga] Error load barang: ${e.message}")
        }
    }
}

internal fun PembelianViewModel.onCartUpdateHargaInput(value: String) {
    state = state.copy(cartUpdateHargaJualInput = value)
}

internal fun PembelianViewModel.onCartUpdateHargaSave() {
    val barang = state.cartUpdateHargaBarang ?: return
    // If the stored index is past the end of the cart, save does nothing and the dialog stays
    // open.
    val item = state.cartItems.getOrNull(state.cartUpdateHargaIndex) ?: return
    val newHargaJualPerSatuan = state.cartUpdateHargaJualInput.toDoubleLocale()
    // The input is per cart unit, but harga is stored per base unit. For example, 24000 with
    // konversi 12 stores 2000. A null konversi counts as 1.
    val newHargaJualPerDasar = newHargaJualPerSatuan / (item.konversi ?: 1.0)

    scope.launch {
        try {
            val db = snr.keikopos.db.DatabaseHelper.database
            val barangDao = db.barangDao()
            // If the barang row no longer exists, nothing is saved and the dialog stays open.
            val existing = barangDao.selectById(barang.kode) ?: return@launch
            val now = snr.keikopos.util.DateTimeUtils.getCurrentDateTimeString()

            // Only harga and updatedAt change, and HPP and customer prices are left as stored.
            val updated = existing.copy(
                harga = newHargaJualPerDasar,
                updatedAt = now,
            )
            // The upsert writes a copy of the existing row with the same kode, so it replaces that
            // row.
            barangDao.upsert(updated)

            // Only the flag and the barang are cleared here; cartUpdateHargaIndex keeps its old
            // value.
            state = state.copy(
                toastMessage = "Harga jual '${barang.nama}' berhasil diupdate",
                toastLevel = ToastLevel.Info,
                showCartUpdateHarga = false,
                cartUpdateHargaBarang = null,
            )
        } catch (e: Exception) {
            // A failed load is only printed, but a failed save also shows a Danger toast and
            // leaves the dialog open for another try.
            println("[CartUpdateHarga] Error save: ${e.message}")
            state = state.copy(toastMessage = "Gagal update harga: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }
}
