/*
 * Holds the repositories for sales, returns, transfers, opnames, customer and supplier payments,
 * and the daily cash report per cashier. Payments and transfers keep derived figures in step: a
 * payment lowers the open amount (sisaFaktur) of sales or purchases, a transfer moves stock
 * between locations, and each save, delete or undelete first undoes the old effect and then
 * applies the new one. A payment with no invoice chosen is split over the oldest open invoices,
 * and the split is stored in pembayaran_detail so it can be reversed exactly.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.HutangDao
import snr.keikopos.db.dao.PiutangDao
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.PembayaranDetailEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.models.*

private const val PAGE_SIZE = 20

class JualRepository(sync: Boolean = false) : LocalRepository(sync) {
    /**
     * Only clears the deleted flag, touching no stock or balance, and returns false when no sale
     * has this noTrx.
     */
    suspend fun undeleteTransaction(noTrx: String): Boolean {
        if (db.jualDao().selectByNoTrx(noTrx) == null) return false
        db.jualDao().setDeletedByNoTrx(noTrx, 0)
        return true
    }

    suspend fun getAllJualCount(): Int = count("SELECT COUNT(*) FROM jual_head")
}

/** Purchases (goods in), transfers (goods moved) and opnames, counted for the plan limits. */
class MasukRepository : LocalRepository() {
    suspend fun getAllMasukCount(): Int = count("SELECT COUNT(*) FROM beli_head")
}

class MoveRepository : LocalRepository() {
    suspend fun getAllMoveCount(): Int = count("SELECT COUNT(*) FROM transfer_stock_head")
}

class OperRepository : LocalRepository() {
    suspend fun getAllOperCount(): Int = count("SELECT COUNT(DISTINCT noTrx) FROM stock_opname")
}

/**
 * Customer payments. A payment against a sale lowers that sale's open amount (sisaFaktur); one with
 * no sale chosen lowers the customer's open sales, oldest first. Deleting the payment gives it back,
 * undeleting takes it again.
 */
class PiutangRepository(sync: Boolean = false) : LocalRepository(sync) {
    /**
     * Ordered by date so an automatic split pays the oldest sale first; rows with a null or zero
     * sisaFaktur fail the > 0 test and are left out.
     */
    suspend fun getUnpaidInvoices(kodeCustomer: String): List<JualHeadModel> =
        db.query(
            snr.keikopos.db.entities.JualHeadEntity::class,
            "SELECT * FROM jual_head WHERE customer = ? AND isDeleted = 0 AND sisaFaktur > 0 ORDER BY tanggal", kodeCustomer
        ).map { it.toModel() }

    /** One page of payments dated in the period (deleted ones too, for undelete), newest first. */
    suspend fun getRecentPiutang(page: Int, customSearch: String, startDate: String, endDate: String): PagedResultModel<PiutangModel>? {
        // IFNULL makes a null name compare as empty text instead of NULL, so such a row can still
        // match the search, including an empty one.
        val cond = "tgl BETWEEN ? AND ? AND (trxNo LIKE ? OR IFNULL(customer, '') LIKE ? OR IFNULL(kodeCustomer, '') LIKE ?)"
        val like = "%$customSearch%"
        // periodBounds supplies the two BETWEEN bounds, followed by the three search patterns, in
        // the order of the placeholders in cond.
        val args = arrayOf<Any?>(*periodBounds(startDate, endDate), like, like, like)
        val total = count("SELECT COUNT(*) FROM piutang WHERE $cond", *args)
        // The same args feed the count and the page query, so total and rows agree; page 0 or
        // below reads as page 1, and page 3 starts at offset 40.
        val items = db.query(PiutangEntity::class, "SELECT * FROM piutang WHERE $cond ORDER BY tgl DESC LIMIT ? OFFSET ?",
            *args, PAGE_SIZE, (maxOf(page, 1) - 1) * PAGE_SIZE)
        return PagedResultModel(items.map { it.toModel() }, pages(total, PAGE_SIZE), total)
    }

