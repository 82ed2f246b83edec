/*
 * Saves, reloads and soft-deletes or restores purchases in the local database, and keeps stock
 * rows, variant stock, batch stock and the supplier's saldoAkhir in step with them.
 * savePembelianToDb builds the lines from the view model state and reverses any live stored
 * version through applyBeliEffects. It then writes the head and lines and adds their effects.
 * setBeliDeleted calls the same applyBeliEffects with sign -1 or +1, so deleting and restoring
 * mirror each other. addStock is the shared step that moves one stock row, and loadBeliHeads and
 * loadBeliDetails read purchases back for the history and for editing.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils

/**
 * Writes the purchase in [vm]'s state: head and lines (the acquisition cost spread over the lines'
 * HPP), stock up at each line's location (variant, serial units, batch), the held master price
 * updates, the supplier advances used and the payable (sisa) on the supplier. Returns the saved lines.
 */
internal suspend fun savePembelianToDb(vm: PembelianViewModel): List<BeliDetailModel> {
    val st = vm.state
    val db = DatabaseHelper.database
    // Two clocks are used: now (a date-time string) goes into tglTrx, the default head tanggal and
    // the barang updatedAt, and ms (epoch millis) goes into the head updatedAt, stock changedAt
    // and the variant, unit, batch and advance timestamps.
    val now = DateTimeUtils.getCurrentDateTimeString()
    val ms = System.currentTimeMillis()
    val noTrx = st.beliHead.noTrx
    // Each cart line is paired with its index and weighted by its subTotal, with null taken as
    // 0.0. The result is looked up by that same index below, and an index with no entry counts as
    // an allocation of 0.0.
    val alokasi = hitungAlokasiBiayaPerolehan(st.cartItems.mapIndexed { i, d -> i to (d.subTotal ?: 0.0) }, st.inputBiayaPerolehan)
    // Each saved line keeps its id when it has one, so a re-saved purchase keeps its line ids;
    // only a blank id gets a new UUID. noUrut is 1-based in cart order (three cart lines give 1,
    // 2, 3), and the location falls back from lokasiId to lokasi to the selected location.
    val details = st.cartItems.mapIndexed { i, d ->
        d.copy(
            id = d.id.ifBlank { UUID.randomUUID().toString() }, noTrx = noTrx, noUrut = i + 1, tglTrx = now,
            hpp = hitungHppDenganBiayaPerolehan(d.hpp ?: 0.0, alokasi[i] ?: 0.0, d.qty ?: 0.0),
            lokasiId = d.lokasiId ?: d.lokasi ?: st.selectedLokasi
        )
    }
    // A negative remainder (the cash paid exceeds the total) is clamped to 0.0. For example, -5000
    // becomes 0, so neither the head's sisa nor the supplier's saldoAkhir is ever pushed down by
    // an overpayment.
    val sisa = st.getSisa().coerceAtLeast(0.0)
    val beliDao = db.beliDao()
    // A purchase loaded back from the history replaces its stored version: undo that one first.
    beliDao.selectByNoTrx(noTrx)?.takeIf { it.isDeleted == 0 }?.let {
        // The effects are reversed while the old lines are still stored, because applyBeliEffects
        // reads them by noTrx; deleting first would leave nothing to undo. A soft-deleted version
        // is skipped because setBeliDeleted already took its effects out, and undoing it again
        // would subtract twice.
        applyBeliEffects(db, noTrx, -1.0)
        beliDao.deleteDetailsByNoTrx(noTrx)
    }
    // The upsert overwrites the stored head with the same key. id falls back to noTrx and tanggal
    // to now, ongkir holds the acquisition cost, and both sisa and sisaFaktur get the clamped
    // remainder.
    beliDao.upsert(
        BeliHeadEntity(
            id = st.beliHead.id.ifBlank { noTrx }, noTrx = noTrx, tanggal = st.beliHead.tanggal.ifBlank { now }, kodeSupplier = st.beliHead.kodeSupplier,
            namaSupplier = st.beliHead.namaSupplier, userId = vm.sessionManager.userId, lokasi = st.selectedLokasi,
            bruto = st.getSubtotalAll(), disc = st.getDiscountAll(), ppn = st.getPpnAmount(), ongkir = st.inputBiayaPerolehan,
            total = st.getTotalBayar(), discAkhir = st.beliHead.discAkhir, tunai = st.beliHead.tunai, nonTunai = st.beliHead.nonTunai,
            jTempo = st.beliHead.jTempo, sisa = sisa, sisaFaktur = sisa, expedisiId = st.selectedExpedisiId, updatedAt = ms
        )
    )
    // A line without kodeBarang gets no detail row and no stock change, but it is still part of
    // the list returned at the end.
    details.forEachIndexed { i, d ->
        val kode = d.kodeBarang ?: return@forEachIndexed
        val lokasi = d.lokasiId ?: st.selectedLokasi
        val qty = d.qty ?: 0.0
        beliDao.upsertDetail(
            BeliDetailEntity(
                id = d.id, noTrx = noTrx, noUrut = d.noUrut, kodeBarang = kode, namaBarang = d.namaBarang, hpp = d.hpp, qty = qty,
                satuan = d.satuan, satuan2 = d.satuan2, konversi = d.konversi, subTotal = d.subTotal, subDiscount = d.subDiscount,
                bkp = d.bkp, lokasi = lokasi, varianId = d.varianId, noBatch = d.noBatch, tglExpired = d.tglExpired
            )
        )
        // Stock, beli and stokAkhir at the line's location rise by the line's qty.
        addStock(db, kode, d.namaBarang, d.satuan, lokasi, qty, ms)
        // Variant stock is raised only when the variant row exists; an unknown varianId is passed
        // over.
        d.varianId?.let { id -> db.barangVarianDao().selectById(id)?.let { db.barangVarianDao().updateStok(it.id, it.stok + qty, ms) } }
        // cartUnits is keyed by cart index, the same index used for details, so each line's serial
        // units are stamped with that line's location and its cost-adjusted HPP.
        st.cartUnits[i]?.forEach { db.barangUnitDao().upsert(it.copy(lokasi = lokasi, hppBeli = d.hpp, updatedAt = ms)) }
        // A batch is matched on both noBatch and location. A new one gets the id
        // "$lokasi-$kode-$noBatch", so location G1, item A01 and batch B7 give "G1-A01-B7". The
        // line's expiry replaces the stored expiry only when it is non-null.
        d.noBatch?.let { noBatch ->
            val batch = db.batchStockDao().selectByBarang(kode).firstOrNull { it.noBatch == noBatch && it.lokasi == lokasi }
                ?: BatchStockEntity(id = "$lokasi-$kode-$noBatch", kodeBarang = kode, noBatch = noBatch, tglExpired = d.tglExpired, lokasi = lokasi)
            db.batchStockDao().upsert(batch.copy(stok = batch.stok + qty, tglExpired = d.tglExpired ?: batch.tglExpired, updatedAt = ms))
        }
    }
    // The held master changes are written after all lines and stock, with the string timestamp now
    // as their updatedAt.
    applyPendingBarangUpdates(db, vm, now)
    // The non-cash amount, capped at the total, is drawn from the selected advances in
    // availableUangMuka order. With nonTunai 150, a total of 120 and advances of 100 and 50, the
    // draw is 100 and then 20, leaving 0 and 30.
    var uangMuka = (st.beliHead.nonTunai ?: 0.0).coerceAtMost(st.getTotalBayar())
    st.availableUangMuka.filter { it.id in st.selectedUangMukaIds }.forEach { um ->
        val take = minOf(um.sisa, uangMuka)
        uangMuka -= take
        // Every selected advance is upserted with isSynced reset to 0, even when its take is 0.
        db.uangMukaSupplierDao().upsert(um.copy(sisa = um.sisa - take, updatedAt = ms, isSynced = 0))
    }
    // The payable goes onto saldoAkhir only when it is positive and the supplier exists; a null
    // saldoAkhir counts as 0.
    if (sisa > 0.0) st.beliHead.kodeSupplier?.let { kode ->
        db.supplierDao().selectByKode(kode)?.let { db.supplierDao().upsert(it.copy(saldoAkhir = (it.saldoAkhir ?: 0.0) + sisa)) }
    }
    // The returned lines carry the ids, noUrut, location and HPP computed above, not the raw cart
    // values.
    return details
}

