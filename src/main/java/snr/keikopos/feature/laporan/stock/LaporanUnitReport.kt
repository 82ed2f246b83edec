/*
 * Builds the serial-unit reports, picked by name. units loads the active units, for one product or
 * for all. unitMoves collects the period's moves: unit creation, plus sales, return and transfer
 * lines that carry a unitId. generateUnitReport keeps only moves of loaded units through byId and
 * shapes a ListReportData per report. Kartu Unit, Mutasi Unit and Penjualan Unit use the moves;
 * the other reports use only current unit or variant data.
 */
package snr.keikopos.feature.laporan.stock

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup

/** One move of a serial unit: bought (created), sold, returned or transferred. */
data class UnitMove(val tanggal: String, val noTrx: String, val keterangan: String, val unitId: String, val harga: Double = 0.0)

/** The active units of [kode] (all products when blank), by product then barcode. */
private fun units(kode: String): List<BarangUnitEntity> = runBlocking { DatabaseHelper.database.barangUnitDao().selectAllList() }
    .filter { it.isDeleted == 0 && (kode.isEmpty() || it.kodeBarang == kode) }.sortedWith(compareBy({ it.kodeBarang }, { it.barcode }))

/** The moves of units dated in the period: entry (createdAt), sales, sales and purchase returns, transfers. */
private fun unitMoves(dari: String, sampai: String): List<UnitMove> {
    val (from, to) = periodBounds(dari, sampai)
    // Each part adds two placeholders for the period bounds. keterangan and harga are SQL
    // expressions placed straight into the SELECT.
    fun detail(table: String, ket: String, harga: String) = "SELECT h.tanggal, h.noTrx, $ket, d.unitId, $harga FROM ${table}_detail d " +
        "JOIN ${table}_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND d.unitId IS NOT NULL AND h.tanggal BETWEEN ? AND ?"
    // A unit's entry move is dated by createdAt, has an empty noTrx and is priced at hppBeli.
    // Transfers are described in SQL as "Transfer " followed by the origin, " > " and the
    // destination, and are priced at 0.
    val sql = "SELECT createdAt AS tanggal, '' AS noTrx, 'Masuk' AS keterangan, id AS unitId, IFNULL(hppBeli, 0) AS harga FROM barang_unit " +
        "WHERE isDeleted = 0 AND createdAt BETWEEN ? AND ? UNION ALL " + listOf(detail("jual", "'Penjualan'", "IFNULL(d.harga, 0)"),
        detail("retur_jual", "'Retur Jual'", "IFNULL(d.harga, 0)"), detail("retur_beli", "'Retur Beli'", "IFNULL(d.harga, 0)"),
        detail("transfer_stock", "'Transfer ' || IFNULL(h.lokasiAsal, '') || ' > ' || IFNULL(h.lokasiTujuan, '')", "0"))
        .joinToString(" UNION ALL ")
    // Five parts with two placeholders each give ten arguments alternating from, to, from, to.
    // Adding a part means enlarging the array. Moves are sorted by their date string.
    return runBlocking { DatabaseHelper.database.query(UnitMove::class, sql, *Array(10) { if (it % 2 == 0) from else to }) }
        .sortedBy { it.tanggal }
}

/**
 * Both period bounds are cut to their first ten characters for display.
 */
private fun periode(dari: String, sampai: String) = periodBounds(dari, sampai).let { "Periode: ${it[0].take(10)} s/d ${it[1].take(10)}" }