    suspend fun upsertPiutang(piutang: PiutangModel) {
        // A live stored payment is undone first, so editing the amount from 50000 to 30000 gives
        // 50000 back and then takes 30000.
        PiutangDao(db).selectById(piutang.id)?.takeIf { it.isDeleted == 0 }?.let { pay(it, -1) }
        PiutangDao(db).upsert(piutang.toEntity())
        pay(piutang.toEntity(), 1)
    }

    suspend fun deletePiutang(piutang: PiutangEntity) {
        val stored = PiutangDao(db).selectById(piutang.id) ?: return
        // A second delete returns here, so the amount is never given back twice.
        if (stored.isDeleted == 1) return
        PiutangDao(db).upsert(stored.copy(isDeleted = 1, isSynced = 0))
        pay(stored, -1)
    }

    suspend fun undeletePiutang(piutang: PiutangEntity) {
        val stored = PiutangDao(db).selectById(piutang.id) ?: return
        if (stored.isDeleted == 0) return
        PiutangDao(db).upsert(stored.copy(isDeleted = 0, isSynced = 0))
        pay(stored, 1)
    }

    private suspend fun pay(p: PiutangEntity, sign: Int) {
        // A payment with noFaktur applies its whole amount to that sale; otherwise splitPayment
        // builds the parts on sign 1 and reads back the stored ones on -1.
        val parts = p.noFaktur?.let { listOf(it to p.bayar) }
            ?: db.splitPayment(p.id, p.bayar, sign) { getUnpaidInvoices(p.kodeCustomer.orEmpty()).map { it.id to (it.sisaFaktur ?: 0.0) } }
        // With sign -1 the subtraction becomes an addition that gives the amount back. Both the
        // floor at 0 and lunas use the old sisaFaktur: sisa 40000 paid 30000 leaves 10000 with
        // lunas 0; paid 40000 leaves 0 with lunas 1.
        parts.forEach { (faktur, bayar) ->
            db.execute(
                "UPDATE jual_head SET sisaFaktur = MAX(0, IFNULL(sisaFaktur, 0) - ?), " +
                    "lunas = CASE WHEN IFNULL(sisaFaktur, 0) - ? <= 0 THEN 1 ELSE 0 END, isSynced = 0 WHERE id = ?",
                sign * bayar, sign * bayar, faktur
            )
        }
    }
}

