package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.periodBounds
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/** Top groups of the chart of accounts; account headers point at them by groupId. categoryId 1 is assets. */
data class AkunGroup(val id: Int, val nama: String, val categoryId: Int)

class CoARepository(sync: Boolean = false) : LocalRepository(sync) {
    fun getAllGroups(): Flow<List<AkunGroup>> = db.observe { GROUPS }
    fun getAllHeaders(): Flow<List<AkunHeaderEntity>> = db.observe { db.akunHeaderDao().selectAllList().filter { it.isDeleted == 0 } }
    fun getAllAkun(): Flow<List<AkunEntity>> = db.observe { db.akunDao().selectAllList().filter { it.isDeleted == 0 } }
    suspend fun getAkunById(kode: String): AkunEntity? = db.akunDao().selectById(kode)
    suspend fun saveAkun(akun: AkunEntity) = db.akunDao().upsert(akun)
    suspend fun deleteAkun(kode: String) = db.akunDao().setDeleted(kode, 1)
    suspend fun saveHeader(header: AkunHeaderEntity) = db.akunHeaderDao().upsert(header)
    suspend fun deleteHeader(id: Int) = db.akunHeaderDao().setDeleted(id.toString(), 1)

    companion object {
        val GROUPS = listOf(
            AkunGroup(1, "ASET", 1), AkunGroup(2, "KEWAJIBAN", 2), AkunGroup(3, "MODAL", 3),
            AkunGroup(4, "PENDAPATAN", 4), AkunGroup(5, "BEBAN", 5)
        )
    }
}

/** Journals (head and lines, joined on noJurnal) and the accounts program functions post to. */
class JurnalRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getHeads(dari: String, sampai: String) = db.jurnalHeadDao().selectByPeriod(dari, sampai)
    suspend fun getDetails(noJurnal: String) = db.jurnalDetailDao().selectByNoJurnal(noJurnal)
    suspend fun getConnectedAccounts() = db.connectedAccountDao().selectAllList().filter { it.isDeleted == 0 }
    suspend fun saveConnectedAccount(account: ConnectedAccountEntity) = db.connectedAccountDao().upsert(account)

    /** Numbers of the source transactions that already have a journal. */
    suspend fun getPostedSourceIds(): Set<String> =
        db.jurnalHeadDao().selectAllList().filter { it.isDeleted == 0 }.mapNotNull { it.referensi }.toSet()

    /** Writes a journal in place of one with its number; one without lines or not balanced is refused (false). */
    suspend fun saveJurnal(head: JurnalHeadEntity, details: List<JurnalDetailEntity>): Boolean {
        if (details.isEmpty() || abs(details.sumOf { it.debet } - details.sumOf { it.kredit }) >= 0.01) return false
        db.execute("DELETE FROM jurnal_detail WHERE noJurnal = ?", head.noJurnal)
        db.jurnalHeadDao().upsert(head)
        details.forEach { db.jurnalDetailDao().upsert(it) }
        return true
    }

    /** Journals whose debits and credits differ, and lines on an account the chart does not hold. */
    suspend fun cekJurnal(): List<JurnalProblem> {
        val unbalanced = db.query(JurnalSum::class,
            "SELECT h.noJurnal AS noJurnal, h.tanggal AS tanggal, IFNULL(SUM(d.debet), 0) AS debet, " +
                "IFNULL(SUM(d.kredit), 0) AS kredit FROM jurnal_head h LEFT JOIN jurnal_detail d ON d.noJurnal = h.noJurnal " +
                "AND d.isDeleted = 0 WHERE h.isDeleted = 0 GROUP BY h.noJurnal, h.tanggal " +
                "HAVING ABS(IFNULL(SUM(d.debet), 0) - IFNULL(SUM(d.kredit), 0)) >= 0.01")
            .map { JurnalProblem(it.noJurnal, it.tanggal, "Tidak balance: debet ${it.debet}, kredit ${it.kredit}") }
        val invalid = db.query(JurnalAkun::class,
            "SELECT h.noJurnal AS noJurnal, h.tanggal AS tanggal, d.kodeAkun AS kodeAkun FROM jurnal_detail d " +
                "JOIN jurnal_head h ON h.noJurnal = d.noJurnal LEFT JOIN akun a ON a.kode = d.kodeAkun AND a.isDeleted = 0 " +
                "WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND a.kode IS NULL")
            .map { JurnalProblem(it.noJurnal, it.tanggal, "Akun tidak valid: ${it.kodeAkun}") }
        return (unbalanced + invalid).sortedBy { it.tanggal }
    }

    /**
     * The year-end closing journal of [tahun]: every income and cost account (groups 4 and 5) back
     * to zero, the net to [kodeLabaDitahan]; run again, it is written anew. Null when nothing is open.
     */
    suspend fun buatJurnalPenutup(tahun: Int, kodeLabaDitahan: String, userId: String?): JurnalHeadEntity? {
        val no = "PENUTUP-$tahun"
        val saldo = db.query(AkunSaldo::class,
            "SELECT d.kodeAkun AS kodeAkun, MAX(d.namaAkun) AS namaAkun, SUM(d.debet - d.kredit) AS saldo " +
                "FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal JOIN akun a ON a.kode = d.kodeAkun " +
                "JOIN akun_header ah ON ah.id = a.headerId WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.noJurnal <> ? " +
                "AND ah.groupId IN (4, 5) AND h.tanggal BETWEEN ? AND ? GROUP BY d.kodeAkun",
            no, "$tahun-01-01", "$tahun-12-31 23:59:59").filter { abs(it.saldo) >= 0.01 }
        if (saldo.isEmpty()) return null
        val ket = "Penutupan tahun $tahun"
        val net = saldo.sumOf { it.saldo }
        val lines = saldo.mapIndexed { i, s ->
            JurnalDetailEntity("$no-$i", no, s.kodeAkun, s.namaAkun, maxOf(-s.saldo, 0.0), maxOf(s.saldo, 0.0), ket)
        } + JurnalDetailEntity("$no-L", no, kodeLabaDitahan, db.akunDao().selectById(kodeLabaDitahan)?.nama ?: kodeLabaDitahan,
            maxOf(net, 0.0), maxOf(-net, 0.0), ket)
        val head = JurnalHeadEntity(no, no, "$tahun-12-31 23:59:59", "Jurnal Penutup $tahun", "JURNAL_PENUTUP", no, userId,
            System.currentTimeMillis())
        saveJurnal(head, lines.filter { it.debet + it.kredit >= 0.01 })
        return head
    }

    /** Sales and purchases of the period against what their journals booked. */
    suspend fun crossCheck(dari: String, sampai: String, kodePenjualan: String): List<CrossCheckRow> {
        val (from, to) = periodBounds(dari, sampai)
        val jurnal = "SELECT IFNULL(SUM(d.kredit), 0) FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal " +
            "WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.sumber = ? AND h.tanggal BETWEEN ? AND ?"
        return listOf(
            CrossCheckRow("Penjualan", sum("SELECT SUM(total) FROM jual_head WHERE isDeleted = 0 AND tanggal BETWEEN ? AND ?", from, to),
                sum("$jurnal AND d.kodeAkun = ?", "PENJUALAN", from, to, kodePenjualan)),
            CrossCheckRow("Pembelian", sum("SELECT SUM(total) FROM beli_head WHERE isDeleted = 0 AND tanggal BETWEEN ? AND ?", from, to),
                sum(jurnal, "PEMBELIAN", from, to)),
        )
    }

    data class JurnalProblem(val noJurnal: String, val tanggal: String, val masalah: String)
    data class CrossCheckRow(val nama: String, val sistem: Double, val jurnal: Double)
    data class JurnalSum(val noJurnal: String, val tanggal: String, val debet: Double, val kredit: Double)
    data class JurnalAkun(val noJurnal: String, val tanggal: String, val kodeAkun: String)
    data class AkunSaldo(val kodeAkun: String, val namaAkun: String, val saldo: Double)
}

