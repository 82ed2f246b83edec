/*
 * Opens a SQLite file through JDBC, brings its schema in line with the entity classes and serves
 * reflection-based reads and writes to the DAO classes. The init block runs once per instance. It
 * creates each table in TABLES order, adds any columns that older files lack, creates the v_barang
 * view and hashes plain-text passwords. Each later statement goes through locked, which serializes
 * use of the single connection, and runs on Dispatchers.IO. execute bumps the changes counter, and
 * observe re-runs its block whenever that counter changes. Column names, column types, column
 * order and the key all come from each entity's primary constructor.
 */
package snr.keikopos.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import snr.keikopos.db.dao.*
import snr.keikopos.db.entities.*
import snr.keikopos.util.PasswordHash
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * The program's SQLite database: one JDBC connection, one table per entity (columns named after
 * the entity's constructor parameters) and the `v_barang` view. Tables are created when missing,
 * so a new file gets the whole schema on first open.
 */
class KeikoDatabase(file: File) {
    /**
     * One connection is shared by every query, write and DAO of this instance. It is a val, so it
     * stays the same object after close().
     */
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:${file.path}")

    /** Bumped on every write; the Flow queries re-run when it changes. */
    private val changes = MutableStateFlow(0L)

    /**
     * Schema setup runs on the constructor's thread, outside locked and not on Dispatchers.IO,
     * before any other method can be called on this object.
     */
    init {
        // One Statement is reused for every table. Each executeQuery result is closed by its own
        // use block before the next call on the statement.
        connection.createStatement().use { st ->
            TABLES.forEach { (cls, name) ->
                st.executeUpdate(createTableSql(name, cls))
                // A file made by an earlier version gets the columns added to the entity since.
                val have = st.executeQuery("PRAGMA table_info($name)").use { rs -> generateSequence { if (rs.next()) rs.getString("name") else null }.toSet() }
                // ALTER TABLE ADD COLUMN only appends, so an old file's new columns sit after its
                // older ones; reads map columns by name, so the order does not matter there. An
                // added column never gets PRIMARY KEY, because columnSql does not add it, even
                // when the column is the entity's first. Columns whose parameter was removed stay
                // in the table.
                columns(cls).filter { it.name !in have }.forEach { st.executeUpdate("ALTER TABLE $name ADD COLUMN ${columnSql(it)}") }
            }
            // The view is only created when it is absent, so a changed V_BARANG_SQL does not
            // replace the view in an existing file.
            st.executeUpdate(V_BARANG_SQL)
            // Passwords that a file kept as typed text, from before they were hashed, are hashed now.
            val plain = st.executeQuery("SELECT id, password FROM users").use { rs -> generateSequence { if (rs.next()) rs.getString(1) to rs.getString(2) else null }.toList() }
                .filter { (_, p) -> p != null && !PasswordHash.isHash(p) }
            // Null passwords were filtered out above. Each remaining row is rewritten through one
            // reused prepared statement, keyed by id. These writes do not bump changes.
            connection.prepareStatement("UPDATE users SET password = ? WHERE id = ?").use { ps ->
                plain.forEach { (id, p) -> ps.setString(1, PasswordHash.hash(p)); ps.setString(2, id); ps.executeUpdate() }
            }
        }
    }

    fun close() = connection.close()

    /**
     * Every statement runs synchronized on the connection object, so calls from different
     * coroutines take turns on the single JDBC connection. The whole block, including reading the
     * result set, runs while the monitor is held.
     */
    private fun <R> locked(block: Connection.() -> R): R = synchronized(connection) { connection.block() }

    /**
     * Binds args at 1-based JDBC positions. A Boolean becomes 1 or 0 to match the INTEGER column
     * that columnSql gives it; any other value goes to setObject as it is. The caller owns the
     * returned statement and must close it, which every caller here does with use.
     */
    private fun prepare(sql: String, args: List<Any?>) = connection.prepareStatement(sql).apply {
        args.forEachIndexed { i, v -> setObject(i + 1, if (v is Boolean) (if (v) 1 else 0) else v) }
    }

    /** Runs a SELECT with `?` parameters and maps each row onto [cls] by column name. */
    suspend fun <T : Any> query(cls: KClass<T>, sql: String, vararg args: Any?): List<T> =
        withContext(Dispatchers.IO) {
            // Rows are mapped inside the lock and before the result set closes, because a
            // ResultSet cannot be read once its statement is closed.
            locked { prepare(sql, args.toList()).use { ps -> ps.executeQuery().use { rs -> rs.mapRows(cls) } } }
        }

