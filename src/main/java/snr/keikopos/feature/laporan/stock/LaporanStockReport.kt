/*
 * Builds stock report tables as ListReportData from the local database: a movement (mutasi) report
 * that rebuilds opening stock from current stock and period totals, a stock listing or counting
 * sheet, a stock value report and an opname log. Every DAO call is wrapped in runBlocking, so each
 * function blocks the calling thread until all its queries finish. Rows are then filtered in
 * memory by deleted flag, active status and the optional barang, lokasi or jenis selection, where
 * an empty selection means no filter. Numbers go through the caller's fmt, and each row lists its
 * cells in the same order as its headers.
 */
package snr.keikopos.feature.laporan.stock

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.db.dao.BatchStockDao
import snr.keikopos.db.dao.BeliDao
import snr.keikopos.db.dao.JualDao
import snr.keikopos.db.dao.ReturBeliDao
import snr.keikopos.db.dao.ReturJualDao
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * Fetches nine per-item period totals once, as maps keyed by kodeBarang, then looks up each active
 * item in them, so an item missing from a map counts as zero. A selectedReport of exactly "Mutasi
 * Stock Detail" gives fifteen columns, one per movement type; any other value gives the
 * eight-column summary. A selectedMutasiFilter of "ADA_MUTASI" drops items with no movement, and
 * any other value keeps all items.
 */
