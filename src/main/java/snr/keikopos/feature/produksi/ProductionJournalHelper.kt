package snr.keikopos.feature.produksi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.ProductionResultDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.StockEntity

/**
 * Costs and journals of a production order (SPK). Starting takes the materials out of stock and
 * books them into work in progress (WIP); overhead is booked into WIP against the account it is
 * paid from; completion puts the finished goods into stock at HPP = (materials + overhead) / good
 * quantity and moves that cost from WIP to finished goods.
 */
object ProductionJournalHelper {
    private val DEFAULT_ACCOUNTS = listOf(
        "STOCK_BAHAN_BAKU" to "1111031001", "STOCK_WIP" to "1111031002",
        "STOCK_BARANG_JADI" to "1111031003", "KAS" to "1111011001"
    )

    /** Cost price of one unit of [kode]: the item's HPP, else its last purchase price. */
    internal suspend fun hppOf(kode: String): Double {
        val v = DatabaseHelper.database.barangDao().selectVBarangByKodeAndLokasi(kode, "")
        return v?.hpp?.takeIf { it > 0 } ?: v?.lastHpp ?: 0.0
    }

    private suspend fun addStock(stockDao: StockDao, kode: String, lokasi: String, delta: Double) {
        val row = stockDao.selectByKode(kode).firstOrNull { it.lokasi == lokasi } ?: StockEntity(lokasi + kode, kode, lokasi)
        val stok = row.stok + delta
        stockDao.upsert(row.copy(stok = stok, stokAkhir = stok, produksi = (row.produksi ?: 0.0) + delta, changedAt = System.currentTimeMillis()))
    }

    /**
     * Takes the order's materials out of stock at [lokasi] and returns their cost. An order without
     * material rows gets them from the bill of materials of each planned product (BOM qty x planned
     * qty) first.
     */
    suspend fun calculateStartHpp(
        stockDao: StockDao, bomDao: BillOfMaterialsDao, matUseDao: ProductionMaterialUseDao, planDao: ProductionPlanDao,
        lokasi: String, noSpk: String, userId: String
    ): Double {
        if (matUseDao.selectByNoSpk(noSpk).isEmpty()) {
            var urut = 0
            planDao.selectByNoSpk(noSpk).forEach { plan ->
                bomDao.selectByProduk(plan.kode).filter { plan.kodeBom == null || it.tipeBom == null || it.tipeBom == plan.kodeBom }.forEach { bom ->
                    matUseDao.upsert(ProductionMaterialUseEntity(UUID.randomUUID().toString(), noSpk, bom.kodeBahan, bom.qty * plan.qtyRencana,
                        lokasi, today(), urut++, timestamps = System.currentTimeMillis(), satuan = bom.satuan))
                }
            }
        }
        var total = 0.0
        matUseDao.selectByNoSpk(noSpk).forEach { m ->
            addStock(stockDao, m.barangKode, m.kodeLokasi ?: lokasi, -m.qty)
            total += m.qty * hppOf(m.barangKode)
        }
        return total
    }

    /** Gives every production function its default account unless one is set. */
    suspend fun seedAccounts(connectedAccountDao: ConnectedAccountDao) {
        val have = connectedAccountDao.selectAllList().filter { it.isDeleted == 0 }.map { it.functionCode }.toSet()
        DEFAULT_ACCOUNTS.filter { it.first !in have }.forEach { (code, akun) ->
            connectedAccountDao.upsert(ConnectedAccountEntity(code, akun, "Produksi"))
        }
    }

    private suspend fun akun(dao: ConnectedAccountDao, code: String) =
        dao.selectAllList().firstOrNull { it.functionCode == code && it.isDeleted == 0 }?.kodeAkun
            ?: DEFAULT_ACCOUNTS.first { it.first == code }.second

    /**
     * One journal: [lines] are (account, debet, kredit). Writing it again replaces its lines and
     * keeps its first date; a journal with nothing to book is not written.
     */
    private suspend fun journal(
        head: JurnalHeadDao, detail: JurnalDetailDao, noJurnal: String, tanggal: Long, ket: String, noSpk: String,
        userId: String, lines: List<Triple<String, Double, Double>>
    ) {
        detail.selectByNoJurnal(noJurnal).forEach { detail.setDeleted(it.id, 1) }
        if (lines.none { it.second != 0.0 || it.third != 0.0 }) return
        head.upsert(JurnalHeadEntity(noJurnal, noJurnal, head.selectById(noJurnal)?.tanggal ?: dateTime(tanggal), ket, "PRODUKSI", noSpk, userId, System.currentTimeMillis()))
        lines.forEach { (kode, d, k) -> detail.upsert(JurnalDetailEntity(UUID.randomUUID().toString(), noJurnal, kode, "", d, k, ket)) }
    }