/** Supplier payments; a payment lowers the open amount of its purchase, or of the oldest ones, like [PiutangRepository]. */
class HutangRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getUnpaidInvoices(kodeSupplier: String): List<BeliHeadModel> =
        db.query(
            snr.keikopos.db.entities.BeliHeadEntity::class,
            "SELECT * FROM beli_head WHERE kodeSupplier = ? AND isDeleted = 0 AND sisaFaktur > 0 ORDER BY tanggal", kodeSupplier
        ).map { it.toModel() }

    suspend fun getRecentHutang(page: Int, search: String, startDate: String, endDate: String): PagedResultModel<HutangModel>? {
        val cond = "tgl BETWEEN ? AND ? AND (trxNo LIKE ? OR IFNULL(supplier, '') LIKE ? OR IFNULL(supplierNama, '') LIKE ?)"
        val like = "%$search%"
        val args = arrayOf<Any?>(*periodBounds(startDate, endDate), like, like, like)
        val total = count("SELECT COUNT(*) FROM hutang WHERE $cond", *args)
        val items = db.query(HutangEntity::class, "SELECT * FROM hutang WHERE $cond ORDER BY tgl DESC LIMIT ? OFFSET ?",
            *args, PAGE_SIZE, (maxOf(page, 1) - 1) * PAGE_SIZE)
        return PagedResultModel(items.map { it.toModel() }, pages(total, PAGE_SIZE), total)
    }

    suspend fun insertHutang(hutang: HutangModel) {
        HutangDao(db).selectById(hutang.id)?.takeIf { it.isDeleted == 0 }?.let { pay(it, -1) }
        HutangDao(db).upsert(hutang.toEntity())
        pay(hutang.toEntity(), 1)
    }

    suspend fun deleteHutang(id: String) = setDeleted(id, 1)
    suspend fun undeleteHutang(id: String) = setDeleted(id, 0)

    /**
     * One method serves delete and undelete; a call that would not change the flag returns early,
     * so the amount is moved only once.
     */
    private suspend fun setDeleted(id: String, isDeleted: Int) {
        val stored = HutangDao(db).selectById(id) ?: return
        if (stored.isDeleted == isDeleted) return
        HutangDao(db).upsert(stored.copy(isDeleted = isDeleted, isSynced = 0))
        pay(stored, if (isDeleted == 1) -1 else 1)
    }

    private suspend fun pay(h: HutangEntity, sign: Int) {
        val parts = h.fakturTrxNo?.let { listOf(it to h.bayar) }
            ?: db.splitPayment(h.id, h.bayar, sign) { getUnpaidInvoices(h.supplier.orEmpty()).map { it.id to (it.sisaFaktur ?: 0.0) } }
        parts.forEach { (faktur, bayar) ->
            db.execute("UPDATE beli_head SET sisaFaktur = MAX(0, IFNULL(sisaFaktur, 0) - ?), isSynced = 0 WHERE id = ?", sign * bayar, faktur)
        }
    }
}

/**
 * The invoices a payment with no invoice chosen lowers, as (invoice id, amount): on [sign] 1 the
 * [open] invoices (id to rest, oldest first) filled in turn up to [bayar], recorded in
 * pembayaran_detail; on -1 the recorded parts, dropped from the record as they are given back.
 */
private suspend fun KeikoDatabase.splitPayment(
    id: String, bayar: Double, sign: Int, open: suspend () -> List<Pair<String, Double>>,
): List<Pair<String, Double>> {
    // Reversal returns exactly the parts stored when the payment was applied and deletes them, so
    // later changes to invoice order or amounts do not alter what is given back.
    if (sign < 0) return query(PembayaranDetailEntity::class, "SELECT * FROM pembayaran_detail WHERE pembayaranId = ?", id)
        .map { it.faktur to it.jumlah }.also { execute("DELETE FROM pembayaran_detail WHERE pembayaranId = ?", id) }
    // Each stored part gets the key "id/faktur", one per payment and invoice.
    var left = bayar
    // Fills the open invoices in order until bayar is used up: bayar 70000 over rests of 50000 and
    // 40000 gives parts 50000 and 20000, and a third invoice gets nothing because minOf yields 0.
    return open().mapNotNull { (faktur, sisa) -> minOf(left, sisa).takeIf { it > 0 }?.let { left -= it; faktur to it } }
        .onEach { (faktur, jumlah) -> save(PembayaranDetailEntity("$id/$faktur", id, faktur, jumlah)) }
}

/** Stock transfers between locations; saving moves the stock, deleting moves it back. */
class TransferStockRepository(sync: Boolean = false) : LocalRepository(sync) {
    private val dao get() = db.transferStockDao()

    suspend fun saveTransaction(head: TransferStockHeadModel, details: List<TransferStockDetailModel>) {
        // A live transfer's movement is reversed before the head and details are replaced, so
        // editing quantities does not count stock twice.
        dao.selectByNoTrx(head.noTrx)?.takeIf { it.isDeleted == 0 }?.let { move(it.noTrx, -1) }
        dao.upsert(head.toEntity())
        // Old details are deleted and the new list inserted, so a removed line does not linger.
        dao.deleteDetailsByNoTrx(head.noTrx)
        details.forEach { d ->
            val base = d.kodeBarang?.let { db.barangDao().selectByKode(it)?.satuan } ?: d.satuan
            dao.upsertDetail(d.copy(noTrx = head.noTrx).toEntity(base))
        }
        move(head.noTrx, 1)
    }

