package snr.keikopos.feature.transaksi.pembelian.unit

/** One serial unit (roll, piece) read from the unit import workbook. */
data class UnitImportRow(val namaUnit: String, val barcode: String, val qty: Double, val harga: Double? = null)

/** A filled unit import workbook: the delivery header, the item and its units. */
data class UnitImportData(
    val noDo: String = "",
    val supplier: String = "",
    val keterangan: String = "",
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val harga: Double = 0.0,
    val diskon: Double = 0.0,
    val kodeProduksi: String = "",
    val units: List<UnitImportRow> = emptyList(),
)
