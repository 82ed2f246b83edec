/*
 * Edits the purchase cart's barcode unit records and the selected item's variants, and removes
 * cart rows, always by replacing state with a copy. cartUnits maps a cart row index to that row's
 * BarangUnitEntity list. Adding or removing units rewrites the row's qty and subTotal. Removing an
 * item re-keys the map so it stays aligned with cartItems. Variant actions run in scope.launch
 * coroutines against DatabaseHelper DAOs and write varianOptions back; failures are only printed.
 * closePriceUpdateModal closes the price dialog and then hands off to addItemToCart or resetInput.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangItemEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.global.ToastLevel


// --- Unit Management ---

fun PembelianViewModel.addUnitToCart(cartIndex: Int) {
    // An out-of-range row or a blank barcode returns before anything is built, leaving state
    // untouched.
    if (cartIndex < 0 || cartIndex >= state.cartItems.size) return
    val barcode = state.unitInputBarcode
    if (barcode.isBlank()) return
    // Non-numeric or non-positive qty silently aborts without clearing input.
    val qty = state.unitInputQty.toDoubleOrNull() ?: return
    if (qty <= 0) return

    val item = state.cartItems[cartIndex]
    val now = Clock.System.now().toEpochMilliseconds()
    // The timestamp suffix keeps record ids distinct when the same barcode is scanned again after
    // removal.
    val recordId = "BU-${item.kodeBarang}-$barcode-$now"

    // stok takes the typed qty and hppBeli the row's current hpp. A blank name falls back to the
    // barcode, and an unparsable hargaJual stays null.
    val unit = BarangUnitEntity(
        id = recordId,
        kodeBarang = item.kodeBarang ?: "",
        barcode = barcode,
        nama = state.unitInputNama.ifBlank { barcode },
        stok = qty.toDouble(),
        hppBeli = item.hpp ?: 0.0,
        hargaJual = state.unitInputHargaJual.toDoubleOrNull(),
        lokasi = item.lokasi ?: "TK",
        status = "TERSEDIA",
        createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
        createdAtUnix = now
    )

    // Check duplicate dalam keranjang
    val existingUnits = state.cartUnits[cartIndex] ?: emptyList()
    // Barcodes must be unique within one cart row; a repeat only raises a warning and leaves the
    // input fields as typed.
    val isDuplicate = existingUnits.any { it.barcode == barcode }
    if (isDuplicate) {
        state = state.copy(
            toastMessage = "Barcode $barcode sudah ada",
            toastLevel = ToastLevel.Warning
        )
        return
    }

    // Appending keeps units in the order they were added, so unitIndex in removeUnitFromCart
    // counts in that order.
    val updatedUnits = existingUnits + unit
    // Row qty is always the sum of its unit stocks, so units override any manually typed qty, e.g.
    // units of 2 and 3 give qty 5 and subTotal hpp*5 minus the discount.
    val totalQty = updatedUnits.sumOf { it.stok }

    val updatedCartItems = state.cartItems.toMutableList()
    updatedCartItems[cartIndex] = item.copy(
        qty = totalQty,
        subTotal = (item.hpp ?: 0.0) * totalQty - (item.subDiscount ?: 0.0)
    )

    // Reset + refocus
    state = state.copy(
        cartItems = updatedCartItems,
        cartUnits = state.cartUnits + (cartIndex to updatedUnits),
        unitInputBarcode = "",
        unitInputQty = "",
        unitInputNama = "",
        unitInputHargaJual = "",
        unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger + 1
    )
}

/**
 * No bounds check on cartIndex here; a missing cartUnits entry returns early before cartItems is
 * indexed.
 */
fun PembelianViewModel.removeUnitFromCart(cartIndex: Int, unitIndex: Int) {
    val existingUnits = state.cartUnits[cartIndex] ?: return
    if (unitIndex < 0 || unitIndex >= existingUnits.size) return

    val updatedUnits = existingUnits.toMutableList().also { it.removeAt(unitIndex) }
    val item = state.cartItems[cartIndex]
    // With no units left, totalQty is 0 and subTotal reduces to minus subDiscount, e.g. -500 for a
    // discount of 500.
    val totalQty = updatedUnits.sumOf { it.stok }

    val updatedCartItems = state.cartItems.toMutableList()
    updatedCartItems[cartIndex] = item.copy(
        qty = totalQty,
        subTotal = (item.hpp ?: 0.0) * totalQty - (item.subDiscount ?: 0.0)
    )
    // An emptied list removes the key instead of storing an empty list, so a later addUnitToCart
    // starts again from emptyList.
    state = state.copy(
        cartItems = updatedCartItems,
        cartUnits = if (updatedUnits.isEmpty()) state.cartUnits - cartIndex
                    else state.cartUnits + (cartIndex to updatedUnits)
    )
}

// --- Varian Manager ---