    /**
     * Returns the first column of the first row, or null when there is no row; any further rows
     * are ignored. The value comes straight from getObject with no convert step, so callers cast
     * it themselves.
     */
    suspend fun scalar(sql: String, vararg args: Any?): Any? = withContext(Dispatchers.IO) {
        locked { prepare(sql, args.toList()).use { ps -> ps.executeQuery().use { if (it.next()) it.getObject(1) else null } } }
    }

    /** Runs an INSERT/UPDATE/DELETE with `?` parameters; returns the number of rows changed. */
    suspend fun execute(sql: String, vararg args: Any?): Int = withContext(Dispatchers.IO) {
        // changes is bumped after withContext returns and outside the lock, even when 0 rows
        // changed, so every Flow from observe re-reads. If executeUpdate throws, the bump is
        // skipped.
        locked { prepare(sql, args.toList()).use { it.executeUpdate() } }
    }.also { changes.value++ }

    /** Writes [e] into its table; [conflict] is the SQLite conflict clause (REPLACE, ABORT, IGNORE). */
    suspend fun <T : Any> save(e: T, conflict: String = "REPLACE") {
        // The column list and the values both follow the primary-constructor parameters in order,
        // each value read through the property of the same name. A constructor parameter with no
        // matching property makes getValue throw.
        val cols = columns(e::class)
        val props = e::class.memberProperties.associateBy { it.name }
        // Example: for an entity with parameters (id, nama) and the default conflict, this builds
        // INSERT OR REPLACE INTO <table> ("id", "nama") VALUES (?, ?) with the two property values
        // as arguments. The conflict text is spliced into the SQL as given.
        execute(
            "INSERT OR $conflict INTO ${tableOf(e::class)} (${cols.joinToString { "\"${it.name}\"" }}) " +
                "VALUES (${cols.joinToString { "?" }})",
            *cols.map { p -> props.getValue(p.name!!).getter.call(e) }.toTypedArray()
        )
    }

    /** A query re-read after every write to the database. */
    fun <T> observe(block: suspend () -> T): Flow<T> = changes.map { block() }.flowOn(Dispatchers.IO)

    /**
     * Each accessor returns one cached instance per DAO class, made on its first call. Not every
     * table in TABLES has an accessor here.
     */
    fun barangDao() = dao(::BarangDao)
    fun barangVarianDao() = dao(::BarangVarianDao)
    fun barangUnitDao() = dao(::BarangUnitDao)
    fun barangItemDao() = dao(::BarangItemDao)
    fun barangHargaCustomerDao() = dao(::BarangHargaCustomerDao)
    fun barangMultiPriceDao() = dao(::BarangMultiPriceDao)
    fun barangFarmasiDao() = dao(::BarangFarmasiDao)
    fun customerTypeDao() = dao(::CustomerTypeDao)
    fun stockDao() = dao(::StockDao)
    fun batchStockDao() = dao(::BatchStockDao)
    fun jenisDao() = dao(::JenisDao)
    fun lokasiDao() = dao(::LokasiDao)
    fun supplierDao() = dao(::SupplierDao)
    fun customerDao() = dao(::CustomerDao)
    fun userDao() = dao(::UserDao)
    fun hakAksesDao() = dao(::HakAksesDao)
    fun perusahaanDao() = dao(::PerusahaanDao)
    fun jualDao() = dao(::JualDao)
    fun jualVoidDao() = dao(::JualVoidDao)
    fun beliDao() = dao(::BeliDao)
    fun returJualDao() = dao(::ReturJualDao)
    fun returBeliDao() = dao(::ReturBeliDao)
    fun stockOpnameDao() = dao(::StockOpnameDao)
    fun transferStockDao() = dao(::TransferStockDao)
    fun bilyetGiroDao() = dao(::BilyetGiroDao)
    fun uangMukaSupplierDao() = dao(::UangMukaSupplierDao)
    fun expedisiDao() = dao(::ExpedisiDao)
    fun akunDao() = dao(::AkunDao)
    fun akunHeaderDao() = dao(::AkunHeaderDao)
    fun connectedAccountDao() = dao(::ConnectedAccountDao)
    fun jurnalHeadDao() = dao(::JurnalHeadDao)
    fun jurnalDetailDao() = dao(::JurnalDetailDao)
    fun periodStatusDao() = dao(::PeriodStatusDao)
    fun productionOrderDao() = dao(::ProductionOrderDao)
    fun productionPlanDao() = dao(::ProductionPlanDao)
    fun productionMaterialUseDao() = dao(::ProductionMaterialUseDao)
    fun productionOverheadCostDao() = dao(::ProductionOverheadCostDao)
    fun productionResultDao() = dao(::ProductionResultDao)
    fun billOfMaterialsDao() = dao(::BillOfMaterialsDao)
    fun rekananDao() = dao(::RekananDao)
    fun diskonOverrideDao() = dao(::DiskonOverrideDao)
    fun resepHeadDao() = dao(::ResepHeadDao)
    fun resepDetailDao() = dao(::ResepDetailDao)

    /**
     * Cache of DAO instances keyed by DAO class. The map is also the lock that dao() takes.
     */
    private val daos = HashMap<KClass<*>, Any>()

    /**
     * getOrPut runs make only when the class is missing, and it runs under the lock, so concurrent
     * first calls share one instance. The cast holds because each key D::class is only ever stored
     * with an object built by make for that same D.
     */
    private inline fun <reified D : Any> dao(make: (KeikoDatabase) -> D): D =
        synchronized(daos) { daos.getOrPut(D::class) { make(this) } as D }

    companion object {
        /** Entity class to table name; a table's key is its first column (`id` in most). */
        val TABLES: Map<KClass<*>, String> = linkedMapOf(
            BarangEntity::class to "barang", BarangVarianEntity::class to "barang_varian",
            BarangUnitEntity::class to "barang_unit", BarangItemEntity::class to "barang_item",
            BarangHargaCustomerEntity::class to "barang_harga_customer",
            BarangMultiPriceEntity::class to "barang_multi_price", BarangFarmasiEntity::class to "barang_farmasi",
            CustomerTypeEntity::class to "customer_type", StockEntity::class to "stock",
            BatchStockEntity::class to "batch_stock", JenisEntity::class to "jenis", LokasiEntity::class to "lokasi",
            SupplierEntity::class to "supplier", CustomerEntity::class to "customer", UserEntity::class to "users",
            HakAksesEntity::class to "hak_akses", PerusahaanEntity::class to "perusahaan",
            JualHeadEntity::class to "jual_head", JualDetailEntity::class to "jual_detail",
            JualVoidEntity::class to "jual_void", BeliHeadEntity::class to "beli_head",
            BeliDetailEntity::class to "beli_detail", ReturJualHeadEntity::class to "retur_jual_head",
            ReturJualDetailEntity::class to "retur_jual_detail", ReturBeliHeadEntity::class to "retur_beli_head",
            ReturBeliDetailEntity::class to "retur_beli_detail", StockOpnameEntity::class to "stock_opname",
            TransferStockHeadEntity::class to "transfer_stock_head",
            TransferStockDetailEntity::class to "transfer_stock_detail",
            BilyetGiroEntity::class to "bilyet_giro", UangMukaSupplierEntity::class to "uang_muka_supplier",
            ExpedisiEntity::class to "expedisi", AkunEntity::class to "akun", AkunHeaderEntity::class to "akun_header",
            ConnectedAccountEntity::class to "connected_account", JurnalHeadEntity::class to "jurnal_head",
            JurnalDetailEntity::class to "jurnal_detail", PeriodStatusEntity::class to "period_status",
            ProductionOrderEntity::class to "production_order", ProductionPlanEntity::class to "production_plan",
            ProductionMaterialUseEntity::class to "production_material_use",
            ProductionOverheadCostEntity::class to "production_overhead_cost",
            ProductionResultEntity::class to "production_result", BillOfMaterialsEntity::class to "bill_of_materials",
            RekananEntity::class to "rekanan", DiskonOverrideEntity::class to "diskon_override",
            ResepHeadEntity::class to "resep_head", ResepDetailEntity::class to "resep_detail",
            PiutangEntity::class to "piutang", HutangEntity::class to "hutang", BoundedDeviceEntity::class to "bounded_device",
            PembayaranDetailEntity::class to "pembayaran_detail",
            EdcEntity::class to "edc", BiayaEntity::class to "biaya",
        )

        /**
         * Looks up by exact class. Any class not listed, including a subclass of a listed one,
         * throws IllegalStateException, so save() and BaseDao only work for entities named in
         * TABLES.
         */
        fun tableOf(cls: KClass<*>): String = TABLES[cls] ?: error("No table for ${cls.simpleName}")

        /**
         * Parameters come in declaration order, and the first one is treated as the table key. A
         * class without a primary constructor makes !! throw.
         */
        private fun columns(cls: KClass<*>): List<KParameter> = cls.primaryConstructor!!.parameters

        /**
         * String maps to TEXT, Double and Float to REAL, and every other classifier (Int, Long,
         * Boolean and so on) to INTEGER. Nullability is not written, so no column gets NOT NULL.
         * For example, harga: Double? gives "harga" REAL.
         */
        private fun columnSql(p: KParameter) = "\"${p.name}\" " + when (p.type.classifier) {
            String::class -> "TEXT"; Double::class, Float::class -> "REAL"; else -> "INTEGER"
        }

        /**
         * Example: for name stock and parameters (id: String, stok: Double), this builds CREATE
         * TABLE IF NOT EXISTS stock ("id" TEXT PRIMARY KEY, "stok" REAL). The key is matched by
         * name, so only the first parameter gets PRIMARY KEY.
         */
        private fun createTableSql(name: String, cls: KClass<*>): String {
            val key = columns(cls).first().name
            val cols = columns(cls).joinToString { p -> columnSql(p) + if (p.name == key) " PRIMARY KEY" else "" }
            return "CREATE TABLE IF NOT EXISTS $name ($cols)"
        }

        /**
         * One row per product and stock location (a product without stock rows gives one row with
         * a null lokasi): the product, its stock there and its prices; lastHpp is the unit price
         * of its latest purchase.
         */
        private const val V_BARANG_SQL = """CREATE VIEW IF NOT EXISTS v_barang AS
            SELECT b.kode AS kode, b.nama AS nama, b.satuan AS satuan, b.jenis AS jenis, b.supplier AS supplier,
                   b.tipeProduk AS tipeProduk, b.hpp AS hpp, b.harga AS harga, COALESCE(s.stok, 0) AS stok,
                   (SELECT d.hpp FROM beli_detail d JOIN beli_head h ON h.noTrx = d.noTrx
                     WHERE d.kodeBarang = b.kode AND d.isDeleted = 0 AND h.isDeleted = 0
                     ORDER BY h.tanggal DESC LIMIT 1) AS lastHpp,
                   b.bkp AS bkp, s.lokasi AS lokasi, b.enable AS status, b.isDeleted AS isDeleted
            FROM barang b LEFT JOIN stock s ON s.kode = b.kode AND s.isDeleted = 0"""

        /**
         * Result columns are matched to constructor parameters by lowercased name, and columns
         * with no matching parameter are ignored. For each parameter the cases are tried in order:
         * a converted non-null value; else the constructor default; else null for a nullable type;
         * else "" for String or convert(0) for other types.
         */
        private fun <T : Any> ResultSet.mapRows(cls: KClass<T>): List<T> {
            val ctor = cls.primaryConstructor!!
            // Maps each lowercased label to its 1-based column index. When labels repeat, as with
            // two id columns from a join, associateBy keeps the last one.
            val labels = (1..metaData.columnCount).associateBy { metaData.getColumnLabel(it).lowercase() }
            val out = ArrayList<T>()
            while (next()) {
                val args = HashMap<KParameter, Any?>()
                for (p in ctor.parameters) {
                    // A column that is present but holds NULL also yields null here, so it falls
                    // through to the default, null and zero cases below.
                    val v = labels[p.name!!.lowercase()]?.let { convert(getObject(it), p.type.classifier) }
                    when {
                        v != null -> args[p] = v
                        // Leaving the parameter out of args lets callBy use the constructor's
                        // default value.
                        p.isOptional -> {}
                        p.type.isMarkedNullable -> args[p] = null
                        else -> args[p] = if (p.type.classifier == String::class) "" else convert(0, p.type.classifier)
                    }
                }
                // callBy throws if a required parameter is missing from args. The cases above put
                // every non-optional parameter into args.
                out += ctor.callBy(args)
            }
            return out
        }

        /**
         * Coerces a JDBC value to the parameter's classifier. Numbers are narrowed directly. Text
         * is parsed as a Double first, so "12.7" read into an Int gives 12, and text that does not
         * parse gives null. Any classifier not listed gets the value unchanged.
         */
        private fun convert(v: Any?, type: Any?): Any? = when {
            v == null -> null
            type == String::class -> v.toString()
            type == Int::class -> (v as? Number)?.toInt() ?: v.toString().toDoubleOrNull()?.toInt()
            type == Long::class -> (v as? Number)?.toLong() ?: v.toString().toDoubleOrNull()?.toLong()
            type == Double::class -> (v as? Number)?.toDouble() ?: v.toString().toDoubleOrNull()
            // Any non-zero number is true. Any non-number, including the text "1", gives false.
            type == Boolean::class -> ((v as? Number)?.toInt() ?: 0) != 0
            else -> v
        }
    }
}

/**
 * Bounds for `BETWEEN ? AND ?` on text dates stored as `yyyy-MM-dd HH:mm:ss` (or bare
 * `yyyy-MM-dd`): the start day counts from its first second and a bare end day through 23:59:59.
 */
fun periodBounds(dari: String, sampai: String): Array<String> = arrayOf(
    // A bare date sorts before every time of that day, so it also takes rows holding only a date.
    dari.removeSuffix(" 00:00:00"),
    if (sampai.length == 10) "$sampai 23:59:59" else sampai
)
