/*
 * Queues edits to a product's purchase price, selling price, multi-prices and customer-type prices
 * as pending lists in the purchase state. Nothing is written to the database here; it is only read
 * to resolve customer types by name. On success, the state gets the new pending lists, an info
 * toast and a closed price modal. On error, only a danger toast and the closed modal are set.
 * Either way, the finally block runs the cart action afterwards.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.DateTimeUtils

/**
 * Menyimpan perubahan harga barang ke payload transaksi, lalu menjalankan aksi cart
 * (tambah ke cart atau reset input), juga jika terjadi error.
 */
internal suspend fun executeUpdateBarangBlock(
    viewModel: PembelianViewModel, barang: BarangModel, hargaUtama: Double,
    multiPriceList: List<BarangMultiPriceModel>,
    hargaCustomerMap: Map<String, Double>,
    wasEditing: Boolean
) {
    try {
        // This gives the HPP per base unit. For example, an input of 12000 with a konversi of 12
        // stores 1000. A zero konversi gives Infinity or NaN through Double division, not an
        // exception.
        val hppSatuanDasar = viewModel.state.inputHPP / viewModel.state.konversi
        val barangUntukDisimpan = barang.copy(hpp = hppSatuanDasar, hargaJual = hargaUtama,
            mtime = DateTimeUtils.getCurrentDateTimeString())

        // ── Payload 1: Multi Price yang sudah pending + yang baru ──
        val multiPriceYangDiarsipkan = viewModel.state.pendingBarangMultiPriceUpdates
            .toMutableList()

        // Siapkan Multi Price baru yang akan di-inject ke state cart
        val multiPriceBaruUntukDisimpan = multiPriceList
            .filter { it.harga != null }

        // New multi-prices are added to the end without checking for duplicates. Entries already
        // pending for the same item stay in the list next to them.
        multiPriceYangDiarsipkan.addAll(multiPriceBaruUntukDisimpan)

        // ── Payload 3: Harga Customer (HPP) → Pending Updates ──
        val hargaCustomerYangDiarsipkan = viewModel.state.pendingBarangHargaCustomerUpdates
            .toMutableList()

        val db = DatabaseHelper.database

        // Only prices above zero are used; zero or negative entries are skipped.
        hargaCustomerMap.forEach { (namaCustomerType, harga) ->
            if (harga > 0.0) {
                // The name is matched against active customer types only. An unmatched name is
                // skipped without any message.
                val customerTypeEntity = runBlocking { findCustomerTypeBlock(db, namaCustomerType) }
                if (customerTypeEntity != null) {
                    // At most one pending entry is kept per customer type id. A later edit
                    // replaces the earlier one.
                    val existingHargaCustomer = hargaCustomerYangDiarsipkan
                        .find { it.customerTypeId == customerTypeEntity.id }

                    if (existingHargaCustomer != null) {
                        // The replacement reuses the existing entry's id and moves to the end of
                        // the list.
                        hargaCustomerYangDiarsipkan.remove(existingHargaCustomer)
                        hargaCustomerYangDiarsipkan.add(
                            BarangHargaCustomerEntity(
                                existingHargaCustomer.id,
                                barang.kode,
                                customerTypeEntity.id,
                                harga,
                                System.currentTimeMillis(),
                                0,
                                0,
                            )
                        )
                    } else {
                        // A fresh random id is made only when no pending entry exists for this
                        // customer type.
                        val kodeBaru = UUID.randomUUID().toString()
                        hargaCustomerYangDiarsipkan.add(
                            BarangHargaCustomerEntity(
                                kodeBaru,
                                barang.kode,
                                customerTypeEntity.id,
                                harga,
                                System.currentTimeMillis(),
                                0,
                                0,
                            )
                        )
                    }
                }
            }
        }

        // ── 4. Update state ──
        viewModel.state = viewModel.state.copy(
            // Payload 1: update pending (bukan langsung ke barangList)
            pendingBarangUpdates = viewModel.state.pendingBarangUpdates + barangUntukDisimpan,
            // Payload 1b: Update Multi Price (yang sudah pending + baru)
            pendingBarangMultiPriceUpdates = multiPriceYangDiarsipkan,
            // Payload 3: Update Harga Customer (HPP)
            pendingBarangHargaCustomerUpdates = hargaCustomerYangDiarsipkan,
            toastMessage = "Perubahan harga disimpan ke payload transaksi",
            toastLevel = ToastLevel.Info,
            isLoading = false,
            showPriceUpdateModal = false,
        )

    } catch (e: Exception) {
        // The pending lists are left as they were, so no part of a failed edit is queued.
        viewModel.state = viewModel.state.copy(
            toastMessage = "Error update harga: ${e.message}",
            isLoading = false,
            showPriceUpdateModal = false,
            toastLevel = ToastLevel.Danger,
        )
    } finally {
        // ── 5. Jalankan aksi cart ──
        if (!wasEditing) {
            // Because this sits in finally, the cart action runs even when saving the prices
            // failed. A new entry is added to the cart, and an edit only resets the input.
            viewModel.addItemToCart()
        } else {
            viewModel.resetInput()
        }
    }
}

/** The active customer type named [nama], or null. */
internal suspend fun findCustomerTypeBlock(db: snr.keikopos.db.KeikoDatabase, nama: String) =
    db.customerTypeDao().selectAllActive().firstOrNull { it.nama == nama }