fun generateMutasiStock(
    selectedReport: String,
    dari: String,
    sampai: String,
    selectedBarang: String,
    selectedLokasi: String,
    selectedMutasiFilter: String,
    labels: ProductionLabels,
    varianDao: BarangVarianDao,
    barangDao: BarangDao,
    beliDao: BeliDao,
    jualDao: JualDao,
    returJualDao: ReturJualDao,
    returBeliDao: ReturBeliDao,
    fmt: (Double) -> String
): ListReportData {
    // These DAOs come from the shared DatabaseHelper.database rather than from parameters, so that
    // database must be open before this function runs.
    val stockOpnameDao = DatabaseHelper.database.stockOpnameDao()
    val transferStockDao = DatabaseHelper.database.transferStockDao()
    val productionMaterialUseDao = DatabaseHelper.database.productionMaterialUseDao()
    val productionResultDao = DatabaseHelper.database.productionResultDao()

    // Varian maps grouped by kode_barang
    val varianList = runBlocking { varianDao.selectAll().filter { it.isDeleted == 0 } }
    // Joins all of an item's variants into one label. For example, nilai1 "Merah" with nilai2
    // "XL", plus nilai1 "Biru" with no nilai2, gives "Merah / XL, Biru". nilai3 is not used here,
    // unlike in the stock report.
    val varianMap = varianList.groupBy { it.kodeBarang }.mapValues { (_, list) ->
        list.joinToString(", ") { v ->
            buildString {
                append(v.nilai1 ?: "")
                if (v.nilai2 != null) append(" / ${v.nilai2}")
            }
        }
    }

    // Transaction aggregates: map kodeBarang -> sum qty
    val lokasi = if (selectedLokasi.isBlank()) null else selectedLokasi

    // A blank lokasi reaches every aggregate query as null. associate keeps the last pair when a
    // kodeBarang repeats, so each query must return one row per item.
    val beliAgg              = runBlocking { beliDao.sumQtyByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val jualAgg              = runBlocking { jualDao.sumQtyByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val returJualAgg         = runBlocking { returJualDao.sumQtyByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val returBeliAgg         = runBlocking { returBeliDao.sumQtyByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val transferMasukAgg     = runBlocking { transferStockDao.sumMasukByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val transferKeluarAgg    = runBlocking { transferStockDao.sumKeluarByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    // opname is the summed selisih of opname rows in the period and can be negative. It stays out
    // of both the masuk and keluar totals.
    val opnameAgg            = runBlocking { stockOpnameDao.sumSelisihByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val produksiBahanAgg     = runBlocking { productionMaterialUseDao.sumQtyByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }
    val produksiHasilAgg     = runBlocking { productionResultDao.sumQtyByBarangAndPeriode(dari, sampai, lokasi) }.associate { it.kodeBarang to it.totalQty }

    // This is an exact, case-sensitive match. The same flag picks both the row shape and the
    // returned headers, which keeps them in step.
    val isDetail = selectedReport == "Mutasi Stock Detail"

    // isDeleted 0 and status 1 keep only active items. A non-empty selectedLokasi also requires
    // the item's own lokasi to match, so only items stored at that location are listed.
    val barangList = runBlocking { barangDao.selectAllVBarang() }
        .filter { it.isDeleted == 0 && it.status == 1 }
        .filter { barang ->
            (selectedBarang.isEmpty() || barang.kode == selectedBarang) &&
            (selectedLokasi.isEmpty() || barang.lokasi == selectedLokasi)
        }

    val items = barangList.mapNotNull { barang ->
        val kode = barang.kode
        // The item's stok is treated as closing stock at the moment the report runs, not as of
        // sampai. A null stok counts as 0.
        val stockAkhir = barang.stok ?: 0.0

        val pembelian      = beliAgg[kode] ?: 0.0
        val penjualan      = jualAgg[kode] ?: 0.0
        val returJual      = returJualAgg[kode] ?: 0.0
        val returBeli      = returBeliAgg[kode] ?: 0.0
        val transferMasuk  = transferMasukAgg[kode] ?: 0.0
        val transferKeluar = transferKeluarAgg[kode] ?: 0.0
        val opname         = opnameAgg[kode] ?: 0.0
        val bahanProduksi  = produksiBahanAgg[kode] ?: 0.0
        val hasilProduksi  = produksiHasilAgg[kode] ?: 0.0

        // Example: pembelian 20, returJual 2, transferMasuk 5 and hasilProduksi 3 give masuk 30.
        // penjualan 10, returBeli 1, transferKeluar 0 and bahanProduksi 1 give keluar 12.
        val totalMasuk  = pembelian + returJual + transferMasuk + hasilProduksi
        val totalKeluar = penjualan + returBeli + transferKeluar + bahanProduksi
        // Rolls the current stock back over the period: awal = akhir - masuk + keluar - opname. Example:
        // akhir 50, masuk 30, keluar 12 gives awal 32. Opname is left out of both totals, so its
        // selisih in the period is rolled back separately.
        val stockAwal   = stockAkhir - totalMasuk + totalKeluar - opname

        // Filter based on selectedMutasiFilter
        val hasMutasi = pembelian != 0.0 || penjualan != 0.0 || returJual != 0.0 ||
                        returBeli != 0.0 || transferMasuk != 0.0 || transferKeluar != 0.0 ||
                        opname != 0.0 || bahanProduksi != 0.0 || hasilProduksi != 0.0
        // Returning null makes mapNotNull drop the item. An item with no movement would have awal
        // equal to akhir anyway. Totals are compared with exact 0.0, so any nonzero sum counts as
        // movement.
        if (selectedMutasiFilter == "ADA_MUTASI" && !hasMutasi) return@mapNotNull null

        val varianLabel = varianMap[kode] ?: ""

        // Cells follow the order of the matching headers list below. Adding a column means
        // changing the row, the headers and columnWidths together.
        if (isDetail) {
            listOf(
                barang.kode,
                barang.nama ?: "",
                varianLabel,
                barang.satuan ?: "",
                fmt(stockAwal),
                fmt(pembelian),
                fmt(penjualan),
                fmt(returJual),
                fmt(returBeli),
                fmt(opname),
                fmt(transferMasuk),
                fmt(transferKeluar),
                fmt(bahanProduksi),
                fmt(hasilProduksi),
                fmt(stockAkhir)
            )
        } else {
            listOf(
                barang.kode,
                barang.nama ?: "",
                varianLabel,
                barang.satuan ?: "",
                fmt(stockAwal),
                fmt(totalMasuk),
                fmt(totalKeluar),
                fmt(stockAkhir)
            )
        }
    }

    // Detail mode has fifteen widths for fifteen headers, and summary mode has eight for eight.
    // The two production headers take their wording from labels.menuProduksi.
    return if (isDetail) {
        ListReportData(
            title = "LAPORAN MUTASI STOCK DETAIL",
            subtitle = "Periode: $dari s/d $sampai",
            headers = listOf("Kode", "Nama", "Varian", "Satuan", "Awal", "Pembelian", "Penjualan", "Retur Jual", "Retur Beli", "Opname", "Transfer Masuk", "Transfer Keluar", "Bahan ${labels.menuProduksi}", "Hasil ${labels.menuProduksi}", "Stock Akhir"),
            items = items,
            columnWidths = listOf("9%", "26%", "8%", "5%", "5%", "5%", "5%", "5%", "5%", "5%", "5%", "5%", "5%", "5%", "6%"),
            isDetail = true
        )
    } else {
        ListReportData(
            title = "LAPORAN MUTASI STOCK",
            subtitle = "Periode: $dari s/d $sampai",
            headers = listOf("Kode", "Nama", "Varian", "Satuan", "Awal", "Masuk", "Keluar", "Stock Akhir"),
            items = items,
            columnWidths = listOf("10%", "28%", "12%", "8%", "10%", "10%", "10%", "12%")
        )
    }
}

/**
 * A selectedReport of exactly "Perhitungan Stok" gives a flat sheet whose Stok Fisik and Selisih
 * cells are left empty. Any other value gives one group per item, listing its variants and
 * in-stock batches. dari and sampai appear only in the subtitle, and the stock shown is the
 * current stok.
 */
fun generateStockReport(
    selectedReport: String,
    dari: String,
    sampai: String,
    selectedBarang: String,
    selectedJenis: String,
    barangDao: BarangDao,
    varianDao: BarangVarianDao,
    batchStockDao: BatchStockDao,
    fmt: (Double) -> String
): ListReportData {
    val barangList = runBlocking { barangDao.selectAllVBarang() }
        .filter { it.isDeleted == 0 && it.status == 1 }
        .filter { barang ->
            (selectedBarang.isEmpty() || barang.kode == selectedBarang) &&
            (selectedJenis.isEmpty() || barang.jenis == selectedJenis)
        }

    return if (selectedReport == "Perhitungan Stok") {
        ListReportData(
            title = "LEMBAR PERHITUNGAN STOK",
            subtitle = "Periode: $dari s/d $sampai",
            headers = listOf("Kode", "Nama", "Satuan", "Harga", "Stok", "Stok Fisik", "Selisih"),
            items = barangList.map { b ->
                listOf(b.kode, b.nama ?: "", b.satuan ?: "", fmt(b.harga ?: 0.0), fmt(b.stok ?: 0.0), "", "")
            }
        )
    } else {
        val headCols = listOf("Kode", "Nama", "Satuan", "HPP", "Harga", "Stok")
        val detailHeaders = listOf("Detail", "Barcode", "Lokasi", "Stok")
        ListReportData(
            title = "LAPORAN STOK",
            subtitle = "Periode: $dari s/d $sampai",
            groups = barangList.map { barang ->
                val varianList = runBlocking { varianDao.selectByBarang(barang.kode) }.filter { it.isDeleted == 0 }
                // Only batches with stock above zero are listed, while variants are listed
                // whatever their stock. Each item triggers two more blocking queries, so the run
                // time grows with the number of items.
                val batchList  = runBlocking { batchStockDao.selectByBarang(barang.kode) }.filter { it.isDeleted == 0 && it.stok > 0.0 }

                val headData = listOf(
                    "Kode: ${barang.kode}",
                    "Nama: ${barang.nama ?: ""}",
                    "Satuan: ${barang.satuan ?: ""}",
                    "HPP: ${fmt(barang.hpp ?: 0.0)}",
                    "Harga: ${fmt(barang.harga ?: 0.0)}",
                    "Stok: ${fmt(barang.stok ?: 0.0)}"
                )

                // Variant rows come first, then batch rows. Variant rows leave Lokasi empty and
                // batch rows leave Barcode empty.
                val detailRows = mutableListOf<List<String>>()
                
                // Add Varian Rows
                varianList.forEach { v ->
                    val label = "Varian: ${v.nilai1 ?: ""}" + 
                                (if (v.nilai2 != null) " / ${v.nilai2}" else "") +
                                (if (v.nilai3 != null) " / ${v.nilai3}" else "")
                    detailRows.add(listOf(label, v.barcode ?: "", "", fmt(v.stok)))
                }

                // Add Batch Rows
                batchList.forEach { b ->
                    val label = "Batch: ${b.noBatch}${if (b.tglExpired != null) " (Exp: ${b.tglExpired})" else ""}"
                    detailRows.add(listOf(label, "", b.lokasi, fmt(b.stok)))
                }

                // Arguments are passed by position: head columns, head values, detail headers,
                // then detail rows.
                ReportGroup(headCols, headData, detailHeaders, detailRows)
            }
        )
    }
}

/**
 * Lists active items with nonzero stok, including negative stok, and values each one at hpp times
 * stok. Example: stok 4 at hpp 2500 gives nilai 10000. Adding a second item with stok -1 at hpp
 * 1000 makes the totals stok 3 and nilai 9000. dari and sampai appear only in the subtitle.
 */
fun generateNilaiStockReport(
    dari: String,
    sampai: String,
    selectedBarang: String,
    selectedJenis: String,
    barangDao: BarangDao,
    fmt: (Double) -> String
): ListReportData {
    val barangList = runBlocking { barangDao.selectAllVBarang() }
        .filter { it.isDeleted == 0 && it.status == 1 && (it.stok ?: 0.0) != 0.0 }
        .filter { barang ->
            (selectedBarang.isEmpty() || barang.kode == selectedBarang) &&
            (selectedJenis.isEmpty() || barang.jenis == selectedJenis)
        }

    // Totals are summed over the same filtered list as the rows, before formatting. The summary
    // list has six cells to line up with the six headers.
    val totalStok  = barangList.sumOf { it.stok ?: 0.0 }
    val totalNilai = barangList.sumOf { (it.hpp ?: 0.0) * (it.stok ?: 0.0) }
    return ListReportData(
        title = "LAPORAN NILAI STOCK",
        subtitle = "Periode: $dari s/d $sampai",
        headers = listOf("Kode", "Nama", "Satuan", "Stok", "HPP", "Nilai"),
        items = barangList.map { b ->
            val stok = b.stok ?: 0.0
            val hpp  = b.hpp ?: 0.0
            listOf(b.kode, b.nama ?: "", b.satuan ?: "", fmt(stok), fmt(hpp), fmt(hpp * stok))
        },
        summary = listOf("TOTAL", "", " ", fmt(totalStok), "", fmt(totalNilai))
    )
}

/**
 * Takes the first emission of the opname flow and filters it in memory. Dates are compared as
 * strings, so tanggal, dari and sampai must share a format whose text order matches date order.
 * Both ends of the range are inclusive, and rows with a null tanggal are dropped.
 */
fun generateOpnameReport(
    dari: String,
    sampai: String,
    selectedBarang: String,
    fmt: (Double) -> String
): ListReportData {
    val rows = runBlocking {
        DatabaseHelper.database.stockOpnameDao().selectAll().first()
    }.filter { s ->
        val tgl = s.tanggal
        tgl != null && tgl >= dari && tgl <= sampai
    }.filter { s ->
        selectedBarang.isEmpty() || s.kodeBarang == selectedBarang
    }
    // The Barang column shows kodeBarang, not the item name. Null sebelum, sekarang or selisih
    // values are shown as 0.
    return ListReportData(
        title = "LAPORAN OPNAME",
        subtitle = "Periode: $dari s/d $sampai",
        headers = listOf("Tanggal", "No.Trx", "Barang", "Qty Buku", "Qty Fisik", "Selisih"),
        items = rows.map { s ->
            listOf(
                s.tanggal ?: "",
                s.noTrx,
                s.kodeBarang,
                fmt(s.sebelum ?: 0.0),
                fmt(s.sekarang ?: 0.0),
                fmt(s.selisih ?: 0.0)
            )
        }
    )
}
