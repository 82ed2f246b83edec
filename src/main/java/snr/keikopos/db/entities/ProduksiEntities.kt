/*
 * Data holders for production: an SPK order, the products it plans, the materials taken from
 * stock, its overhead costs and its finished results, plus bill-of-materials lines. The SPK
 * records share the order's noSpk text, which is the only link between them. A BOM line instead
 * ties a finished product code (produkJadi) to one material code (kodeBahan). Quantities and
 * amounts are Doubles that default to 0.0, so an unset figure reads as zero. Removal is marked
 * with the Int isDeleted flag, and some records also carry isSynced.
 */
package snr.keikopos.db.entities

/** A production order (SPK); status OPEN, IN_PROGRESS, COMPLETED or CANCELLED. */
data class ProductionOrderEntity(
    val id: String,
    val noSpk: String,
    val tanggal: String? = null,
    val kode: String,
    val qtyRencana: Double = 0.0,
    val qtyProduksi: Double = 0.0,
    val qtyHasil: Double = 0.0,
    val status: String = "OPEN",
    val createdBy: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val createdAt: Long = 0,
    val biayaOverhead: Double = 0.0,
    val tipeProduksi: String = "IN_HOUSE",
    val rekananId: String? = null,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val kodeProduksi: String? = null,
    val qtyGagal: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** A product planned in an SPK. */
data class ProductionPlanEntity(
    val id: String,
    val noSpk: String,
    val kode: String,
    val qtyRencana: Double = 0.0,
    val varianId: String? = null,
    val kodeBom: String? = null,
    val isDeleted: Int = 0,
)

/** A material taken out of stock for an SPK. */
data class ProductionMaterialUseEntity(
    val id: String,
    val noSpk: String,
    val barangKode: String,
    val qty: Double = 0.0,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val urut: Int = 0,
    val barangVarianId: String? = null,
    val timestamps: Long = 0,
    val batchNo: String? = null,
    val barangUnitId: String? = null,
    val satuan: String? = null,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * One overhead cost of an order, linked by noSpk, with its amount in jumlah. ProductionOrderEntity
 * keeps its own biayaOverhead figure, and nothing in these classes keeps that figure equal to the
 * sum of these lines.
 */
data class ProductionOverheadCostEntity(
    val id: String,
    val noSpk: String,
    val namaBiaya: String,
    val jumlah: Double = 0.0,
    val kodeAkunBayar: String = "",
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** Finished (and failed) quantity of one product of an SPK. */
data class ProductionResultEntity(
    val resultId: String,
    val noSpk: String,
    val kodeProduk: String,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val lokasi: String? = null,
    val tanggalSelesai: String? = null,
    val dicatatOleh: String? = null,
    val idVarian: String? = null,
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
)

/** One material line of a product's bill of materials. */
data class BillOfMaterialsEntity(
    val id: String,
    val produkJadi: String,
    val kodeBahan: String,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val tipeBom: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
