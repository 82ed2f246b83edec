package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

fun PembelianViewModel.onOcrAddBarangBarcodeChange(value: String) {
    state = state.copy(ocrAddBarangBarcode = value)
}

fun PembelianViewModel.onOcrAddBarangHppChange(value: String) {
    // The HPP is stored as a number on every change, not as the typed text.
    state = state.copy(ocrAddBarangHpp = value.toDoubleLocale())
}

fun PembelianViewModel.onOcrAddBarangSatuanChange(value: String) {
    state = state.copy(ocrAddBarangSatuan = value)
}

fun PembelianViewModel.onOcrAddBarangSave() {
    val idx = state.ocrAddBarangIndex
    // The index comes from state and may be stale or unset; without a valid row there is nothing
    // to replace, so the save is dropped without a toast.
    if (idx !in 0 until state.cartItems.size) return
    val nama = state.ocrAddBarangNama.trim()
    val barcode = state.ocrAddBarangBarcode.trim()
    val hpp = state.ocrAddBarangHpp
    // An empty or whitespace-only unit falls back to "PCS", so the stored item always has a unit.
    val satuan = state.ocrAddBarangSatuan.trim().ifBlank { "PCS" }
    // Qty tidak persist di tahap ini.
    val qty = state.ocrAddBarangQty

    // The name check runs before any database access, so a blank name never creates an item or
    // opens the database.
    if (nama.isBlank()) {
        state = state.copy(
            toastMessage = "Nama barang tidak boleh kosong",
            toastLevel = ToastLevel.Warning,
        )
        return
    }

    // Database writes run in a coroutine; the cart and unmatched set change only after every
    // upsert returns, so a failed insert leaves the cart row as it was.
    scope.launch {
        try {
            // 1. Generate kodeBarang OCR- unik pakai timestamp (ms).
            val newKode = "OCR-${System.currentTimeMillis()}"

            val db = DatabaseHelper.getDatabase()
            val barangDao = db.barangDao()
            // One timestamp fills both createdAt and updatedAt. The entered hpp also seeds hppAvg,
            // with oldHppAvg 0 and isSynced 0.
            val now = DateTimeUtils.currentDateTimeString

            // 2. INSERT barang.
            barangDao.upsert(
                BarangEntity(
                    kodeBarang = newKode,
                    kodeDaftarBarang = newKode,
                    namaBarang = nama,
                    merk = null,
                    satuan = satuan,
                    hpp = hpp,
                    hppAvg = hpp,
                    oldHppAvg = 0.0,
                    kategori = null,
                    ditampilkan = 1,
                    isAutomatic = 1,
                    isNormal = 1,
                    isSynced = 0,
                    createdAt = now,
                    updatedAt = now,
                    syncedAt = null,
                )
            )

            // 3. INSERT varian barcode supplier.
            if (barcode.isNotBlank()) {
                // A variant row is written only when a barcode was entered; the same text fills
                // both the supplier and cooperative barcode fields.
                db.barangVarianDao().upsert(
                    BarangVarianEntity(
                        barcodeSupplier = barcode,
                        kodeBarang = newKode,
                        barcodeKoperasi = barcode,
                        namaVarian = nama,
                        satuanVarian = satuan,
                        harga1 = null, harga2 = null, harga3 = null,
                        hargaMember = null,
                    )
                )
            }

            // 4. Update cart item: kodeBarang + namaBarang.
            val cartItem = state.cartItems[idx]
            // Only code and name are copied to the line; the unit saved on the item is not written
            // to the cart line.
            val updatedItem = cartItem.copy(
                kodeBarang = newKode,
                namaBarang = nama,
            )
            // A copy is changed and reassigned so that state receives a new list instead of being
            // mutated in place.
            val newCart = state.cartItems.toMutableList()
            newCart[idx] = updatedItem

            // 5. Hapus kode ini dari unmatched set.
            val newUnmatched = state.ocrUnmatchedKodes - (cartItem.kodeBarang ?: "")

            // Clearing isOcrAddBarangActive closes the form only after the writes and the cart
            // update have all happened.
            state = state.copy(
                cartItems = newCart,
                ocrUnmatchedKodes = newUnmatched,
                isOcrAddBarangActive = false,
                toastMessage = "Barang '$nama' berhasil ditambahkan",
                toastLevel = ToastLevel.Info,
            )
        } catch (e: Exception) {
            // The error goes to standard output as well as to the toast below.
            println("[OcrAddBarang] Error: ${e.message}")
            // Any exception from the upserts ends up here; the OCR form stays open because the
            // active flag is not cleared.
            state = state.copy(
                toastMessage = "Gagal tambah barang: ${e.message}",
                toastLevel = ToastLevel.Danger,
            )
        }
    }
}

/**
 * Only the form flag is cleared, so the name, barcode, HPP and unit typed so far stay in state for
 * the next opening.
 */
fun PembelianViewModel.onOcrAddBarangCancel() {
    state = state.copy(
        isOcrAddBarangActive = false,
    )
}

/**
 * This links the cart row to an item that already exists, with no database write, and takes the
 * code, name and unit from the chosen model.
 */
fun PembelianViewModel.onOcrAddBarangFromScreen(barang: v_BarangModel) {
    val idx = state.ocrAddBarangIndex
    // Same index guard as the save: an unset or stale index ends the call silently.
    if (idx !in 0 until state.cartItems.size) return
    // Isi cart row dengan barang yang dipilih.
    val cartItem = state.cartItems[idx]
    val newCart = state.cartItems.toMutableList()
    newCart[idx] = cartItem.copy(kodeBarang = barang.kode, namaBarang = barang.nama, satuan = barang.satuan)
    // The line's previous code, the placeholder, leaves the unmatched set; a null code becomes "",
    // which removes nothing unless "" is in the set.
    val newUnmatched = state.ocrUnmatchedKodes - (cartItem.kodeBarang ?: "")
    state = state.copy(
        cartItems = newCart,
        ocrUnmatchedKodes = newUnmatched,
        isOcrAddBarangActive = false,
        toastMessage = "Barang '${barang.nama}' berhasil ditambahkan ke cart",
        toastLevel = ToastLevel.Info,
    )
}