/** Raises the stock row of [kode] at [lokasi] (made when missing) by [qty] bought. */
internal suspend fun addStock(db: KeikoDatabase, kode: String, nama: String?, satuan: String?, lokasi: String, qty: Double, ms: Long) {
    val dao = db.stockDao()
    // The row is matched on kode plus location. A missing row is created with the id lokasi + kode
    // concatenated, so G1 and A01 give "G1A01".
    val row = dao.selectByKode(kode).firstOrNull { it.lokasi == lokasi }
        ?: StockEntity(id = lokasi + kode, kode = kode, lokasi = lokasi, nama = nama, satuan = satuan)
    // A negative qty, as passed by applyBeliEffects, lowers beli, stok and stokAkhir alike; a row
    // created on a negative call starts below zero. A null beli counts as 0.
    dao.upsert(row.copy(beli = (row.beli ?: 0.0) + qty, stok = row.stok + qty, stokAkhir = row.stokAkhir + qty, changedAt = ms))
}

/** The selling-price and HPP changes held until save go to the master. */
private suspend fun applyPendingBarangUpdates(db: KeikoDatabase, vm: PembelianViewModel, now: String) {
    val st = vm.state
    st.pendingBarangUpdates.forEach { m ->
        db.barangDao().selectByKode(m.kode)?.let {
            // A held hargaJual wins over harga, which wins over the stored price; a null hpp keeps
            // the stored HPP, and a code with no master row is skipped.
            db.barangDao().upsert(it.copy(hpp = m.hpp ?: it.hpp, harga = m.hargaJual ?: m.harga ?: it.harga, updatedAt = now, isSynced = 0))
        }
    }
    // A held multi-price with a blank id gets a fresh UUID and so is added as a new row rather
    // than replacing one. Entries without kodeBarang are skipped.
    st.pendingBarangMultiPriceUpdates.forEach { m ->
        val kode = m.kodeBarang ?: return@forEach
        db.barangMultiPriceDao().upsert(
            BarangMultiPriceEntity(
                id = m.id.ifBlank { UUID.randomUUID().toString() }, kodeBarang = kode, qtyMin = m.qty,
                harga = m.hargaJual ?: m.harga, satuan = m.satuan, barcode = m.barcode, changedAt = System.currentTimeMillis()
            )
        )
    }
    st.pendingBarangHargaCustomerUpdates.forEach { p ->
        // One price row per product and customer type: a stored row takes the new price.
        val stored = db.barangHargaCustomerDao().selectByBarang(p.kodeBarang).firstOrNull { it.customerTypeId == p.customerTypeId }
        // Reusing the stored row's id makes the upsert overwrite that row instead of adding a
        // second one for the same customer type.
        db.barangHargaCustomerDao().upsert(p.copy(id = stored?.id ?: p.id))
    }
}

