/*
 * Extension functions on PembelianViewModel that drive the purchase screen: they toggle modal
 * flags, save edits to the master item, and put a chosen supplier on the purchase header. Each
 * change replaces the whole state with a modified copy. The save to the master item runs in a
 * coroutine on the view model's scope and writes to the database.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel

internal fun PembelianViewModel.openFindBarang() {
    state = state.copy(showFindBarangModal = true)
}

internal fun PembelianViewModel.closeFindBarang() {
    state = state.copy(showFindBarangModal = false)
}

internal fun PembelianViewModel.openFindSupplier() {
    state = state.copy(showFindSupplierModal = true)
}

internal fun PembelianViewModel.closeFindSupplier() {
    state = state.copy(showFindSupplierModal = false)
}

internal fun PembelianViewModel.openAddBarang() {
    // Clearing pendingAddBarangKode on open and close keeps the add dialog from carrying over a previous
    // code.
    state = state.copy(showAddBarangModal = true, pendingAddBarangKode = null)
}

internal fun PembelianViewModel.closeAddBarang() {
    state = state.copy(showAddBarangModal = false, pendingAddBarangKode = null)
}

internal fun PembelianViewModel.openEditBarang() {
    // The edit dialog opens only when an item is selected, because saveEditBarang returns at once
    // if there is none.
    if (state.selectedBarang != null) {
        state = state.copy(showEditBarangModal = true)
    }
}

internal fun PembelianViewModel.closeEditBarang() {
    state = state.copy(showEditBarangModal = false)
}

/**
 * Update master barang (v_barang) lewat BarangDao — tidak menyentuh BeliDet nota.
 */
internal fun PembelianViewModel.saveEditBarang(
    nama: String,
    satuan: String,
    hpp: Double,
    harga: Double,
    jenis: String?
) {
    // The selected item is read before the coroutine starts, so the code that is saved is fixed at
    // call time.
    val barang = state.selectedBarang ?: return
    scope.launch {
        try {
            val db = DatabaseHelper.database
            val dao = db.barangDao()
            // The full item list is scanned for a matching code. If there is no match, the
            // coroutine ends quietly and the edit modal stays open.
            val existing = dao.selectAllList().firstOrNull { it.kode == barang.kode }
                ?: return@launch
            val ts = System.currentTimeMillis()
            val updated = existing.copy(
                nama = nama,
                satuan = satuan,
                jenis = jenis ?: existing.jenis,
                hpp = hpp,
                harga = harga,
                updatedAt = ts.toString()
            )
            dao.upsert(updated)
            // The row is read back after the upsert so the state holds what was stored. If that
            // read returns null, the modal stays open.
            dao.selectByKode(barang.kode)?.let { fresh ->
                state = state.copy(
                    selectedBarang = fresh.toModel(),
                    showEditBarangModal = false
                )
            }
            println("[Pembelian] Master barang diupdate: ${barang.kode} — $nama")
        } catch (e: Exception) {
            // On failure the error is only printed, and the state and open modal are left as they
            // were.
            println("[Pembelian] Error update barang: ${e.message}")
        }
    }
}

// ── Supplier Handlers ──────────────────────────────────────────────────────────

internal fun PembelianViewModel.onSupplierSelected(supplier: SupplierModel) {
    state = state.copy(
        showFindSupplierModal = false,
        beliHead = state.beliHead.copy(
            kodeSupplier = supplier.kode,
            namaSupplier = supplier.nama
        )
    )
    // After a supplier is chosen, focus moves to the barcode field to start entering items.
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
}
