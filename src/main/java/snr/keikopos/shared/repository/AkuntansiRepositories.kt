/*
 * Accounting data access over the local database. Most classes extend LocalRepository and use its
 * db for DAO calls or raw SQL; the month-closing class is given a database directly. Account and
 * header reads come as flows that drop soft-deleted rows, and writes are upserts. The balance
 * sheet sums journal lines per account group up to the end of a day.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import java.time.Instant
import java.time.ZoneId

/** Top groups of the chart of accounts; account headers point at them by groupId. categoryId 1 is assets. */
data class AkunGroup(val id: Int, val nama: String, val categoryId: Int)

class CoARepository(sync: Boolean = false) : LocalRepository(sync) {
    /**
     * The groups come from the fixed GROUPS list in code, not from a table.
     */
    fun getAllGroups(): Flow<List<AkunGroup>> = db.observe { GROUPS }
    /**
     * All rows are selected first, and soft-deleted ones are filtered out in memory.
     */
    fun getAllHeaders(): Flow<List<AkunHeaderEntity>> = db.observe { db.akunHeaderDao().selectAllList().filter { it.isDeleted == 0 } }
    fun getAllAkun(): Flow<List<AkunEntity>> = db.observe { db.akunDao().selectAllList().filter { it.isDeleted == 0 } }
    suspend fun getAkunById(kode: String): AkunEntity? = db.akunDao().selectById(kode)
    suspend fun saveAkun(akun: AkunEntity) = db.akunDao().upsert(akun)

    companion object {
        val GROUPS = listOf(
            AkunGroup(1, "ASET", 1), AkunGroup(2, "KEWAJIBAN", 2), AkunGroup(3, "MODAL", 3),
            AkunGroup(4, "PENDAPATAN", 4), AkunGroup(5, "BEBAN", 5)
        )
    }
}

/** Journals are written through the DAOs by the journal screens; the repository is handed to them. */
class JurnalRepository(sync: Boolean = false) : LocalRepository(sync)

/** A line of the balance sheet: "AKTIVA" or "PASSIVA" and its balance. */
data class NeracaItem(val namaCategory: String, val saldo: Double)

class LaporanAkuntansiRepository(sync: Boolean = false) : LocalRepository(sync) {
    /**
     * Balance sheet as of [nowMillis]: assets (debit balance) as AKTIVA; liabilities, equity and
     * the running profit (income less costs) as PASSIVA, so both sides agree when the books do.
     */
    suspend fun getNeraca(nowMillis: Long): List<NeracaItem> {
        // The cutoff is the end of the local calendar day containing nowMillis: the LocalDate ISO
        // text followed by 23:59:59. The SQL compares it with tanggal as text, so tanggal has to
        // use the same date-then-time form.
        val until = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString() + " 23:59:59"
        // Lines whose account has no header, or whose header has no group, are summed under group
        // 0, which ends up on the PASSIVA side below.
        val rows = db.query(SaldoRow::class,
            "SELECT IFNULL(ah.groupId, 0) AS groupId, SUM(d.debet - d.kredit) AS saldo FROM jurnal_detail d " +
                "JOIN jurnal_head h ON h.noJurnal = d.noJurnal LEFT JOIN akun a ON a.kode = d.kodeAkun " +
                "LEFT JOIN akun_header ah ON ah.id = a.headerId WHERE d.isDeleted = 0 AND h.isDeleted = 0 " +
                "AND h.tanggal <= ? GROUP BY IFNULL(ah.groupId, 0)", until)
        // Debit minus credit is positive for assets, while the other groups hold credit balances,
        // so their sum is negated. For example, assets 1000 debit, liabilities 400 credit and
        // income 600 credit give rows 1000, -400 and -600, so AKTIVA is 1000 and PASSIVA is 1000.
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

    /**
     * The key is the year, a dash and the month padded to two digits, so bulan 3 gives the suffix
     * -03. Closing the same month again upserts that same key.
     */
    suspend fun tutupBuku(bulan: Int, tahun: Int, nowMillis: Long) =
        db.periodStatusDao().upsert(PeriodStatusEntity("$tahun-${bulan.toString().padStart(2, '0')}", bulan, tahun, 0, nowMillis))
}

class ProductionOrderRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun save(order: ProductionOrderEntity) = db.productionOrderDao().upsert(order)
}

class BillOfMaterialsRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun save(bom: BillOfMaterialsEntity) = db.billOfMaterialsDao().upsert(bom)
}