/** Purchases dated in the period (deleted ones too, so they can be undeleted), newest first. */
internal suspend fun loadBeliHeads(dari: String, sampai: String, search: String): List<BeliHeadModel> {
    // The search text is wrapped in % on both sides, so it matches anywhere in noTrx or the
    // supplier name, and an empty search matches every purchase in the period. A null supplier
    // name is compared as ''. BETWEEN includes both bounds.
    val (from, to) = periodBounds(dari, sampai)
    return DatabaseHelper.database.query(
        BeliHeadEntity::class,
        "SELECT * FROM beli_head WHERE tanggal BETWEEN ? AND ? AND (noTrx LIKE ? OR IFNULL(namaSupplier, '') LIKE ?) ORDER BY tanggal DESC",
        from, to, "%$search%", "%$search%"
    ).map { it.toModel() }
}

/**
 * Entity fields map one-to-one onto the model, with the stored lokasi going into lokasiId; deleted
 * status is not checked here.
 */
internal suspend fun loadBeliDetails(noTrx: String): List<BeliDetailModel> =
    DatabaseHelper.database.beliDao().selectDetailsByNoTrx(noTrx).map {
        BeliDetailModel(
            id = it.id, noTrx = it.noTrx, noUrut = it.noUrut, kodeBarang = it.kodeBarang, namaBarang = it.namaBarang, hpp = it.hpp,
            qty = it.qty, satuan = it.satuan, satuan2 = it.satuan2, konversi = it.konversi, subTotal = it.subTotal,
            subDiscount = it.subDiscount, bkp = it.bkp, lokasiId = it.lokasi, varianId = it.varianId, noBatch = it.noBatch,
            tglExpired = it.tglExpired
        )
    }

