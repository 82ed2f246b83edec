/*
 * Builds the Kartu Stock report. stockCardRows collects every stock movement of one item since the
 * period start in a single UNION ALL query covering purchases, sales, returns, transfers, opname
 * and production. generateKartuStock works back from the present stock to the opening balance,
 * then runs the balance forward through the movements inside the period. Each item becomes one
 * ReportGroup.
 */
package snr.keikopos.feature.laporan.stock

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.periodBounds
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.html_builder.StockCardRow
import snr.keikopos.feature.sections.StockCardTanggalAscending

/** The stock movements of [kode] from [from] on, one row per transaction line (lokasi null: every location). */
private suspend fun stockCardRows(kode: String, from: String, lokasi: String?): List<StockCardRow> {
    // Only this first SELECT of the union gives column aliases, so the later parts must list their
    // five columns in the same order: tanggal, noTrx, keterangan, masuk, keluar. Each part uses
    // four placeholders: kode, from, lokasi, lokasi.
    fun detail(table: String, ket: String, masuk: Boolean) =
        "SELECT h.tanggal AS tanggal, h.noTrx AS noTrx, '$ket' AS keterangan, ${if (masuk) "d.qty AS masuk, 0 AS keluar" else "0 AS masuk, d.qty AS keluar"} " +
            "FROM ${table}_detail d JOIN ${table}_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 " +
            "AND d.kodeBarang = ? AND h.tanggal >= ? AND (? IS NULL OR d.lokasi = ?)"
    // The check that lokasi is not null means transfers add no rows when all locations are
    // reported. Otherwise each transfer would appear once as Transfer Masuk and once as Transfer
    // Keluar.
    fun transfer(side: String, ket: String, masuk: Boolean) =
        "SELECT h.tanggal, h.noTrx, '$ket', ${if (masuk) "d.qty, 0" else "0, d.qty"} FROM transfer_stock_detail d " +
            "JOIN transfer_stock_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 " +
            "AND d.kodeBarang = ? AND h.tanggal >= ? AND ? IS NOT NULL AND h.$side = ?"
    // For opname, a positive selisih becomes masuk and a negative one becomes keluar; for example,
    // −3 gives masuk 0 and keluar 3. Material use counts as keluar, and production results count
    // as masuk on their tanggalSelesai.
    val parts = listOf(detail("beli", "Pembelian", true), detail("jual", "Penjualan", false),
        detail("retur_jual", "Retur Jual", true), detail("retur_beli", "Retur Beli", false),
        transfer("lokasiTujuan", "Transfer Masuk", true), transfer("lokasiAsal", "Transfer Keluar", false),
        "SELECT tanggal, noTrx, 'Opname', MAX(selisih, 0), MAX(-selisih, 0) FROM stock_opname WHERE isDeleted = 0 " +
            "AND kodeBarang = ? AND tanggal >= ? AND (? IS NULL OR lokasi = ?)",
        "SELECT tanggal, noSpk, 'Bahan Produksi', 0, qty FROM production_material_use WHERE isDeleted = 0 " +
            "AND barangKode = ? AND tanggal >= ? AND (? IS NULL OR kodeLokasi = ?)",
        "SELECT tanggalSelesai, noSpk, 'Hasil Produksi', qtySelesai, 0 FROM production_result WHERE isDeleted = 0 " +
            "AND kodeProduk = ? AND tanggalSelesai >= ? AND (? IS NULL OR lokasi = ?)")
    // Supplies four arguments per part in placeholder order. With nine parts that is 36 arguments,
    // so a new part must use the same four placeholders.
    val args = parts.flatMap { listOf(kode, from, lokasi, lokasi) }.toTypedArray()
    return DatabaseHelper.database.query(StockCardRow::class, parts.joinToString(" UNION ALL "), *args)
}

/**
 * Kartu Stock: per item, its movements in the period in date order with the running balance. The
 * opening balance is the present stock less the movements since dari (as Mutasi Stock reckons it).
 */
fun generateKartuStock(dari: String, sampai: String, selectedBarang: String, selectedLokasi: String, fmt: (Double) -> String): ListReportData {
    val db = DatabaseHelper.database
    val (from, to) = periodBounds(dari, sampai)
    // A blank location becomes null, which means all locations.
    val lokasi = selectedLokasi.ifBlank { null }
    // Item rows are grouped by kode because an item can have several rows with a lokasi each.
    // Those rows are filtered by location when the stock is added up.
    val barang = runBlocking { db.barangDao().selectAllVBarang() }.filter { it.isDeleted == 0 }
        .filter { selectedBarang.isEmpty() || it.kode == selectedBarang }.groupBy { it.kode }
    val groups = barang.mapNotNull { (kode, rows) ->
        val moves = runBlocking { stockCardRows(kode, from, lokasi) }.sortedWith(StockCardTanggalAscending<StockCardRow>())
        val inPeriod = moves.filter { it.tanggal <= to }
        // An item with no movement in the period is dropped, unless it is the one selected item.
        if (inPeriod.isEmpty() && selectedBarang.isEmpty()) return@mapNotNull null
        val stokNow = rows.filter { lokasi == null || it.lokasi == lokasi }.sumOf { it.stok ?: 0.0 }
        // Worked example: stock now is 50, and since dari there were 20 in and 12 out, a net +8.
        // The opening balance is therefore 42, and it rises or falls line by line over the
        // period's movements.
        val awal = stokNow - moves.sumOf { it.masuk - it.keluar }
        var saldo = awal
        // saldo is changed inside map, so the rows must already be in date order. After the map,
        // saldo holds the closing balance, which the subtotal row prints.
        val card = inPeriod.map { r -> saldo += r.masuk - r.keluar; r.copy(saldo = saldo) }
        ReportGroup(infoLines = listOf("$kode - ${rows.first().nama ?: ""}", "Saldo Awal: ${fmt(awal)}"),
            headers = listOf("Tanggal", "No Trx", "Keterangan", "Masuk", "Keluar", "Saldo"),
            rows = card.map { listOf(it.tanggal, it.noTrx, it.keterangan, fmt(it.masuk), fmt(it.keluar), fmt(it.saldo)) },
            subtotalRow = listOf("", "", "Total", fmt(card.sumOf { it.masuk }), fmt(card.sumOf { it.keluar }), fmt(saldo)))
    }
    return ListReportData("Kartu Stock", periodeText = "Periode: ${from.take(10)} s/d ${to.take(10)}", groups = groups)
}