/** Kartu Unit, Mutasi Unit, Stok Unit per Kode Produksi, Penjualan Unit, Unit WIP and Stok per Varian. */
fun generateUnitReport(name: String, dari: String, sampai: String, selectedBarang: String, fmt: (Double) -> String): ListReportData {
    // Units of other products and deleted units are not in byId, so their moves are dropped. "Stok
    // Unit per Kode Produksi" groups the units not TERJUAL or HABIS by kodeProduksi, with "-" for
    // none, and adds a count and an HPP subtotal.
    val list = units(selectedBarang)
    val byId = list.associateBy { it.id }
    return when (name) {
        "Kartu Unit" -> ListReportData(name, periodeText = periode(dari, sampai), groups = unitMoves(dari, sampai)
            .filter { it.unitId in byId }.groupBy { it.unitId }.map { (id, moves) ->
                val u = byId.getValue(id)
                // Only units with at least one move in the period get a card. Groups follow the
                // order in which each unit first appears among the date-sorted moves.
                ReportGroup(infoLines = listOf("${u.kodeBarang} ${u.nama ?: ""}", "Unit: ${u.barcode ?: id}", "Status: ${u.status}"),
                    headers = listOf("Tanggal", "No Trx", "Keterangan", "Harga"),
                    rows = moves.map { listOf(it.tanggal, it.noTrx, it.keterangan, fmt(it.harga)) })
            })
        "Mutasi Unit" -> {
            // Counts match keterangan exactly. Transfer moves, whose text starts with "Transfer",
            // are therefore counted in no column.
            val moves = unitMoves(dari, sampai).filter { it.unitId in byId }
            val rows = list.groupBy { it.kodeBarang }.map { (kode, us) ->
                val ids = us.map { it.id }.toSet()
                fun count(ket: String) = moves.count { it.unitId in ids && it.keterangan == ket }
                // "Tersedia Kini" counts the units whose status is neither TERJUAL nor HABIS now,
                // whatever the period.
                listOf(kode, us.first().nama ?: "", "${count("Masuk")}", "${count("Penjualan")}", "${count("Retur Jual")}",
                    "${count("Retur Beli")}", "${us.count { it.status != "TERJUAL" && it.status != "HABIS" }}")
            }
            ListReportData(name, periodeText = periode(dari, sampai), rows = rows,
                headers = listOf("Kode", "Nama", "Masuk", "Terjual", "Retur Jual", "Retur Beli", "Tersedia Kini"))
        }
        "Stok Unit per Kode Produksi" -> ListReportData(name, periodeText = "Stok kini", groups = list
            .filter { it.status != "TERJUAL" && it.status != "HABIS" }.groupBy { it.kodeProduksi ?: "-" }.toSortedMap().map { (kp, us) ->
                ReportGroup(infoLines = listOf("Kode Produksi: $kp"), headers = listOf("Kode", "Nama", "Unit", "Lokasi", "Status", "HPP"),
                    rows = us.map { listOf(it.kodeBarang, it.nama ?: "", it.barcode ?: it.id, it.lokasi ?: "", it.status, fmt(it.hppBeli ?: 0.0)) },
                    subtotalRow = listOf("", "Jumlah", "${us.size}", "", "", fmt(us.sumOf { it.hppBeli ?: 0.0 })))
            })
        "Penjualan Unit" -> {
            // A unit sold more than once in the period appears once per sale.
            val sales = unitMoves(dari, sampai).filter { it.keterangan == "Penjualan" && it.unitId in byId }
            // Laba is the sale price less the unit's hppBeli. For example, 1 500 000 − 1 200 000
            // gives 300 000, and a missing hppBeli counts as 0.
            val rows = sales.map { s -> val u = byId.getValue(s.unitId)
                listOf(s.tanggal, s.noTrx, u.kodeBarang, u.nama ?: "", u.barcode ?: u.id, fmt(u.hppBeli ?: 0.0), fmt(s.harga), fmt(s.harga - (u.hppBeli ?: 0.0)))
            }
            ListReportData(name, periodeText = periode(dari, sampai), rows = rows,
                headers = listOf("Tanggal", "No Trx", "Kode", "Nama", "Unit", "HPP", "Harga Jual", "Laba"),
                totalRow = listOf("Total", "${rows.size} unit", "", "", "", fmt(sales.sumOf { byId.getValue(it.unitId).hppBeli ?: 0.0 }),
                    fmt(sales.sumOf { it.harga }), fmt(sales.sumOf { it.harga - (byId.getValue(it.unitId).hppBeli ?: 0.0) })))
        }
        "Unit WIP" -> ListReportData(name, periodeText = "Stok kini", headers = listOf("Kode", "Nama", "Unit", "Kode Produksi", "Lokasi", "HPP"),
            rows = list.filter { it.status == "WIP" }.map { listOf(it.kodeBarang, it.nama ?: "", it.barcode ?: it.id, it.kodeProduksi ?: "", it.lokasi ?: "", fmt(it.hppBeli ?: 0.0)) })
        else -> {
            // Any name not matched above produces the stock-per-variant table. The variant label
            // joins the non-null nilai1 to nilai3 with " / ", as in "Merah / XL". Stock comes from
            // the variant rows.
            val nama = runBlocking { DatabaseHelper.database.barangDao().selectAllVBarang() }.associate { it.kode to (it.nama ?: "") }
            val varian = runBlocking { DatabaseHelper.database.barangVarianDao().selectAll() }
                .filter { it.isDeleted == 0 && (selectedBarang.isEmpty() || it.kodeBarang == selectedBarang) }.sortedBy { it.kodeBarang }
            ListReportData(name, periodeText = "Stok kini", headers = listOf("Kode", "Nama", "Varian", "Barcode", "Harga", "Stok"),
                rows = varian.map { v -> listOf(v.kodeBarang, nama[v.kodeBarang] ?: "", listOfNotNull(v.nilai1, v.nilai2, v.nilai3).joinToString(" / "),
                    v.barcode ?: "", fmt(v.harga ?: 0.0), fmt(v.stok)) },
                totalRow = listOf("Total", "", "", "", "", fmt(varian.sumOf { it.stok })))
        }
    }
}