fun PembelianViewModel.showVarianForEdit() {
    // Without a selected barang nothing is loaded and the selector stays closed.
    val barang = state.selectedBarang ?: return
    scope.launch {
        try {
            // Variants whose isDeleted is not 0 are dropped, and the selector opens only after the
            // query has succeeded.
            val varianList = DatabaseHelper.database.barangVarianDao()
                .selectByBarang(barang.kode)
                .filter { it.isDeleted == 0 }
            state = state.copy(
                showVarianSelector = true,
                varianOptions = varianList
            )
        } catch (e: Exception) {
            // A failed load only prints the message; varianOptions and showVarianSelector keep
            // their previous values.
            println("[Pembelian] Error load varian: ${e.message}")
        }
    }
}

@OptIn(ExperimentalUuidApi::class)
fun PembelianViewModel.addVarianBaru(data: VarianBaruData) {
    val barang = state.selectedBarang ?: return
    scope.launch {
        try {
            // Two separate random ids: the varian record and the barang_item record never share a
            // value.
            val varianId = Uuid.random().toString()
            val barangItemRecordId = Uuid.random().toString()

            // 1. Insert varian
            val varian = BarangVarianEntity(
                id = varianId, kodeBarang = barang.kode, barcode = data.barcode,
                nama1 = data.kategori, nilai1 = data.namaVarian,
                harga = data.getHargaJual(),
                stok = data.getStok() ?: 0.0, mtime = System.currentTimeMillis()
            )
            // The variant row is written before the inventory item. A failure in the item insert
            // therefore leaves the variant saved and skips the reload.
            DatabaseHelper.database.barangVarianDao().insert(varian)

            // 2. Insert ke barang_item
            val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            // Only with addToInventory set does the variant also become a barang_item. It is named
            // "barang.nama - namaVarian", stokAwal and stokAkhir both take the initial stok, and
            // netto equals hpp.
            if (data.addToInventory) {
                val barangItem = BarangItemEntity(
                    recordId = barangItemRecordId, kodeBarang = barang.kode, barcode = data.barcode,
                    namaBarang = "${barang.nama} - ${data.namaVarian}",
                    kategori = data.kategori, tipe = barang.tipeProduk, satuan = barang.satuan,
                    hpp = data.getHargaBeli() ?: 0.0, discount = 0.0,
                    netto = data.getHargaBeli() ?: 0.0,
                    hargaJual = data.getHargaJual() ?: 0.0, lokasi = state.selectedLokasi,
                    stokAwal = data.getStok() ?: 0.0, stokAkhir = data.getStok() ?: 0.0,
                    isActive = 1, tanggalMasuk = createdAt,
                    fotoPath = data.fotoPath,
                    createdAt = createdAt
                )
                // Replace semantics mean an existing item with the same key is overwritten, not
                // duplicated.
                DatabaseHelper.database.barangItemDao().insertOrReplace(barangItem)
            }

            // 3. Reload
            DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode)
                .filter { it.isDeleted == 0 }
                .let { state = state.copy(varianOptions = it) }
        } catch (e: Exception) {
            println("[Pembelian] Error add varian: ${e.message}")
        }
    }
}

fun PembelianViewModel.closePriceUpdateModal() {
    // Read before the state reset clears it; a new-price flow continues into adding to cart, an
    // edit only resets input.
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(
        showPriceUpdateModal = false,
        isEditingPriceUpdate = false
    )
    if (!wasEditing) {
        addItemToCart()
    } else {
        resetInput()
    }
}

// --- Actions ---

fun PembelianViewModel.removeItem(index: Int) {
    // index must be a valid cartItems position; removeAt throws otherwise, before state is
    // touched.
    val newList = state.cartItems.toMutableList()
    newList.removeAt(index)
    
    val newUnits = state.cartUnits.toMutableMap()
    // The entry at index is dropped first so the shift loop below never sees it; keys above index
    // move down by one to stay aligned with cartItems after removeAt.
    newUnits.remove(index)
    // Example: with units at keys 0, 2 and 3 and index 2 removed, key 0 stays and key 3 becomes 2.
    val shiftedUnits = mutableMapOf<Int, List<BarangUnitEntity>>()
    for ((key, value) in newUnits) {
        if (key > index) shiftedUnits[key - 1] = value
        else if (key < index) shiftedUnits[key] = value
    }
    
    // The expanded row follows its item: collapsed (-1) if it was the removed one, shifted down by
    // one if it sat after it, e.g. 3 becomes 2 when index 1 is removed.
    val expandedIndex = if (state.expandedCartIndex == index) {
        -1
    } else if (state.expandedCartIndex > index) {
        state.expandedCartIndex - 1
    } else {
        state.expandedCartIndex
    }
    
    // cartItems, cartUnits and expandedCartIndex are replaced in one copy, so they are never seen
    // out of step.
    state = state.copy(
        cartItems = newList,
        cartUnits = shiftedUnits,
        expandedCartIndex = expandedIndex
    )
}
