/*
 * Stores and reads the till's sales in the local database. Saving writes the head and lines with
 * their cost, lowers stock, logs price overrides and then uploads unsynced rows. Deleting a sale
 * puts its stock back, and restoring it takes the stock out again. moveLineStock and
 * adjustLokasiStock are the shared stock paths: varian lines move on the varian, and the item
 * stock is then resynced from its varians. Held carts are written to a JSON file in the data
 * folder and read back from it, and the PPN rate comes from app settings.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.util.DateTimeUtils

// Sale writes and reads the till needs beside JualRepository's own members.

private fun JualHeadModel.toEntity() = JualHeadEntity(
    id = id.ifBlank { noTrx }, noTrx = noTrx, tanggal = tanggal, customer = customer, namaCustomer = namaCustomer,
    userId = userId, total = total ?: 0.0, charge = charge, discAkhir = discAkhir, tunai = tunai, nonTunai = nonTunai,
    pointPay = pointPay, pointGet = pointGet, change = change, jTempo = jTempo, sisa = sisa,
    sisaFaktur = sisaFaktur ?: sisa, lunas = lunas, updatedAt = System.currentTimeMillis(), isDeleted = isDeleted,
    bank = bank, noKartu = noKartu,
)

/**
 * Converts a line to base units: qty is multiplied by konv and harga is divided by it. So 2 boxes
 * of konv 12 at 24000 are stored as qty 24 at 2000, while subTotal is kept as given. A blank id
 * becomes noTrx plus the 1-based position, e.g. "J1-3" for the third line.
 */
private fun JualDetailModel.toEntity(noTrx: String, index: Int) = JualDetailEntity(
    id = id.ifBlank { "$noTrx-${index + 1}" }, noTrx = noTrx, noUrut = index + 1, kodeBarang = kodeBarang,
    namaBarang = namaBarang, qty = (qty ?: 0.0) * (konv ?: 1.0), satuan = satuan, harga = harga / (konv ?: 1.0),
    subTotal = subTotal, subDiscount = subDiscount, bkp = bkp, varianId = varianId, unitId = unitId,
    noBatch = noBatch, lokasi = lokasi,
)

/**
 * Lines are read back in base units, so konv is fixed to 1.0 and qty and harga are taken as
 * stored. nborder is filled with noTrx.
 */
private fun JualDetailEntity.toModel() = JualDetailModel(
    id = id, noTrx = noTrx, no = noUrut, nborder = noTrx, kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty,
    satuan = satuan, harga = harga ?: 0.0, subTotal = subTotal ?: 0.0, subDiscount = subDiscount, bkp = bkp,
    konv = 1.0, varianId = varianId, unitId = unitId, noBatch = noBatch, lokasi = lokasi, isDeleted = isDeleted,
)

/** Adds [delta] to the stock of item [kode] at [lokasi] (a new row when there is none). */
suspend fun adjustLokasiStock(kode: String, lokasi: String, delta: Double) {
    // A zero delta changes nothing, so no row is touched and no empty stock row is created.
    if (delta == 0.0) return
    val db = DatabaseHelper.database
    val now = System.currentTimeMillis()
    // The existing row is tried first; stok and stokAkhir move by the same delta, and changed is
    // the number of rows the update hit.
    val changed = db.execute(
        "UPDATE stock SET stok = stok + ?, stokAkhir = stokAkhir + ?, changedAt = ? WHERE kode = ? AND lokasi = ?",
        delta, delta, now, kode, lokasi
    )
    // When there is no row yet for this item and location, a new one starts with delta as both
    // stok and stokAkhir. Its id is lokasi + kode, e.g. "TK" + "A01" gives "TKA01".
    if (changed == 0) db.stockDao().insert(StockEntity(lokasi + kode, kode, lokasi, stok = delta, stokAkhir = delta, changedAt = now))
}

/**
 * Stock of the lines without a varian moves by qty × sign at each line's location; lines with a
 * varian are counted on the varian and the item stock follows the varians.
 */