    suspend fun getRecentHistory(query: String, page: Int, pageSize: Int, startDate: String?, endDate: String?): PagedResultModel<TransferStockHeadModel>? {
        // A missing start reads as "0000-00-00" and a missing or blank end as "9999-12-31", so an
        // open period covers every date.
        val (from, to) = periodBounds(startDate ?: "0000-00-00", endDate?.takeIf { it.isNotBlank() } ?: "9999-12-31")
        val cond = "tanggal BETWEEN ? AND ? AND (noTrx LIKE ? OR IFNULL(keterangan, '') LIKE ?)"
        val args = arrayOf<Any?>(from, to, "%$query%", "%$query%")
        val total = count("SELECT COUNT(*) FROM transfer_stock_head WHERE $cond", *args)
        val heads = db.query(snr.keikopos.db.entities.TransferStockHeadEntity::class,
            "SELECT * FROM transfer_stock_head WHERE $cond ORDER BY tanggal DESC LIMIT ? OFFSET ?",
            *args, pageSize, (maxOf(page, 1) - 1) * pageSize)
        return PagedResultModel(heads.map { h ->
            val det = db.query(TransferStockDetailEntity::class, "SELECT * FROM transfer_stock_detail WHERE noTrx = ?", h.noTrx)
            h.toModel(det.sumOf { it.qty }, det.size)
        }, pages(total, pageSize), total)
    }

    suspend fun getDetails(noTrx: String): List<TransferStockDetailModel> {
        val head = dao.selectByNoTrx(noTrx)
        return db.query(TransferStockDetailEntity::class, "SELECT * FROM transfer_stock_detail WHERE noTrx = ?", noTrx)
            .mapIndexed { i, d -> d.toModel(head).copy(urutan = i + 1) }
    }

    suspend fun deleteTransaction(id: String) = setDeleted(id, 1)
    suspend fun undeleteTransaction(id: String) = setDeleted(id, 0)

    private suspend fun setDeleted(id: String, isDeleted: Int) {
        // Looks the head up by id, then flags it by its noTrx; a repeated call returns before
        // stock is moved again.
        val head = dao.selectById(id) ?: return
        if (head.isDeleted == isDeleted) return
        dao.setDeletedByNoTrx(head.noTrx, isDeleted)
        move(head.noTrx, if (isDeleted == 1) -1 else 1)
    }

    /** Takes the detail quantities out of the source location and into the target ([sign] -1 undoes it). */
    private suspend fun move(noTrx: String, sign: Int) {
        val head = dao.selectByNoTrx(noTrx) ?: return
        db.query(TransferStockDetailEntity::class, "SELECT * FROM transfer_stock_detail WHERE noTrx = ?", noTrx).forEach {
            // Example: qty 5 with sign 1 gives -5 at lokasiAsal and +5 at lokasiTujuan; sign -1
            // moves it back.
            adjustStock(it.kodeBarang, head.lokasiAsal, -sign * it.qty)
            adjustStock(it.kodeBarang, head.lokasiTujuan, sign * it.qty)
        }
    }

    private suspend fun adjustStock(kode: String, lokasi: String?, delta: Double) {
        // A blank location or zero delta is skipped, so a transfer with one side unset changes
        // only the other side.
        if (lokasi.isNullOrBlank() || delta == 0.0) return
        val now = System.currentTimeMillis()
        val changed = db.execute(
            "UPDATE stock SET stok = stok + ?, stokAkhir = stokAkhir + ?, changedAt = ? WHERE kode = ? AND lokasi = ?",
            delta, delta, now, kode, lokasi
        )
        // No updated row means there is no stock row for this item and location, so a new one
        // starts at the delta, -5 for a source never stocked; its key is lokasi followed by kode.
        if (changed == 0) db.stockDao().insert(StockEntity(lokasi + kode, kode, lokasi, stok = delta, stokAkhir = delta, changedAt = now))
    }
}