/** Soft-deletes ([deleted]) or restores a purchase, taking its stock and payable out or back in. */
internal suspend fun setBeliDeleted(noTrx: String, deleted: Boolean) {
    val db = DatabaseHelper.database
    val head = db.beliDao().selectByNoTrx(noTrx) ?: return
    // A call that asks for the state the head already has returns early, so repeated deletes or
    // restores never apply the effects twice; an unknown noTrx is a no-op.
    if ((head.isDeleted == 1) == deleted) return
    // The effects are taken out before the flag is set and put back after it is cleared, so
    // applyBeliEffects only ever runs while the head is marked live.
    if (deleted) applyBeliEffects(db, noTrx, -1.0)
    db.beliDao().setDeletedByNoTrx(noTrx, if (deleted) 1 else 0)
    if (!deleted) applyBeliEffects(db, noTrx, 1.0)
}

/** Adds ([sign] 1) or takes back (-1) the stock of a stored purchase's lines and its payable. */
private suspend fun applyBeliEffects(db: KeikoDatabase, noTrx: String, sign: Double) {
    val ms = System.currentTimeMillis()
    db.beliDao().selectDetailsByNoTrx(noTrx).forEach { d ->
        val kode = d.kodeBarang ?: return@forEach
        val lokasi = d.lokasi.orEmpty()
        // The sign scales every movement: a line of qty 10 with sign -1 moves the stock by -10.
        val qty = sign * (d.qty ?: 0.0)
        addStock(db, kode, d.namaBarang, d.satuan, lokasi, qty, ms)
        d.varianId?.let { id -> db.barangVarianDao().selectById(id)?.let { db.barangVarianDao().updateStok(it.id, it.stok + qty, ms) } }
        // Unlike the save, this path never creates a batch; it adjusts a batch only when one
        // already exists for that noBatch and location.
        d.noBatch?.let { nb ->
            db.batchStockDao().selectByBarang(kode).firstOrNull { it.noBatch == nb && it.lokasi == lokasi }
                ?.let { db.batchStockDao().upsert(it.copy(stok = it.stok + qty, updatedAt = ms)) }
        }
    }
    val head = db.beliDao().selectByNoTrx(noTrx) ?: return
    // The supplier's saldoAkhir moves by sign times the stored sisa, so a sisa of 200000 with sign
    // -1 lowers it by 200000; a zero sisa leaves the supplier untouched.
    val sisa = sign * (head.sisa ?: 0.0)
    if (sisa != 0.0) head.kodeSupplier?.let { kode ->
        db.supplierDao().selectByKode(kode)?.let { db.supplierDao().upsert(it.copy(saldoAkhir = (it.saldoAkhir ?: 0.0) + sisa)) }
    }
}