suspend fun moveLineStock(kodeBarang: String?, varianId: String?, lokasi: String?, qty: Double, sign: Int) {
    // Lines without an item code move no stock.
    val kode = kodeBarang ?: return
    val db = DatabaseHelper.database
    // Without a varian, the location defaults to "TK". A sale uses sign -1, so qty 3 becomes a
    // delta of -3.
    if (varianId == null) return adjustLokasiStock(kode, lokasi ?: "TK", sign * qty)
    // A varian id with no matching row is skipped without error.
    val varian = db.barangVarianDao().selectById(varianId) ?: return
    // Varian stock never drops below zero: stock 2 minus qty 5 is stored as 0. The location path
    // above has no such floor.
    db.barangVarianDao().updateStok(varian.id, (varian.stok + sign * qty).coerceAtLeast(0.0), System.currentTimeMillis())
    // The item stock is then recomputed from its varians rather than adjusted by qty.
    syncStockFromVariants(kode, db.stockDao())
}

/** Cost of one base unit of a sale line: a serial unit's purchase HPP, else the HPP its batch or varian was last bought at, else the item's HPP. */
private suspend fun hppOf(e: JualDetailEntity): Double {
    val db = DatabaseHelper.database
    val kode = e.kodeBarang ?: return 0.0
    // A serial unit whose hppBeli is null falls through to the purchase lookup.
    e.unitId?.let { db.barangUnitDao().selectById(it)?.hppBeli }?.let { return it }
    // Takes the newest purchase by tanggal, skipping deleted heads and lines. A purchase line
    // matches on the same batch or the same varian. When both are null on the sale line, neither
    // SQL comparison holds, so nothing is found.
    val bought = db.scalar("SELECT d.hpp FROM beli_detail d JOIN beli_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 " +
        "AND d.kodeBarang = ? AND (d.noBatch = ? OR d.varianId = ?) ORDER BY h.tanggal DESC LIMIT 1", kode, e.noBatch, e.varianId) as? Number
    // Falls back to the item's hpp, then to 0 when the item is unknown.
    return bought?.toDouble() ?: db.barangDao().selectByKode(kode)?.hpp ?: 0.0
}

/**
 * Writes the head and its lines with their cost (the lines of an edited sale are replaced), lowers the stock of lines
 * without a varian and records each line whose price or discount differs from what the till offered (diskon_override).
 */
suspend fun JualRepository.saveTransaction(head: JualHeadModel, details: List<JualDetailModel>) {
    val db = DatabaseHelper.database
    val dao = db.jualDao()
    // An upsert, so the same call creates a new sale or overwrites an edited one.
    dao.upsert(head.toEntity())
    // Old lines are removed before the new set is written, so lines dropped in an edit leave
    // nothing behind.
    dao.deleteDetailsByNoTrx(head.noTrx)
    // This sale's existing override records are first marked deleted and unsynced. Lines below
    // that still differ bring theirs back through an upsert on the same line id.
    db.execute("UPDATE diskon_override SET isDeleted = 1, isSynced = 0 WHERE noTrx = ?", head.noTrx)
    details.forEachIndexed { i, d ->
        val e = d.toEntity(head.noTrx, i).let { it.copy(subHpp = (it.qty ?: 0.0) * hppOf(it)) }
        dao.upsertDetail(e)
        // Only lines without a varian lower stock here; varian lines' stock is not moved by this
        // function.
        if (d.varianId == null) moveLineStock(e.kodeBarang, null, e.lokasi, e.qty ?: 0.0, -1)
        // Lines without hargaOri record no override.
        val ori = d.hargaOri ?: return@forEachIndexed
        val disc = d.subDiscount ?: 0.0
        // An override is logged when the price differs from hargaOri or any discount exists. Its
        // last value is (ori - harga) × qty + disc, e.g. ori 10000, harga 9000, qty 2, disc 500
        // give 2500.
        if (d.harga != ori || disc != 0.0) db.diskonOverrideDao().upsert(DiskonOverrideEntity(e.id, head.noTrx,
            DateTimeUtils.getCurrentDateTimeString(), d.kodeBarang, d.namaBarang, head.userId, ori, d.harga, 0.0, disc,
            (ori - d.harga) * (d.qty ?: 0.0) + disc))
    }
    // Runs after all local writes, so the upload sees the finished sale.
    uploadUnsynced()
}

