package snr.keikopos.feature.transaksi.pembelian

// Closes the cart price update dialog and clears the item being edited.
fun PembelianViewModel.onCartUpdateHargaCancel() {
    // Both fields reset in one copy so the dialog never shows without an item.
    state = state.copy(
        showCartUpdateHarga = false,
        cartUpdateHargaBarang             = null,
    )
}
