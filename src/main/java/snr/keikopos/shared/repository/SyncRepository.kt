/*
 * Moves rows between the local database and an HTTP sync server table by table, over the classes
 * in KeikoDatabase.TABLES, which are read by reflection. Uploads pick rows with isSynced = 0, or,
 * for tables without that column, rows whose SHA-1 content hash differs from the one kept in
 * sync_sent. Downloads ask for rows since the server time kept in sync_state and skip rows with
 * unsent local changes unless forced. prepare runs first in every public sync method because it
 * creates both helper tables.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.security.MessageDigest
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper

/** Where a full sync stands: the table at work and how many of [total] tables are done. */
data class SyncProgress(val table: String = "", val done: Int = 0, val total: Int = 0)

/** Rows sent and received since [startTracking], for the summary line of a sync. */
object SyncTracker {
    @Volatile private var sent = 0
    @Volatile private var received = 0

    /**
     * Call this before a sync run; sent and received only ever grow, so without a reset the
     * summary covers every run since start-up.
     */
    fun startTracking() {
        sent = 0
        received = 0
    }

    internal fun sent(n: Int) { sent += n }
    internal fun received(n: Int) { received += n }

    fun getSummary(): String = "Terkirim $sent baris, diterima $received baris."
}

/**
 * The sync server's address: the setting `sync_url`, else the system property `keikopos.syncUrl`
 * or the environment variable `KEIKOPOS_SYNC_URL`, else this machine.
 */
fun syncServerUrl(): String = AppSettingService().getItem("sync_url")?.takeIf { it.isNotBlank() }
    ?: System.getProperty("keikopos.syncUrl") ?: System.getenv("KEIKOPOS_SYNC_URL") ?: "http://127.0.0.1:8766"

/**
 * Exchange of the local tables with the sync server (CLOUD_VPS mode), per account (the master
 * email) and table. A row waits for upload while its `isSynced` is 0; tables without that column
 * (details, stock, most masters) send the rows whose content changed since they were last sent or
 * received. Rows come back as deltas: those the server stored since the last pull of the table.
 * A transaction table is one with `noTrx` and `isSynced`; the other tables are master data.
 */
class SyncRepository(private val baseUrl: String? = null) {
    private val db: KeikoDatabase get() = DatabaseHelper.database
    private val http = HttpClient(CIO)
    /**
     * Resolved on every use: an explicit baseUrl wins, otherwise the settings are read again, and
     * a trailing slash is removed so paths join as url/sync/table.
     */
    private val url get() = (baseUrl ?: syncServerUrl()).trimEnd('/')
    private val account get() = SessionManager.getInstance().muEmail ?: "local"

    /**
     * Pairs each entity class with its table name in the map's iteration order, which sets the
     * order of uploads and downloads; the cast lets the classes feed the database's generic query
     * and save.
     */
    @Suppress("UNCHECKED_CAST")
    private val tables = KeikoDatabase.TABLES.entries.map { it.key as KClass<Any> to it.value }
    private fun KClass<*>.has(col: String) = primaryConstructor!!.parameters.any { it.name == col }
    /**
     * The first constructor parameter is taken as the row key, used in WHERE clauses, in the
     * request body and as the sync_sent key.
     */
    private fun KClass<*>.key() = primaryConstructor!!.parameters.first().name!!
    private val flagged = tables.filter { it.first.has("isSynced") }
    private val transactionTables = flagged.filter { it.first.has("noTrx") }.map { it.second }.toSet()

    /**
     * These are plain assignments, so the most recently constructed SyncRepository is the one that
     * receives direct-sync calls and upload requests.
     */
    init {
        // Sends a single row straight away, keyed by the first constructor parameter of its class;
        // it changes neither isSynced nor sync_sent.
        SessionManager.getInstance().directSyncHandler = { table, _, data -> push(table, data::class.key(), listOf(toJson(data))) }
        // Uploads only in CLOUD_VPS mode; runCatching swallows network and server errors, so rows
        // that did not go up keep isSynced = 0 for the next attempt.
        RepositoryHelper.uploader = {
            if (SessionManager.getInstance().operationMode == "CLOUD_VPS") runCatching { uploadAllUnsynced() }
        }
    }

