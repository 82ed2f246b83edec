/*
 * Maps a report's display name to two things: which filter controls its dialog shows (a
 * FilterConfig) and the server route it is fetched from (buildReportRoute). Both are exact,
 * case-sensitive string matches, so a report name must be spelled identically in both tables,
 * including the "WIth" spelling in "Sales Sumaries WIth More Detail". Some names have a filter
 * config but no route, and buildReportRoute returns null for those. A Compose helper loads active
 * users from the local database into observable state, and enc escapes a few URL-reserved
 * characters in values put into a request string.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.entities.UserEntity

// Filters shown in the dialog for each report
fun getFilterConfig(name: String): FilterConfig {
    // Several names share one branch and get the same flags, and any flag not passed keeps
    // FilterConfig's default. For example, "Sales Users" enables only the period and payment
    // filters. An unknown name falls to FilterConfig() with no flags passed.
    return when (name) {
        "Group By Barang", "Group By Nota", "Group By User",
        "Cara Bayar", "Group By Customer" ->
            FilterConfig(showPeriod = true, showCurrency = true, showCabang = true,
                showCustomer = true, showUnit = true, showPembayaran = true)
        "Sales Sumaries", "Sales Sumaries NoDetail", "Sales Sumaries BKP/NonBKP",
        "Sales Sumaries With Detail", "Sales Sumaries WIth More Detail" ->
            FilterConfig(showPeriod = true, showCurrency = true, showCabang = true,
                showCustomer = true, showUnit = true)
        "Top Sales" ->
            FilterConfig(showPeriod = true, showCurrency = true, showCabang = true,
                showCustomer = true, showUnit = true, showKategori = true, showPembayaran = true)
        "Sales & Stock" ->
            FilterConfig(showPeriod = true, showCurrency = true, showCabang = true,
                showSupplier = true, showUnit = true)
        "Sales Users" -> FilterConfig(showPeriod = true, showPembayaran = true)
        "Penjualan per Tipe Customer" -> FilterConfig(showPeriod = true, showTipeCustomer = true)

        "Retur Jual" -> FilterConfig(showPeriod = true, showCabang = true, showCustomer = true)
        "Retur Beli" -> FilterConfig(showPeriod = true, showCabang = true, showSupplier = true)

        "By Nota" -> FilterConfig(showPeriod = true, showCabang = true)
        "By Barang" -> FilterConfig(showPeriod = true, showUnit = true)
        "By Supplier", "Head Detail",
        "Pembayaran Hutang", "Hutang Jatuh Tempo" -> FilterConfig(showPeriod = true, showSupplier = true)

        "Daftar Piutang", "Daftar Customer" -> FilterConfig(showCustomer = true)
        "Piutang Jatuh Tempo", "Penerimaan Piutang" -> FilterConfig(showPeriod = true, showCustomer = true)
        "Daftar Hutang", "Daftar Supplier" -> FilterConfig(showSupplier = true)

        "Laba Rugi HTML", "Laba Rugi Multi-Bulan",
        "Neraca - Skontro", "Neraca - Staffel" -> FilterConfig(showPeriod = true, showTahun = true)
        "Neraca - Mutasi", "Arus Kas", "Perubahan Modal",
        "HPP Produk Jadi" -> FilterConfig(showPeriod = true)
        "Buku Besar HTML" -> FilterConfig(showPeriod = true, showCAO = true)
        "Biaya Operasional" -> FilterConfig(showPeriod = true, showCabang = true)

        "Opname", "Kartu Stock" -> FilterConfig(showPeriod = true, showCabang = true, showUnit = true)
        "Mutasi Stock", "Mutasi Stock Detail" ->
            FilterConfig(showPeriod = true, showCabang = true, showUnit = true, showSubSPKSwitches = true)
        "Stock", "Nilai Stock", "Perhitungan Stok" ->
            FilterConfig(showCurrency = true, showCabang = true, showUnit = true)

        "Kartu Unit", "Mutasi Unit", "Stok Unit per Kode Produksi",
        "Penjualan Unit" -> FilterConfig(showPeriod = true, showUnit = true)
        "Stok per Varian", "Unit WIP" -> FilterConfig(showUnit = true)

        "Daftar Produk" -> FilterConfig(showCurrency = true, showCabang = true, showSupplier = true)

        "SPK" ->
            FilterConfig(showPeriod = true, showCabang = true, showUnit = true,
                showGudang = true, showSPKSwitches = true)

        else -> FilterConfig()
    }
}


// ── Get active users dari local DB ━━━━━━━━━━━━━━━━━━━━
@Composable
fun UserDao.getActiveUsersList(): State<List<UserEntity>> {
    // remember keeps the same state object across recompositions, so the list starts empty and
    // callers see an empty list until the load below finishes.
    val state = remember { mutableStateOf<List<UserEntity>>(emptyList()) }
    // LaunchedEffect(Unit) has a constant key, so getActiveUsers runs once when this call enters
    // composition, inside the effect's coroutine, and not again on recomposition. The list
    // refreshes only if the caller leaves composition and comes back.
    LaunchedEffect(Unit) { state.value = getActiveUsers() }
    // Returning the State rather than its value lets callers that read .value recompose when the
    // loaded list replaces the empty one.
    return state
}


// ================ build Report Route
fun buildReportRoute(name: String): String? {
    // The result is a relative API path. Null means the name has no route here; this includes
    // names that do have a filter config, such as "Laba Rugi HTML", "Kartu Stock" and "SPK". For
    // example, "Top Sales" yields "api/WebReport/Sales/TopSales".
    return when (name) {
        "Sales Users"                    -> "api/WebReport/Sales/RekapUser"
        "Group By Customer"              -> "api/WebReport/Sales/Head/GroupByCustomer"
        "Group By Barang"                -> "api/WebReport/Sales/Detail/GroupByBarang"
        "Group By Nota"                  -> "api/WebReport/Sales/Detail/GroupByNota"
        "Group By User"                  -> "api/WebReport/Sales/Head/GroupByUser"
        "Cara Bayar"                     -> "api/WebReport/Sales/Head/GroupByCaraBayar"
        "Sales Sumaries"                 -> "api/WebReport/Sales/Sumaries/Sumaries"
        "Sales Sumaries NoDetail"       -> "api/WebReport/Sales/Sumaries/NoDetail"
        "Sales Sumaries BKP/NonBKP"     -> "api/WebReport/Sales/Sumaries/BKP"
        "Sales Sumaries With Detail"    -> "api/WebReport/Sales/Sumaries/Detail"
        "Sales Sumaries WIth More Detail" -> "api/WebReport/Sales/Sumaries/DetailDetail"
        "Sales & Stock"                  -> "api/WebReport/Sales/SalesAndStock"
        "Top Sales"                      -> "api/WebReport/Sales/TopSales"

        "Retur Jual"                     -> "api/WebReport/ReturJual"
        "Retur Beli"                     -> "api/WebReport/ReturBeli"

        "By Nota"                        -> "api/WebReport/Purchase/Detail/GroupByNota"
        "By Barang"                      -> "api/WebReport/Purchase/Detail/GroupByBarang"
        "By Supplier"                    -> "api/WebReport/Purchase/Head/GroupBySupplier"
        "Head Detail"                    -> "api/WebReport/Purchase/HeadDetail"

        "Daftar Piutang"                 -> "api/WebReport/Customer/DaftarPiutang"
        "Piutang Jatuh Tempo"            -> "api/WebReport/Customer/PiutangJatuhTempo"
        "Daftar Hutang"                  -> "api/WebReport/Supplier/DaftarHutang"
        "Hutang Jatuh Tempo"             -> "api/WebReport/Supplier/HutangJatuhTempo"

        "Daftar Customer"                -> "api/WebReport/Customer/DaftarCustomer"
        "Daftar Supplier"                -> "api/WebReport/Supplier/DaftarSupplier"

        "Biaya Operasional"              -> "api/WebReport/BiayaOperasional"

        "Opname"                         -> "api/WebReport/Stock/Opname"
        "Stock"                          -> "api/WebReport/Stock/Stock"

        "Pembayaran Hutang"              -> "api/WebReport/Supplier/PembayaranHutang"
        "Penerimaan Piutang"             -> "api/WebReport/Customer/PenerimaanPiutang"

        "Daftar Produk"                  -> "api/WebReport/DaftarProduk"

        else -> null
    }
}

/**
 * Only space, &, ? and = are replaced, and every other character, including %, passes through
 * unchanged. The order of the replacements does not affect the result, because the inserted "%",
 * digits and letters are never matched by a later replace. For example, "Sales & Stock" becomes
 * "Sales%20%26%20Stock".
 */
fun String.enc() = this.replace(" ", "%20")
    .replace("&", "%26").replace("?", "%3F").replace("=", "%3D")
