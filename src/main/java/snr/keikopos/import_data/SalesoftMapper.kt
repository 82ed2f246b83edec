/*
 * Holds SQL Server query text for reading a source database's tables, plus functions that turn
 * each result row into a local entity. Each function reads a row map by the column names or
 * aliases of one matching QUERY constant, so renaming an alias means changing both sides. The
 * private helpers str, dbl and bool turn raw driver values into trimmed strings, nullable doubles
 * and 0/1 flags. Both nowMs and nowStr are getters, so every entity is stamped with the time of
 * its own mapping.
 */
package snr.keikopos.import_data

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.SupplierEntity

object SalesoftMapper {

    private val nowMs get() = System.currentTimeMillis()

    // ── SQL Query strings ──────────────────────────────────────────────

    val QUERY_JENIS = """
        SELECT CAST(KodeJenis AS NVARCHAR) AS kode,
               NamaJenis AS nama
        FROM Jenis
    """.trimIndent()

    val QUERY_LOKASI = """
        SELECT Kode AS kode,
               Nama AS nama
        FROM Lokasi
    """.trimIndent()

    /**
     * Only rows with Status = 1 are returned, so enable in toBarang normally comes out as 1.
     */
    val QUERY_BARANG = """
        SELECT Kode,
               Nama,
               CAST(Jenis AS NVARCHAR) AS jenis,
               Satuan,
               HPP, Harga, Disc, Stock_Minimum,
               Status, Stocked, BKP, Point_Enabled,
               Consignor
        FROM Barang
        WHERE Status = 1
    """.trimIndent()

    /**
     * The id joins the item code and minimum quantity with a pipe, for example A01 and 5 giving
     * A01|5, so one item can have several price tiers. A null Barcode maps to an empty string.
     */
    val QUERY_BARANG_MULTI_HARGA = """
        SELECT (Kode + '|' + CAST(Qty_Min AS NVARCHAR)) AS id,
               Kode AS kodeBarang,
               Qty_Min, Harga,
               Barcode
        FROM Barang_Multi_Harga
    """.trimIndent()

    /**
     * ISNULL turns a missing Point into 0, which toCustomer then reads as 0.0 instead of null.
     */
    val QUERY_CUSTOMER = """
        SELECT Kode, Nama, Alamat, Region, Telepon,
               SaldoAwal, TipeHarga, NPWP,
               ISNULL(Point, 0) AS Point,
               ISNULL(Conversion, 0) AS Conversion,
               ISNULL(Joined, GETDATE()) AS Joined,
               ISNULL(Expired, GETDATE()) AS Expired
        FROM Customer_Detail
    """.trimIndent()

    val QUERY_SUPPLIER = """
        SELECT Kode, Nama, Alamat, Telepon,
               SaldoAwal, CP, Notes
        FROM Supplier_Detail
    """.trimIndent()

    /**
     * Zero stock rows are filtered out at the source, so no StockEntity is built for them.
     */
    val QUERY_STOCK = """
        SELECT Lokasi, Kode, Stock
        FROM Lokasi_Stock
        WHERE Stock != 0
    """.trimIndent()

    // ── Mapping functions ──────────────────────────────────────────────

    fun toJenis(row: Map<String, Any>) = JenisEntity(
        id = str(row["kode"]),
        kode = str(row["kode"]),
        nama = str(row["nama"]),
        createdAt = nowStr,
        updatedAt = nowStr,
        changedAt = nowMs
    )

    fun toLokasi(row: Map<String, Any>) = LokasiEntity(
        id = str(row["kode"]),
        kode = str(row["kode"]),
        nama = str(row["nama"]),
        changedAt = nowMs
    )