    /**
     * IF NOT EXISTS lets this run before every sync; sync_sent holds one hash per table and key,
     * and sync_state holds one since value per table.
     */
    private suspend fun prepare() {
        db.execute("CREATE TABLE IF NOT EXISTS sync_sent (tbl TEXT, k TEXT, h TEXT, PRIMARY KEY (tbl, k))")
        db.execute("CREATE TABLE IF NOT EXISTS sync_state (tbl TEXT PRIMARY KEY, since INTEGER)")
    }

    /** Rows of every table waiting for upload (isSynced = 0); re-read after each write. */
    val unsyncedCountFlow: Flow<Int> = DatabaseHelper.database.observe { countUnsynced(flagged.map { it.second }) }

    private suspend fun countUnsynced(names: Collection<String>) =
        names.sumOf { (db.scalar("SELECT COUNT(*) FROM $it WHERE isSynced = 0") as Number).toInt() }

    /** Transaction heads waiting for upload. */
    suspend fun getAllUnsyncedTransactions(): List<Any> =
        flagged.filter { it.second in transactionTables }.flatMap { db.query(it.first, "SELECT * FROM ${it.second} WHERE isSynced = 0") }

    /** Full sync: every table up, then every table's deltas down. */
    suspend fun syncAll(onProgress: suspend (SyncProgress) -> Unit) {
        // The progress total is twice the table count, one step per table going up and one coming
        // down: with 30 tables, done runs 0 to 29 during upload, 30 to 59 during download, and
        // ends at 60 of 60.
        prepare()
        tables.forEachIndexed { i, (cls, name) ->
            onProgress(SyncProgress(name, i, tables.size * 2))
            upload(cls, name)
        }
        tables.forEachIndexed { i, (cls, name) ->
            onProgress(SyncProgress(name, tables.size + i, tables.size * 2))
            download(cls, name, force = false)
        }
        onProgress(SyncProgress("", tables.size * 2, tables.size * 2))
    }

    suspend fun uploadAllUnsynced() {
        prepare()
        tables.forEach { (cls, name) -> upload(cls, name) }
    }

    suspend fun downloadAllDeltas() {
        prepare()
        tables.forEach { (cls, name) -> download(cls, name, force = false) }
    }

    /** Every master row the server holds, replacing local copies (unsent local changes too). */
    suspend fun forceDownloadAllMasterData() {
        prepare()
        // force = true asks with since 0 and overwrites local rows even when they hold unsent
        // changes.
        tables.filter { it.second !in transactionTables }.forEach { (cls, name) -> download(cls, name, force = true) }
    }

    /** Transactions other devices sent since the last pull; rows changed here and not yet sent are kept. */
    suspend fun downloadTransactionDeltas() {
        prepare()
        tables.filter { it.second in transactionTables || it.second.endsWith("_detail") }
            .forEach { (cls, name) -> download(cls, name, force = false) }
    }

    private suspend fun sentHashes(name: String): Map<String, String> =
        db.query(SentRow::class, "SELECT k, h FROM sync_sent WHERE tbl = ?", name).associate { it.k to it.h }

    private suspend fun upload(cls: KClass<Any>, name: String) {
        val key = cls.key()
        val rows: List<JsonObject>
        if (cls.has("isSynced")) {
            rows = db.query(cls, "SELECT * FROM $name WHERE isSynced = 0").map(::toJson)
            if (rows.isEmpty()) return
            push(name, key, rows)
            rows.forEach { row ->
                val current = db.query(cls, "SELECT * FROM $name WHERE \"$key\" = ?", row.keyOf(key)).firstOrNull()?.let(::toJson)
                if (current == row) db.execute("UPDATE $name SET isSynced = 1 WHERE \"$key\" = ?", row.keyOf(key))
            }
        } else {
            val sent = sentHashes(name)
            // Every row is read and hashed; new rows and rows whose hash differs from the stored
            // one are sent.
            rows = db.query(cls, "SELECT * FROM $name").map(::toJson).filter { sent[it.keyOf(key)] != hash(it) }
            if (rows.isEmpty()) return
            push(name, key, rows)
            rows.forEach { remember(name, it.keyOf(key), it) }
        }
        SyncTracker.sent(rows.size)
    }

