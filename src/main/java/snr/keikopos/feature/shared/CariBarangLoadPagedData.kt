/*
 * Loads one page of the product search list from the repository and the local database, writing
 * every result into the Compose state holders passed in. It first rebuilds per-product lookup maps
 * from all rows: location stock, variant stock, batch stock, available units and per-customer-type
 * prices. It then keeps one row per kode, filters those rows by search text, type list and
 * selected category, and slices out the current page. Each map's database read is guarded so that
 * a failing table yields an empty map instead of aborting the load.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

internal suspend fun loadPagedDataPage(
    pageSize: Int,
    barangRepo: BarangRepository,
    tipeProdukFilter: List<String>?,
    isRefreshing: MutableState<Boolean>,
    currentPage: MutableIntState,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    varianStockMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    batchStockMap: MutableState<Map<String, List<Triple<String, String, Double>>>>,
    unitStockMap: MutableState<Map<String, Pair<Int, Double>>>,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    allTipeProduk: MutableList<String>,
    searchTerm: MutableState<String>,
    selectedCategory: MutableState<String>,
    totalCount: MutableIntState,
    totalPages: MutableIntState,
    barangList: MutableState<List<v_BarangModel>>,
    selectedIndex: MutableIntState,
) {
    // The flag is set before any work, and the finally block clears it whether the load succeeds
    // or fails.
    isRefreshing.value = true
    try {
        val allV_Barang = barangRepo.getVBarangList()

        val db = DatabaseHelper.database
        // Build stock map once (before filtering pagination)
        val allStock = try {
            db.stockDao().selectAllStock()
        } catch (_: Exception) {
            emptyList()
        }
        // Stock rows with a null kode are grouped under the empty-string key, and a null lokasi
        // becomes an empty string.
        stockMap.value = allStock.filter { it.isDeleted == 0 }
            .groupBy { it.kode ?: "" }
            .mapValues { entry -> entry.value.map { StockPerLokasi(it.lokasi ?: "", it.stok) } }
        // Build varian stock map
        try {
            val allVarian = db.barangVarianDao().selectAll()
            varianStockMap.value = allVarian.filter { it.isDeleted == 0 && it.stok > 0 }
                .groupBy { it.kodeBarang }
                .mapValues { entry ->
                    entry.value.map { v: BarangVarianEntity ->
                        val displayName =
                            (v.nilai1 ?: "") + (v.nilai2?.let { "/$it" } ?: "")
                        Pair(displayName, v.stok)
                    }
                }
        } catch (_: Exception) {
            varianStockMap.value = emptyMap()
        }
        // Build batch stock map (pre-loaded)
        try {
            val allBatches = db.batchStockDao().selectAll()
            batchStockMap.value = allBatches.filter { it.isDeleted == 0 && it.stok > 0 }
                .groupBy { it.kodeBarang }
                .mapValues { entry ->
                    entry.value.map { b -> Triple(b.noBatch, b.lokasi, b.stok) }
                }
        } catch (_: Exception) {
            batchStockMap.value = emptyMap()
        }
        // Build unit stock map
        try {
            val allUnits = db.barangUnitDao().selectAllList()
            // Each pair is the count of available units and the sum of their stok, so three units
            // of stok 1.0 give (3, 3.0).
            unitStockMap.value = allUnits.filter { it.isDeleted == 0 && it.status == "TERSEDIA" }
                .groupBy { it.kodeBarang }
                .mapValues { entry -> Pair(entry.value.size, entry.value.sumOf { it.stok }) }
        } catch (_: Exception) {
            unitStockMap.value = emptyMap()
        }
        // Build harga per customer type map
        try {
            val allHarga = db.barangHargaCustomerDao().selectAll()
            val allCt = db.customerTypeDao().selectAllList()
            val ctNameMap = allCt.associate { it.id to it.nama }
            hargaCustomerMap.value = allHarga.filter { it.isDeleted == 0 }
                .groupBy { it.kodeBarang }
                .mapValues { entry ->
                    entry.value.map { Pair(ctNameMap[it.customerTypeId] ?: it.customerTypeId, it.harga) }
                }
        } catch (_: Exception) {
            hargaCustomerMap.value = emptyMap()
        }

        // Group v_Barang by kode, keeping the first row of each group.
        val grouped = allV_Barang.groupBy { it.kode }.map { (_, variants) -> variants.first() }

        // Collect unique tipe produk (categories) from the grouped rows
        grouped.mapNotNull { it.tipeProduk }.distinct()
            .forEach { if (it.isNotBlank() && !allTipeProduk.contains(it)) allTipeProduk.add(it) }

        // Apply search filter + tipeProdukFilter + category filter on grouped list
        val filtered = (searchTerm.value.takeIf { it.isNotBlank() }?.let { term ->
            val search = term.trim()
            // The term is trimmed and matched case-insensitively against kode or nama; a blank
            // term skips this filter entirely.
            grouped.filter { v_Barang ->
                v_Barang.kode.contains(search, ignoreCase = true) ||
                        v_Barang.nama.orEmpty().contains(search, ignoreCase = true)
            }
        } ?: grouped)
            .let { grp -> if (tipeProdukFilter == null) grp else grp.filter { it.tipeProduk in tipeProdukFilter } }
            .let { grp ->
                if (selectedCategory.value == "Semua") grp
                else grp.filter { it.tipeProduk == selectedCategory.value }
            }

        totalCount.intValue = filtered.size
        // Ceiling division, so 45 items with pageSize 20 give (44 / 20) + 1 = 3 pages; an empty
        // result still reports one page so the page number stays valid.
        totalPages.intValue = if (totalCount.intValue == 0) 1 else ((totalCount.intValue - 1) / pageSize) + 1
        // If narrowing the filter leaves fewer pages, the page is pulled back to the last one;
        // pages are treated as 1-based.
        if (currentPage.intValue > totalPages.intValue) currentPage.intValue = totalPages.intValue
        val offset = (currentPage.intValue - 1) * pageSize

        // Guards against an offset past the end, which can occur if currentPage is zero or less.
        val paginated = if (offset >= filtered.size) emptyList() else filtered.drop(offset).take(pageSize)
        barangList.value = paginated
        // The first row is auto-selected only while search text is present and the page has rows;
        // otherwise -1 means no selection.
        selectedIndex.intValue = if (searchTerm.value.isNotEmpty() && barangList.value.isNotEmpty()) 0 else -1
    } catch (e: Exception) {
        // Errors are only printed, so states already assigned before the failure keep their new
        // values and the rest keep their old ones.
        println("Error loading barang: ${e.message}")
    } finally {
        isRefreshing.value = false
    }
}