    /**
     * The flag fields pass a default of 1, so a missing Stocked, BKP or Point_Enabled column
     * counts as set.
     */
    fun toBarang(row: Map<String, Any>) = BarangEntity(
        id = str(row["Kode"]),
        kode = str(row["Kode"]),
        nama = str(row["Nama"]),
        jenis = str(row["jenis"]),
        satuan = str(row["Satuan"]),
        hpp = dbl(row["HPP"]),
        harga = dbl(row["Harga"]),
        disc = dbl(row["Disc"]),
        stokMin = null,
        stocked = bool(row["Stocked"], 1),
        bkp = bool(row["BKP"], 1),
        enable = bool(row["Status"], 1),
        point = bool(row["Point_Enabled"], 1),
        kalkulasi = nowStr,
        createdAt = nowStr,
        user = "admin",
        changedAt = nowMs
    )

    fun toBarangMultiHarga(row: Map<String, Any?>) = BarangMultiPriceEntity(
        id = str(row["id"]),
        kodeBarang = str(row["kodeBarang"]),
        kategori = null,
        qtyMin = dbl(row["Qty_Min"]),
        harga = dbl(row["Harga"]),
        satuan = null,
        barcode = str(row["Barcode"]),
        changedAt = nowMs
    )

    /**
     * The "Umum" default applies only when TipeHarga is null or absent, because str returns an
     * empty string for an empty value rather than the default.
     */
    fun toCustomer(row: Map<String, Any?>) = CustomerEntity(
        str(row["Kode"]),
        str(row["Kode"]),
        str(row["Nama"]),
        str(row["Alamat"]),
        str(row["Region"]),
        str(row["Telepon"]),
        "",
        str(row["NPWP"]),
        0,
        str(row["TipeHarga"], "Umum"),
        dbl(row["SaldoAwal"]),
        0.0,
        0.0,
        0.0,
        dbl(row["Point"]),
        nowStr,
        nowStr,
        "admin",
        nowMs
    )

    fun toSupplier(row: Map<String, Any?>) = SupplierEntity(
        id = str(row["Kode"]),
        kode = str(row["Kode"]),
        nama = str(row["Nama"]),
        alamat = str(row["Alamat"]),
        telepon = str(row["Telepon"]),
        email = "",
        npwp = null,
        cp = str(row["CP"]),
        notes = str(row["Notes"]),
        saldoAwal = dbl(row["SaldoAwal"]),
        piutang = 0.0,
        saldoAkhir = 0.0,
        adjSaldo = 0.0,
        createdAt = nowStr,
        notes2 = nowStr,
        user = "admin",
        changedAt = nowMs
    )

    /**
     * The id joins location and item code with no separator, for example G1 and A01 giving G1A01.
     * A missing or unparsable stock becomes 0.0, and the same value fills both quantity slots.
     */
    fun toStock(row: Map<String, Any?>): StockEntity {
        val lokasi = str(row["Lokasi"])
        val kodeBarang = str(row["Kode"])
        val stokVal = dbl(row["Stock"]) ?: 0.0

        return StockEntity(
            lokasi + kodeBarang,
            kodeBarang,
            lokasi,
            null,
            null,
            null,
            0.0, 0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0.0, 0.0,
            stokVal,
            stokVal,
            nowMs,
            0
        )
    }

    // ── Helper functions ───────────────────────────────────────────────

    private fun str(v: Any?, default: String = ""): String = v?.toString()?.trim() ?: default

    /**
     * The timestamp uses the device's local time zone and is rebuilt on each access.
     */
    private val nowStr: String
        get() = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Any Number, including BigDecimal from the driver, converts directly. A blank or non-numeric
     * string and any other type give null, so callers must handle the missing case themselves.
     */
    private fun dbl(v: Any?): Double? = when (v) {
        null -> null
        is Number -> v.toDouble()
        is String -> v.trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull()
        else -> null
    }

    /**
     * Only null and unhandled types fall back to the default, while an unrecognised string gives
     * 0. For example, "yes" gives 1 and "Y" gives 0. A number like 0.5 truncates to 0 and so gives
     * 0, while 2 gives 1.
     */
    private fun bool(v: Any?, default: Int = 0): Int = when (v) {
        null -> default
        is Boolean -> if (v) 1 else 0
        is Number -> if (v.toInt() != 0) 1 else 0
        is String -> {
            val t = v.trim().uppercase()
            if (t in listOf("1", "TRUE", "YES")) 1 else 0
        }
        else -> default
    }
}
