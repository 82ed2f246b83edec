/*
 * Loads the line item's product and unit prices, then fills the view model's edit state with
 * quantity, cost and discount converted to the item's unit. It suspends on the repository call, so
 * it must run in a coroutine.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel

suspend fun applyEditItem(item: BeliDetailModel, viewModel: PembelianViewModel, index: Int) {
    val kodeBarang = item.kodeBarang

    // 1. Fetch dan parsing Multi-Satuan; barang yang gagal diambil dianggap tidak ada
    val barangRaw = kodeBarang?.let { 
        try { 
            viewModel.barangRepository.getBarangByKode(it) 
        } catch (e: Exception) { 
            null 
        } 
    }
    val multiPrices = barangRaw?.multiPrices ?: emptyList()
    val unitPrices = multiPrices.toMutableList()

    barangRaw?.let { barang ->
        val baseUnit = barang.satuan ?: ""
        // Satuan dasar disisipkan di urutan pertama bila belum ada di daftar multi-harga
        if (baseUnit.isNotBlank() && unitPrices.none { it.satuan == baseUnit }) {
            // The base unit goes in at index 0 so it is the first option; it is skipped when blank
            // or already listed.
            unitPrices.add(0, BarangMultiPriceModel(
                "BASE-$kodeBarang",
                baseUnit,
                kodeBarang ?: "",
                1.0,
                barang.harga,
                barang.harga,
                ""
            ))
        }
    }

    // 2. Konversi qty dan hpp ke satuan item
    val konversi = item.konversi ?: 1.0
    // For example, a quantity of 24 with konversi 12 gives 2.0 units, and an hpp of 1000 gives
    // 12000 per unit.
    val unitQty = (item.qty ?: 0.0) / konversi
    // Whole values drop the trailing .0, so 2.0 shows as "2" and 2.5 stays "2.5"; hpp and discount
    // follow the same rule.
    val qtyStrRaw = if (unitQty % 1.0 == 0.0) unitQty.toLong().toString() else unitQty.toString()
    val unitHpp = (item.hpp ?: 0.0) * konversi
    val hppStrRaw = if (unitHpp == unitHpp.toLong().toDouble()) unitHpp.toLong().toString() else unitHpp.toString()
    val disc = item.subDiscount ?: 0.0
    val discStrRaw = if (disc == disc.toLong().toDouble()) disc.toLong().toString() else disc.toString()


    // 3. Update State
    viewModel.state = viewModel.state.copy(
        editItemIndex = index,
        editQtyInput = qtyStrRaw,
        editHPPInput = hppStrRaw,
        editDiscountInput = discStrRaw,
        selectedBarang = barangRaw,
        listMultiPrice = unitPrices,
        konversi = konversi,
        satuan2 = item.satuan2,
        focusRequesterTarget = PembelianState.FocusTarget.Barcode
    )
}
