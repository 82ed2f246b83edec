package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.JualRepository

// Sale writes and reads the till needs beside JualRepository's own members.

private fun JualHeadModel.toEntity() = JualHeadEntity(
    id = id.ifBlank { noTrx }, noTrx = noTrx, tanggal = tanggal, customer = customer, namaCustomer = namaCustomer,
    userId = userId, total = total ?: 0.0, charge = charge, discAkhir = discAkhir, tunai = tunai, nonTunai = nonTunai,
    pointPay = pointPay, pointGet = pointGet, change = change, jTempo = jTempo, sisa = sisa,
    sisaFaktur = sisaFaktur ?: sisa, lunas = lunas, updatedAt = System.currentTimeMillis(), isDeleted = isDeleted,
)

private fun JualDetailModel.toEntity(noTrx: String, index: Int) = JualDetailEntity(
    id = id.ifBlank { "$noTrx-${index + 1}" }, noTrx = noTrx, noUrut = index + 1, kodeBarang = kodeBarang,
    namaBarang = namaBarang, qty = (qty ?: 0.0) * (konv ?: 1.0), satuan = satuan, harga = harga / (konv ?: 1.0),
    subTotal = subTotal, subDiscount = subDiscount, bkp = bkp, varianId = varianId, unitId = unitId,
    noBatch = noBatch, lokasi = lokasi,
)

private fun JualDetailEntity.toModel() = JualDetailModel(
    id = id, noTrx = noTrx, no = noUrut, nborder = noTrx, kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty,
    satuan = satuan, harga = harga ?: 0.0, subTotal = subTotal ?: 0.0, subDiscount = subDiscount, bkp = bkp,
    konv = 1.0, varianId = varianId, unitId = unitId, noBatch = noBatch, lokasi = lokasi, isDeleted = isDeleted,
)

/** Adds [delta] to the stock of item [kode] at [lokasi] (a new row when there is none). */
suspend fun adjustLokasiStock(kode: String, lokasi: String, delta: Double) {
    if (delta == 0.0) return
    val db = DatabaseHelper.database
    val now = System.currentTimeMillis()
    val changed = db.execute(
        "UPDATE stock SET stok = stok + ?, stokAkhir = stokAkhir + ?, changedAt = ? WHERE kode = ? AND lokasi = ?",
        delta, delta, now, kode, lokasi
    )
    if (changed == 0) db.stockDao().insert(StockEntity(lokasi + kode, kode, lokasi, stok = delta, stokAkhir = delta, changedAt = now))
}

/**
 * Stock of the lines without a varian moves by qty × sign at each line's location; lines with a
 * varian are counted on the varian and the item stock follows the varians.
 */
suspend fun moveLineStock(kodeBarang: String?, varianId: String?, lokasi: String?, qty: Double, sign: Int) {
    val kode = kodeBarang ?: return
    val db = DatabaseHelper.database
    if (varianId == null) return adjustLokasiStock(kode, lokasi ?: "TK", sign * qty)
    val varian = db.barangVarianDao().selectById(varianId) ?: return
    db.barangVarianDao().updateStok(varian.id, (varian.stok + sign * qty).coerceAtLeast(0.0), System.currentTimeMillis())
    syncStockFromVariants(kode, db.stockDao())
}

/** Writes the head and its lines (the lines of an edited sale are replaced) and lowers the stock of lines without a varian. */
suspend fun JualRepository.saveTransaction(head: JualHeadModel, details: List<JualDetailModel>) {
    val dao = DatabaseHelper.database.jualDao()
    dao.upsert(head.toEntity())
    dao.deleteDetailsByNoTrx(head.noTrx)
    details.forEachIndexed { i, d ->
        val e = d.toEntity(head.noTrx, i)
        dao.upsertDetail(e)
        if (d.varianId == null) moveLineStock(e.kodeBarang, null, e.lokasi, e.qty ?: 0.0, -1)
    }
    uploadUnsynced()
}

/** Sales dated from [from] to [to] (yyyy-MM-dd), deleted ones included so they can be restored. */
suspend fun JualRepository.getHistory(from: String, to: String): List<JualHeadModel> = DatabaseHelper.database.query(
    JualHeadEntity::class, "SELECT * FROM jual_head WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC", *periodBounds(from, to)
).map { it.toModel() }

suspend fun JualRepository.getDetails(noTrx: String): List<JualDetailModel> =
    DatabaseHelper.database.jualDao().selectDetailsByNoTrx(noTrx).map { it.toModel() }

/** Soft-deletes a sale and puts its stock back; restoring (undeleteSale) takes it out again. */
suspend fun JualRepository.deleteTransaction(noTrx: String): Boolean = setSaleDeleted(noTrx, 1)
suspend fun JualRepository.undeleteSale(noTrx: String): Boolean = setSaleDeleted(noTrx, 0)

private suspend fun JualRepository.setSaleDeleted(noTrx: String, isDeleted: Int): Boolean {
    val dao = DatabaseHelper.database.jualDao()
    val head = dao.selectByNoTrx(noTrx) ?: return false
    if (head.isDeleted == isDeleted) return true
    val lines = if (isDeleted == 1) dao.selectDetailsByNoTrx(noTrx) else emptyList()
    if (isDeleted == 1) dao.setDeletedByNoTrx(noTrx, 1) else undeleteTransaction(noTrx)
    (if (isDeleted == 1) lines else dao.selectDetailsByNoTrx(noTrx)).forEach {
        moveLineStock(it.kodeBarang, it.varianId, it.lokasi, it.qty ?: 0.0, if (isDeleted == 1) 1 else -1)
    }
    uploadUnsynced()
    return true
}
