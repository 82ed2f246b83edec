package snr.keikopos.feature.produksi

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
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
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.feature.transaksi.penjualan.moveLineStock
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Stock and journals of an SPK. Start takes the BOM materials of the planned products out of stock
 * (recorded as material use) and books them into work in process; overhead is booked into WIP
 * against its payment account; completion moves the cost of materials and overhead from WIP to
 * finished goods, at HPP per unit = total cost / finished quantity.
 */
object ProductionJournalHelper {
    /** Function codes of the linked accounts, with the account used when none is linked yet. */
    private val defaults = linkedMapOf(
        "STOCK_BAHAN_BAKU" to "1111031002", "STOCK_WIP" to "1111031003",
        "STOCK_BARANG_JADI" to "1111031004", "KAS" to "1111011001",
    )

    /** Takes the BOM materials of every planned product out of stock; returns their cost (qty × HPP). */
    suspend fun calculateStartHpp(
        stockDao: StockDao, bomDao: BillOfMaterialsDao, matUseDao: ProductionMaterialUseDao,
        productionPlanDao: ProductionPlanDao, lokasi: String, noSpk: String, userId: String,
    ): Double {
        val tanggal = DateTimeUtils.getCurrentDateTimeString().take(10)
        var urut = matUseDao.selectByNoSpk(noSpk).size
        var total = 0.0
        for (plan in productionPlanDao.selectByNoSpk(noSpk)) {
            for (bom in bomDao.selectByProduk(plan.kodeBom ?: plan.kode)) {
                val qty = bom.qty * plan.qtyRencana
                matUseDao.upsert(ProductionMaterialUseEntity(UUID.randomUUID().toString(), noSpk, bom.kodeBahan, qty,
                    lokasi, tanggal, urut++, satuan = bom.satuan, timestamps = System.currentTimeMillis()))
                moveLineStock(bom.kodeBahan, null, lokasi, qty, -1)
                BatchStockSync.onSPK(bom.kodeBahan, null, lokasi, qty)
                total += qty * hppOf(bom.kodeBahan)
            }
        }
        return total
    }

    /** Links the accounts the production journals use, where a function has none yet. */
    suspend fun seedAccounts(connectedAccountDao: ConnectedAccountDao) {
        val linked = connectedAccountDao.selectAllList().filter { it.isDeleted == 0 }.map { it.functionCode }.toSet()
        defaults.filterKeys { it !in linked }.forEach { (code, akun) ->
            connectedAccountDao.upsert(ConnectedAccountEntity(code, akun, "Produksi"))
        }
    }