/** Sales dated from [from] to [to] (yyyy-MM-dd), deleted ones included so they can be restored. */
suspend fun JualRepository.getHistory(from: String, to: String): List<JualHeadModel> = DatabaseHelper.database.query(
    JualHeadEntity::class, "SELECT * FROM jual_head WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC", *periodBounds(from, to)
).map { it.toModel() }

/**
 * A saved sale's lines, each with the price the till offered (per base unit, as the line is kept), so an edit records a
 * price changed there in diskon_override as the save does: a line without an override was sold at the offered price.
 */
suspend fun JualRepository.getDetails(noTrx: String): List<JualDetailModel> {
    val db = DatabaseHelper.database
    // hargaOri is rebuilt per base unit by scaling hargaAsli by harga/hargaBaru. For example,
    // hargaAsli 12000, hargaBaru 10000 and stored harga 1000 give 1200. A deleted override is
    // ignored, and hargaBaru 0 keeps hargaAsli unscaled.
    return db.jualDao().selectDetailsByNoTrx(noTrx).map { e ->
        val ori = db.diskonOverrideDao().selectById(e.id)?.takeIf { it.isDeleted == 0 }?.let { o -> if (o.hargaBaru != 0.0) o.hargaAsli * (e.harga ?: 0.0) / o.hargaBaru else o.hargaAsli }
        // With no live override, hargaOri equals harga, so saving again logs nothing for that line
        // unless it now has a discount.
        e.toModel().copy(hargaOri = ori ?: e.harga)
    }
}

/**
 * Soft-deletes a sale and puts its stock back (location, varian, batch, serial units); restoring (undeleteSale) takes
 * it out again as the save does.
 */
suspend fun JualRepository.deleteTransaction(noTrx: String): Boolean = setSaleDeleted(noTrx, 1)
/**
 * Both directions share setSaleDeleted, which returns false only when no sale has this noTrx.
 */
suspend fun JualRepository.undeleteSale(noTrx: String): Boolean = setSaleDeleted(noTrx, 0)

private suspend fun JualRepository.setSaleDeleted(noTrx: String, isDeleted: Int): Boolean {
    val db = DatabaseHelper.database
    val dao = db.jualDao()
    val head = dao.selectByNoTrx(noTrx) ?: return false
    // A sale already in the requested state moves nothing and returns true, so a repeated delete
    // does not put stock back twice.
    if (head.isDeleted == isDeleted) return true
    // On delete, the lines are read before the head is marked; a restore reads them afterwards
    // instead.
    val lines = if (isDeleted == 1) dao.selectDetailsByNoTrx(noTrx) else emptyList()
    // Deleting marks the sale through the DAO; restoring goes through undeleteTransaction.
    if (isDeleted == 1) dao.setDeletedByNoTrx(noTrx, 1) else undeleteTransaction(noTrx)
    // Deleting returns every line's qty to stock, varian lines included. The batch also gets its
    // qty back, under location "TK" when none is set.
    if (isDeleted == 1) lines.forEach {
        moveLineStock(it.kodeBarang, it.varianId, it.lokasi, it.qty ?: 0.0, 1)
        it.kodeBarang?.let { kode -> BatchStockSync.onHapusPenjualan(kode, it.noBatch, it.lokasi ?: "TK", it.qty ?: 0.0) }
        // A serial unit is found by the line's unitId, or else by its varian's barcode, and is set
        // back to "TERSEDIA".
        val barcode = it.varianId?.let { v -> db.barangVarianDao().selectById(v)?.barcode }
        (it.unitId ?: barcode?.let { b -> db.barangUnitDao().selectByBarcode(b)?.id })?.let { u -> db.barangUnitDao().updateStatus(u, "TERSEDIA") }
    } else dao.selectDetailsByNoTrx(noTrx).also { restored ->
        restored.filter { it.varianId == null }.forEach { moveLineStock(it.kodeBarang, null, it.lokasi, it.qty ?: 0.0, -1) }
        // On restore, lines without a varian have just had their stock lowered again, as the save
        // does. The restored lines are then passed to syncStockAfterSale as models.
        syncStockAfterSale(restored.map { it.toModel() })
    }
    // The upload runs after either direction, as it does after a save.
    uploadUnsynced()
    return true
}

