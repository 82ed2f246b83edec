package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel

private suspend fun loadCustomerPrices(
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    barang: MutableState<BarangModel>,
    additionalPrices: MutableState<Map<String, Double>>
) {
    try {
        val db = DatabaseHelper.getDatabase()

        // Load all active customer types
        val customerTypeDao = db.customerTypeDao()
        // Only active types are loaded, so prices stored for inactive types have no name in the
        // map and fall back to their id as the key.
        customerTypes.value = customerTypeDao.selectAllActive()

        val barangHargaCustomerDao = db.barangHargaCustomerDao()
        val prices = barangHargaCustomerDao.selectByBarang(barang.value.kode)

        // Create map customerTypeId -> customerTypeName for easier lookup
        val customerTypeMap =
            customerTypes.value.associate { it.id to it.nama }

        // Populate additional prices with customer type names as keys, falling back to the id
        val priceMap = prices.associate { (customerTypeMap[it.customerTypeId] ?: it.customerTypeId) to it.harga }
        additionalPrices.value = priceMap
    } catch (e: Exception) {
        // Failures are only printed; the three states keep whatever values they had before the
        // failing step.
        System.out.println("Error loading customer prices: ${e.message}")
    }
}

private suspend fun filterAndSortBarang(
    listBarang: MutableState<List<v_BarangModel>>,
    searchBarangText: MutableState<String>,
    currentTipeUsaha: String,
    farmasiMap: MutableState<Map<String, snr.keikopos.db.entities.BarangFarmasiEntity>>,
    filteredBarang: MutableState<List<v_BarangModel>>
) {
    // Remove duplicates by kode, keeping the first row of each
    val uniqueBarang =
        listBarang.value.groupBy { it.kode }
            .map { (_, items) -> items.first() }

    val searchText = searchBarangText.value

    // A blank or whitespace-only query skips filtering and returns every unique item.
    val filtered = if (searchText.isBlank()) {
        uniqueBarang
    } else {
        val farmasiData = farmasiMap.value
        uniqueBarang.filter { barang ->
            val matchesDefault =
                barang.kode.contains(searchText, ignoreCase = true) ||
                        (barang.nama?.contains(searchText, ignoreCase = true) ?: false)

            // Pharmacy fields are only searched for the APOTEK business type
            val apotekData = if (currentTipeUsaha == "APOTEK") farmasiData[barang.kode] else null

            // listOfNotNull drops missing fields, and with no pharmacy row the list is empty, so
            // any() is false.
            val matchesFarmasi = listOfNotNull(
                apotekData?.indikasi,
                apotekData?.komposisi,
                apotekData?.dosis,
                apotekData?.aturanPakai,
                apotekData?.noRegBpom,
                apotekData?.kategoriObat
            ).any { it.contains(searchText, ignoreCase = true) }

            matchesDefault || matchesFarmasi
        }
    }

    // Sort by name, case-insensitive
    val sorted = filtered.sortedBy { it.nama?.lowercase() ?: "" }

    // Update UI in main thread
    withContext(Dispatchers.Main) {
        // Assigned on the Main dispatcher so the Compose state write happens on the UI thread,
        // whichever dispatcher the caller runs the filtering on.
        filteredBarang.value = sorted
    }
}