class ReturJualRepository(sync: Boolean = false) : LocalRepository(sync) {
    private val dao get() = db.returJualDao()

    /**
     * Saving a return touches no stock or balance here; its details are fully replaced on each
     * save.
     */
    suspend fun saveTransaction(header: ReturJualHeadModel, details: List<ReturJualModel>) {
        dao.upsert(header.toEntity())
        dao.deleteDetailsByNoTrx(header.noTrx)
        // A detail without an id gets noTrx and its position, R001-2 for the second line, so keys
        // stay the same when the same list is saved again.
        details.forEachIndexed { i, d -> dao.upsertDetail(d.toEntity(header.noTrx).let { it.copy(id = it.id.ifBlank { "${header.noTrx}-${i + 1}" }) }) }
    }

    suspend fun getDetails(noTrx: String): List<ReturJualModel>? = dao.selectDetailsByNoTrx(noTrx).map { it.toModel() }

    suspend fun deleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, 1)
    suspend fun undeleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, 0)

    private suspend fun setDeleted(noTrx: String, isDeleted: Int): Boolean {
        // Returns false when no return has this noTrx; otherwise the flag is written even if it
        // already held that value.
        if (dao.selectByNoTrx(noTrx) == null) return false
        dao.setDeletedByNoTrx(noTrx, isDeleted)
        return true
    }
}

class ReturBeliRepository(sync: Boolean = false) : LocalRepository(sync) {
    private val dao get() = db.returBeliDao()

    suspend fun saveTransaction(header: ReturBeliHeadModel, details: List<ReturBeliModel>) {
        dao.upsert(header.toEntity())
        dao.deleteDetailsByNoTrx(header.noTrx)
        details.forEachIndexed { i, d -> dao.upsertDetail(d.toEntity(header.noTrx).let { it.copy(id = it.id.ifBlank { "${header.noTrx}-${i + 1}" }) }) }
    }

    suspend fun getDetails(noTrx: String): List<ReturBeliModel>? = dao.selectDetailsByNoTrx(noTrx).map { it.toModel() }

    suspend fun deleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, 1)
    suspend fun undeleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, 0)

    private suspend fun setDeleted(noTrx: String, isDeleted: Int): Boolean {
        if (dao.selectByNoTrx(noTrx) == null) return false
        dao.setDeletedByNoTrx(noTrx, isDeleted)
        return true
    }
}

/** Stock opname rows (one per counted product). */
class StockOpnameRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun saveTransaction(item: StockOpnameModel) = db.stockOpnameDao().upsert(item.toEntity())

    suspend fun deleteTransaction(id: String): Boolean = db.stockOpnameDao().setDeleted(id, 1) > 0
    suspend fun undeleteTransaction(id: String): Boolean = db.stockOpnameDao().setDeleted(id, 0) > 0
}