/** PPN rate in percent charged on taxable lines: the setting "ppn_rate" (none when unset). */
fun ppnRateSetting(): Double = snr.keikopos.data.AppSettingService().getItem("ppn_rate")?.trim()?.toDoubleOrNull() ?: 0.0

/**
 * Looked up on each use, and the data folder is created if missing before the file path is built.
 */
private val pendingFile get() = java.io.File(DatabaseHelper.dataDir.apply { mkdirs() }, "pending-carts.json")

/** Held carts (F9) kept in the data folder, so they outlive the till window. */
fun savePendingCarts(carts: List<PendingCart>) {
    // Each cart becomes one JSON object with its lines nested under "items". Line fields not put
    // here, such as hargaOri and id, are not written.
    val json = kotlinx.serialization.json.buildJsonArray {
        carts.forEach { c ->
            add(kotlinx.serialization.json.buildJsonObject {
                put("id", c.id); put("tanggal", c.tanggal); put("customerKode", c.customerKode); put("customerNama", c.customerNama)
                put("discAkhirInput", c.discAkhirInput)
                put("items", kotlinx.serialization.json.buildJsonArray {
                    c.items.forEach { d ->
                        add(kotlinx.serialization.json.buildJsonObject {
                            put("kodeBarang", d.kodeBarang); put("namaBarang", d.namaBarang); put("qty", d.qty); put("satuan", d.satuan)
                            put("harga", d.harga); put("subTotal", d.subTotal); put("subDiscount", d.subDiscount); put("bkp", d.bkp)
                            put("konv", d.konv); put("varianId", d.varianId); put("unitId", d.unitId); put("noBatch", d.noBatch)
                            put("lokasi", d.lokasi); put("satuan2", d.satuan2)
                        })
                    }
                })
            })
        }
    }
    // The whole file is overwritten, so an empty list leaves an empty array and drops every held
    // cart.
    pendingFile.writeText(json.toString())
}

fun loadPendingCarts(): List<PendingCart> {
    val file = pendingFile
    // No file yet means no held carts.
    if (!file.exists()) return emptyList()
    // These helpers read a key as text or as a number, giving null when the key is absent or holds
    // JSON null.
    fun kotlinx.serialization.json.JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    fun kotlinx.serialization.json.JsonObject.d(k: String) = this[k]?.jsonPrimitive?.doubleOrNull
    // Content that is not a JSON array throws here, and a cart without "items" throws at the !!
    // below.
    return kotlinx.serialization.json.Json.parseToJsonElement(file.readText()).jsonArray.map { e ->
        val c = e.jsonObject
        // Missing texts become empty strings, and a missing discAkhirInput becomes "0".
        PendingCart(c.s("id").orEmpty(), c.s("tanggal").orEmpty(), c.s("customerKode").orEmpty(), c.s("customerNama").orEmpty(),
            c.s("discAkhirInput") ?: "0", c["items"]!!.jsonArray.mapIndexed { i, it ->
                val d = it.jsonObject
                // Line numbers are rebuilt from position, starting at 1. harga and subTotal
                // default to 0.0 and bkp to 0, while fields that were never saved take the model's
                // defaults.
                JualDetailModel(no = i + 1, kodeBarang = d.s("kodeBarang"), namaBarang = d.s("namaBarang"), qty = d.d("qty"),
                    satuan = d.s("satuan"), harga = d.d("harga") ?: 0.0, subTotal = d.d("subTotal") ?: 0.0, subDiscount = d.d("subDiscount"),
                    bkp = d["bkp"]?.jsonPrimitive?.intOrNull ?: 0, konv = d.d("konv"), varianId = d.s("varianId"), unitId = d.s("unitId"),
                    noBatch = d.s("noBatch"), lokasi = d.s("lokasi"), satuan2 = d.s("satuan2"))
            })
    }
}