    /** Materials into WIP; the order's overhead in [totalBiaya] is left to the overhead journal, which books it per cost. */
    suspend fun createStartJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, akunDao: ConnectedAccountDao,
        noSpk: String, tanggalJurnal: Long, totalBiaya: Double, userId: String,
    ) {
        val bahan = totalBiaya - (DatabaseHelper.database.productionOrderDao().selectByNoSpk(noSpk)?.biayaOverhead ?: 0.0)
        journal(jurnalHeadDao, jurnalDetailDao, noSpk, tanggalJurnal, "Bahan baku SPK $noSpk", userId,
            listOf(Triple(akun(akunDao, "STOCK_WIP"), bahan, 0.0), Triple(akun(akunDao, "STOCK_BAHAN_BAKU"), 0.0, bahan)))
    }

    /** Each overhead cost goes into WIP against its payment account (the cash account when it names none). */
    suspend fun createOverheadJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, akunDao: ConnectedAccountDao,
        noSpk: String, tanggalJurnal: Long, overheadItems: List<ProductionOverheadCostEntity>, userId: String,
    ) {
        val wip = akun(akunDao, "STOCK_WIP")
        val kas = akun(akunDao, "KAS")
        journal(jurnalHeadDao, jurnalDetailDao, noSpk, tanggalJurnal, "Overhead SPK $noSpk", userId,
            listOf(Triple(wip, overheadItems.sumOf { it.jumlah }, 0.0)) +
                overheadItems.map { Triple(it.kodeAkunBayar.ifBlank { kas }, 0.0, it.jumlah) })
    }

    /**
     * Cost of the SPK (materials used at their HPP plus overhead); each finished product enters
     * stock at the SPK's location and takes HPP = cost / [totalQtyJadi]. Returns the cost.
     */
    suspend fun calculateAndUpdateHpp(
        stockDao: StockDao, bomDao: BillOfMaterialsDao, matUseDao: ProductionMaterialUseDao,
        productionPlanDao: ProductionPlanDao, productionResultDao: ProductionResultDao,
        lokasi: String, noSpk: String, totalQtyJadi: Double, totalQtyGagal: Double,
    ): Double {
        val db = DatabaseHelper.database
        val total = matUseDao.selectByNoSpk(noSpk).sumOf { it.qty * hppOf(it.barangKode) } +
            db.productionOverheadCostDao().selectByNoSpk(noSpk).sumOf { it.jumlah }
        for (hasil in productionResultDao.selectByNoSpk(noSpk)) {
            moveLineStock(hasil.kodeProduk, hasil.idVarian, hasil.lokasi ?: lokasi, hasil.qtySelesai, 1)
            if (totalQtyJadi > 0) db.barangDao().selectByKode(hasil.kodeProduk)?.let { db.barangDao().upsert(it.copy(hpp = total / totalQtyJadi)) }
        }
        return total
    }

    /**
     * Finished goods take the cost out of WIP; overhead added after the start (never booked into
     * WIP) is credited to the cash account.
     */
    suspend fun createCompleteJournal(
        journalDao: JurnalHeadDao, detailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, tanggalSelesai: Long, totalHpp: Double, totalQtyJadi: Double, totalQtyGagal: Double, userId: String,
    ) {
        val wip = akun(connectedAccountDao, "STOCK_WIP")
        val inWip = journalDao.selectAllList().filter { it.sumber == "SPK" && it.referensi == noSpk && it.isDeleted == 0 }
            .flatMap { detailDao.selectByNoJurnal(it.noJurnal) }.filter { it.kodeAkun == wip }.sumOf { it.debet - it.kredit }
        journal(journalDao, detailDao, noSpk, tanggalSelesai, "Hasil SPK $noSpk: jadi $totalQtyJadi, gagal $totalQtyGagal", userId,
            listOf(Triple(akun(connectedAccountDao, "STOCK_BARANG_JADI"), totalHpp, 0.0), Triple(wip, 0.0, minOf(inWip, totalHpp)),
                Triple(akun(connectedAccountDao, "KAS"), 0.0, totalHpp - minOf(inWip, totalHpp))).filter { it.second + it.third != 0.0 })
    }

    private suspend fun hppOf(kode: String) = DatabaseHelper.database.barangDao().selectByKode(kode)?.hpp ?: 0.0

    private suspend fun akun(dao: ConnectedAccountDao, code: String) =
        dao.selectAllList().firstOrNull { it.functionCode == code && it.isDeleted == 0 }?.kodeAkun ?: defaults.getValue(code)

    /** One journal of (account, debet, kredit) lines, numbered as journals are; nothing is written for a zero amount. */
    private suspend fun journal(
        headDao: JurnalHeadDao, detailDao: JurnalDetailDao, noSpk: String, millis: Long, ket: String, userId: String,
        lines: List<Triple<String, Double, Double>>,
    ) {
        if (lines.sumOf { it.second } == 0.0) return
        val noJurnal = IdGenerator.generateTrxNo(TransactionType.JURNAL)
        val tanggal = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        headDao.upsert(JurnalHeadEntity(UUID.randomUUID().toString(), noJurnal, tanggal, ket, "SPK", noSpk, userId, millis))
        lines.forEach { (akun, debet, kredit) ->
            detailDao.upsert(JurnalDetailEntity(UUID.randomUUID().toString(), noJurnal, akun, "", debet, kredit, ket))
        }
    }
}