/** The cashiers' cash of one day ("yyyy-MM-dd"), one row per user who entered anything. */
class DailyUserRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getDailyUsers(date: String, local: Boolean): List<RSalesDailyUser> {
        val (from, to) = periodBounds(date, date)
        // Every sum shares the day's bounds, skips deleted rows and matches the user, with a null
        // userId compared as empty text, so those rows group under an empty user.
        suspend fun s(sql: String, user: String?) = sum("$sql AND isDeleted = 0 AND IFNULL(userId, '') = ?", from, to, user.orEmpty())
        // Any user with a live row that day in sales, payments, purchases, returns or the three
        // cash journals gets one result row; UNION drops the duplicates across tables, and the
        // seven BETWEEN pairs need the bounds seven times.
        val users = db.query(UserRow::class,
            "SELECT DISTINCT userId FROM (SELECT userId FROM jual_head WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 " +
                "UNION SELECT userId FROM piutang WHERE tgl BETWEEN ? AND ? AND isDeleted = 0 " +
                "UNION SELECT userId FROM hutang WHERE tgl BETWEEN ? AND ? AND isDeleted = 0 " +
                "UNION SELECT userId FROM beli_head WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 " +
                "UNION SELECT userId FROM retur_jual_head WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 " +
                "UNION SELECT userId FROM retur_beli_head WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 " +
                "UNION SELECT userId FROM jurnal_head WHERE sumber IN ('KAS_KELUAR', 'KAS_MASUK', 'BIAYA_OPERASIONAL') AND tanggal BETWEEN ? AND ? AND isDeleted = 0)",
            from, to, from, to, from, to, from, to, from, to, from, to, from, to
        ).map { it.userId }
        return users.map { u ->
            val jual = s("SELECT SUM(total) FROM jual_head WHERE tanggal BETWEEN ? AND ?", u)
            val jualTunai = s("SELECT SUM(tunai) FROM jual_head WHERE tanggal BETWEEN ? AND ?", u)
            val jualNonTunai = s("SELECT SUM(nonTunai) FROM jual_head WHERE tanggal BETWEEN ? AND ?", u)
            val piutangTunai = s("SELECT SUM(tunai) FROM piutang WHERE tgl BETWEEN ? AND ?", u)
            val hutangTunai = s("SELECT SUM(tunai) FROM hutang WHERE tgl BETWEEN ? AND ?", u)
            val beliTunai = s("SELECT SUM(tunai) FROM beli_head WHERE tanggal BETWEEN ? AND ?", u)
            val returJualTunai = s("SELECT SUM(tunai) FROM retur_jual_head WHERE tanggal BETWEEN ? AND ?", u)
            val returBeliTunai = s("SELECT SUM(tunai) FROM retur_beli_head WHERE tanggal BETWEEN ? AND ?", u)
            // Kas Keluar, Kas Masuk and Biaya Operasional are cash journals named by their sumber.
            val kasSql = "SELECT SUM((SELECT SUM(debet) FROM jurnal_detail d WHERE d.noJurnal = jurnal_head.noJurnal AND d.isDeleted = 0)) " +
                "FROM jurnal_head WHERE tanggal BETWEEN ? AND ? AND sumber = "
            // Each journal's amount is the sum of the debits of its live detail lines, then summed
            // over the user's journals of that sumber.
            val kasKeluar = s(kasSql + "'KAS_KELUAR'", u); val kasMasuk = s(kasSql + "'KAS_MASUK'", u)
            val biaya = s(kasSql + "'BIAYA_OPERASIONAL'", u)
            // Cash in hand: sales cash, customer payments, purchase-return cash and Kas Masuk come
            // in; supplier payments, purchase cash, sales-return cash, Kas Keluar and Biaya go
            // out. For example, 500000 in and 200000 out give 300000.
            val tunai = jualTunai + piutangTunai + returBeliTunai + kasMasuk - hutangTunai - beliTunai - returJualTunai - kasKeluar - biaya
            // modal and setoran are always 0 here, so selisih is just the negative of tunai.
            RSalesDailyUser(
                userId = u, modal = 0.0, jual = jual, jualTunai = jualTunai, jualNonTunai = jualNonTunai,
                jualKredit = s("SELECT SUM(sisa) FROM jual_head WHERE tanggal BETWEEN ? AND ?", u),
                piutangTunai = piutangTunai, hutangTunai = hutangTunai, beliTunai = beliTunai,
                biayaOperasionalTunai = biaya, returJualTunai = returJualTunai, returBeliTunai = returBeliTunai,
                kasKeluar = kasKeluar, kasMasuk = kasMasuk, tunai = tunai, setoran = 0.0, selisih = -tunai
            )
        }
    }

    data class UserRow(val userId: String?)
}