    /** Materials into WIP: debet WIP, kredit raw materials. */
    suspend fun createStartJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, akunDao: ConnectedAccountDao,
        noSpk: String, tanggalJurnal: Long, totalBiaya: Double, userId: String
    ) = journal(jurnalHeadDao, jurnalDetailDao, "$noSpk-MULAI", tanggalJurnal, "Bahan produksi $noSpk", noSpk, userId, listOf(
        Triple(akun(akunDao, "STOCK_WIP"), totalBiaya, 0.0), Triple(akun(akunDao, "STOCK_BAHAN_BAKU"), 0.0, totalBiaya)))

    /** Overhead into WIP: debet WIP, kredit each cost's paying account (cash when none is given). */
    suspend fun createOverheadJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, akunDao: ConnectedAccountDao,
        noSpk: String, tanggalJurnal: Long, overheadItems: List<ProductionOverheadCostEntity>, userId: String
    ) {
        val kas = akun(akunDao, "KAS")
        journal(jurnalHeadDao, jurnalDetailDao, "$noSpk-OVH", tanggalJurnal, "Overhead produksi $noSpk", noSpk, userId,
            listOf(Triple(akun(akunDao, "STOCK_WIP"), overheadItems.sumOf { it.jumlah }, 0.0)) +
                overheadItems.map { Triple(it.kodeAkunBayar.ifBlank { kas }, 0.0, it.jumlah) })
    }

    /**
     * Puts the good quantity of each result into stock and sets the products' HPP to
     * (materials + overhead) / good quantity; returns the total cost. Failed units carry no value.
     */
    suspend fun calculateAndUpdateHpp(
        stockDao: StockDao, bomDao: BillOfMaterialsDao, matUseDao: ProductionMaterialUseDao, productionPlanDao: ProductionPlanDao,
        productionResultDao: ProductionResultDao, lokasi: String, noSpk: String, totalQtyJadi: Double, totalQtyGagal: Double
    ): Double {
        val db = DatabaseHelper.database
        val bahan = matUseDao.selectByNoSpk(noSpk).sumOf { it.qty * hppOf(it.barangKode) }
        val overhead = db.productionOverheadCostDao().selectByNoSpk(noSpk).sumOf { it.jumlah }
        val total = bahan + overhead
        if (totalQtyJadi <= 0.0) return total
        val hpp = total / totalQtyJadi
        productionResultDao.selectByNoSpk(noSpk).forEach { r ->
            addStock(stockDao, r.kodeProduk, r.lokasi ?: lokasi, r.qtySelesai)
            db.barangDao().selectByKode(r.kodeProduk)?.let { db.barangDao().upsert(it.copy(hpp = hpp)) }
        }
        return total
    }

    /**
     * Finished goods out of WIP: debet finished goods, kredit WIP. Materials and overhead added
     * while the order ran are booked into WIP first (the start and overhead journals are written
     * again from what the order holds now, on their own dates), so WIP of the order ends at zero.
     */
    suspend fun createCompleteJournal(
        journalDao: JurnalHeadDao, detailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao, noSpk: String,
        tanggalSelesai: Long, totalHpp: Double, totalQtyJadi: Double, totalQtyGagal: Double, userId: String
    ) {
        val overhead = DatabaseHelper.database.productionOverheadCostDao().selectByNoSpk(noSpk)
        createStartJournal(journalDao, detailDao, connectedAccountDao, noSpk, tanggalSelesai, totalHpp - overhead.sumOf { it.jumlah }, userId)
        createOverheadJournal(journalDao, detailDao, connectedAccountDao, noSpk, tanggalSelesai, overhead, userId)
        journal(journalDao, detailDao, "$noSpk-SELESAI", tanggalSelesai,
        "Hasil produksi $noSpk (jadi ${totalQtyJadi}, gagal ${totalQtyGagal})", noSpk, userId, listOf(
            Triple(akun(connectedAccountDao, "STOCK_BARANG_JADI"), totalHpp, 0.0), Triple(akun(connectedAccountDao, "STOCK_WIP"), 0.0, totalHpp)))
    }

    private fun dateTime(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))
    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())
}