/** A line of the balance sheet: "AKTIVA" or "PASSIVA" and its balance. */
data class NeracaItem(val namaCategory: String, val saldo: Double)

class LaporanAkuntansiRepository(sync: Boolean = false) : LocalRepository(sync) {
    /**
     * Balance sheet as of [nowMillis]: assets (debit balance) as AKTIVA; liabilities, equity and
     * the running profit (income less costs) as PASSIVA, so both sides agree when the books do.
     */
    suspend fun getNeraca(nowMillis: Long): List<NeracaItem> {
        val until = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString() + " 23:59:59"
        val rows = db.query(SaldoRow::class,
            "SELECT IFNULL(ah.groupId, 0) AS groupId, SUM(d.debet - d.kredit) AS saldo FROM jurnal_detail d " +
                "JOIN jurnal_head h ON h.noJurnal = d.noJurnal LEFT JOIN akun a ON a.kode = d.kodeAkun " +
                "LEFT JOIN akun_header ah ON ah.id = a.headerId WHERE d.isDeleted = 0 AND h.isDeleted = 0 " +
                "AND h.tanggal <= ? GROUP BY IFNULL(ah.groupId, 0)", until)
        val aktiva = rows.filter { it.groupId == 1 }.sumOf { it.saldo }
        val passiva = -rows.filter { it.groupId != 1 }.sumOf { it.saldo }
        return listOf(NeracaItem("AKTIVA", aktiva), NeracaItem("PASSIVA", passiva))
    }

    data class SaldoRow(val groupId: Int, val saldo: Double)
}

/** Closing of the books per month. */
class SaldoAkunRepository(private val db: KeikoDatabase) {
    /** (bulan, tahun) of the latest closed month, or null. */
    suspend fun getLastClosedPeriod(): Pair<Int, Int>? =
        db.periodStatusDao().selectAll().filter { it.statusTerbuka == 0 }.maxByOrNull { it.tahun * 12 + it.bulan }
            ?.let { it.bulan to it.tahun }

    suspend fun tutupBuku(bulan: Int, tahun: Int, nowMillis: Long) =
        db.periodStatusDao().upsert(PeriodStatusEntity("$tahun-${bulan.toString().padStart(2, '0')}", bulan, tahun, 0, nowMillis))
}

class ProductionOrderRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun save(order: ProductionOrderEntity) = db.productionOrderDao().upsert(order)
}

class BillOfMaterialsRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun save(bom: BillOfMaterialsEntity) = db.billOfMaterialsDao().upsert(bom)
}