    private suspend fun push(name: String, key: String, rows: List<JsonObject>) {
        val body = buildJsonObject { put("key", key); put("rows", JsonArray(rows)) }
        val response = http.post("$url/sync/$name") {
            parameter("account", account)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        // A non-success status throws, so the calling loop stops and the rows of this and later
        // tables are neither sent nor marked.
        if (!response.status.isSuccess()) error("Server menolak $name: ${response.status}")
    }

    private suspend fun download(cls: KClass<Any>, name: String, force: Boolean) {
        // A table never pulled, or a forced pull, asks with since = 0.
        val since = if (force) 0L else (db.scalar("SELECT since FROM sync_state WHERE tbl = ?", name) as? Number)?.toLong() ?: 0L
        val response = http.get("$url/sync/$name") { parameter("account", account); parameter("since", since) }
        if (!response.status.isSuccess()) error("Server menolak $name: ${response.status}")
        val answer = Json.parseToJsonElement(response.bodyAsText()).jsonObject
        val key = cls.key()
        val flag = cls.has("isSynced")
        val sent = if (flag) emptyMap() else sentHashes(name)
        var received = 0
        for (element in answer.getValue("rows").jsonArray) {
            val row = element.jsonObject
            val id = row.keyOf(key)
            if (!force) {
                // A local change not yet sent wins over the server's copy until it goes up.
                val local = db.query(cls, "SELECT * FROM $name WHERE \"$key\" = ?", id).firstOrNull()?.let(::toJson)
                // For isSynced tables an unsent local row has isSynced "0"; for the others a local
                // row whose hash differs from the last one sent or received counts as changed.
                // Rows absent locally are always taken.
                if (local != null && (if (flag) local["isSynced"]?.jsonPrimitive?.content == "0" else sent[id] != hash(local))) continue
            }
            // Incoming rows are stored as already synced, so the next upload does not send them
            // back.
            val stored = if (flag) JsonObject(row + ("isSynced" to JsonPrimitive(1))) else row
            db.save(fromJson(cls, stored))
            if (!flag) remember(name, id, row)
            received++
        }
        // The server's now, not the local clock, becomes the next since, so each pull is measured
        // on the server's clock.
        db.execute("INSERT OR REPLACE INTO sync_state (tbl, since) VALUES (?, ?)", name, answer.getValue("now").jsonPrimitive.long)
        SyncTracker.received(received)
    }

    private suspend fun remember(name: String, id: String, row: JsonObject) =
        db.execute("INSERT OR REPLACE INTO sync_sent (tbl, k, h) VALUES (?, ?, ?)", name, id, hash(row))

    private fun JsonObject.keyOf(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Hex SHA-1 of the row's JSON text, two lowercase digits per byte, so byte 10 becomes "0a".
     */
    private fun hash(row: JsonObject) =
        MessageDigest.getInstance("SHA-1").digest(row.toString().toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Builds the JSON object in constructor parameter order; numbers and booleans stay typed, null
     * becomes JsonNull, and any other value is written with toString.
     */
    private fun toJson(e: Any): JsonObject {
        val props = e::class.memberProperties.associateBy { it.name }
        return JsonObject(e::class.primaryConstructor!!.parameters.associate { p ->
            p.name!! to when (val v = props.getValue(p.name!!).getter.call(e)) {
                null -> JsonNull
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })
    }

    private fun <T : Any> fromJson(cls: KClass<T>, row: JsonObject): T {
        val ctor = cls.primaryConstructor!!
        // Parameters absent from the row but with a default are left out so callBy uses the
        // default; absent required ones are passed as null.
        val args = ctor.parameters.filter { row[it.name] != null || !it.isOptional }.associateWith { p ->
            val v = row[p.name!!] as? JsonPrimitive
            if (v == null || v is JsonNull) null else when (p.type.classifier) {
                String::class -> v.content
                // Integers are parsed through Double so that "3.0" still reads as 3; fractions are
                // cut off, so "3.7" also gives 3.
                Int::class -> v.content.toDouble().toInt()
                Long::class -> v.content.toDouble().toLong()
                Double::class -> v.content.toDouble()
                Float::class -> v.content.toFloat()
                // Accepts true or false, or number text, where anything but "0" reads as true.
                Boolean::class -> v.booleanOrNull ?: (v.content != "0")
                else -> v.content
            }
        }
        return ctor.callBy(args)
    }

}

/** A row of sync_sent: the hash of a row as last sent or received. */
internal data class SentRow(val k: String, val h: String)
