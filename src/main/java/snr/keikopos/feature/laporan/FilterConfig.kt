package snr.keikopos.feature.laporan

/**
 * Which fields the report filter dialog shows (set per report by getFilterConfig). The dialog
 * reads cabang as the lokasi field, unit as the barang field, kategori as the sort field, CAO as
 * the account, SPK switches as status and tipe produksi, sub-SPK switches as the mutasi filter and
 * tahun as the compare mode. Currency and pembayaran have no field in the dialog.
 */
data class FilterConfig(
    val showPeriod: Boolean = false,
    val showCurrency: Boolean = false,
    val showCabang: Boolean = false,
    val showCustomer: Boolean = false,
    val showUnit: Boolean = false,
    val showPembayaran: Boolean = false,
    val showKategori: Boolean = false,
    val showSupplier: Boolean = false,
    val showTipeCustomer: Boolean = false,
    val showTahun: Boolean = false,
    val showCAO: Boolean = false,
    val showSubSPKSwitches: Boolean = false,
    val showGudang: Boolean = false,
    val showSPKSwitches: Boolean = false,
    val showJenis: Boolean = false,
    val showUserId: Boolean = false,
)

/** The account code, as the report code names it. */
internal val snr.keikopos.db.entities.AkunEntity.kodeAkun get() = kode
