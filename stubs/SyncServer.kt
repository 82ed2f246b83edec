/*
 * Stand-in for the sync server the program talks to in CLOUD_VPS mode (SyncRepository). It is not
 * part of the program and is built only with the tests. It stores the rows devices upload, per
 * account and table, each stamped with the time it arrived (kept in a JSON file), and serves them
 * back as deltas: the rows stamped after the time a device asks from.
 *   POST /sync/<table>?account=A  {"key": "<key column>", "rows": [{...}, ...]}
 *   GET  /sync/<table>?account=A&since=T  ->  {"now": <stamp>, "rows": [...]}
 * Start: mvn -B -q test-compile exec:java@sync-stub   (arguments: [port, default 8766] [data file])
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val server = SyncServer(args.getOrNull(0)?.toInt() ?: 8766, File(args.getOrNull(1) ?: "target/sync-stub-data.json"))
    server.start()
    println("Sync server stand-in on http://127.0.0.1:${server.port}")
}

class SyncServer(port: Int, private val file: File?) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    /** "account/table" -> row key -> row with its arrival stamp in "_stamp". */
    private val store: MutableMap<String, MutableMap<String, JsonObject>> =
        file?.takeIf { it.exists() }?.let { f ->
            Json.parseToJsonElement(f.readText()).jsonObject.mapValues { t -> t.value.jsonObject.toMutableMap().mapValues { it.value.jsonObject }.toMutableMap() }
        }?.toMutableMap() ?: mutableMapOf()
    private var clock = store.values.flatMap { it.values }.maxOfOrNull { it.getValue("_stamp").jsonPrimitive.long } ?: 0L

    init {
        server.createContext("/sync/") { ex ->
            val (status, body) = try {
                val table = ex.requestURI.path.removePrefix("/sync/")
                val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                synchronized(this) {
                    val rows = store.getOrPut("${query["account"] ?: "local"}/$table") { mutableMapOf() }
                    if (ex.requestMethod == "POST") {
                        val request = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                        val key = request.getValue("key").jsonPrimitive.content
                        request.getValue("rows").jsonArray.forEach { r ->
                            val row = r.jsonObject
                            clock = maxOf(clock + 1, System.currentTimeMillis())
                            rows[row.getValue(key).jsonPrimitive.content] = JsonObject(row + ("_stamp" to JsonPrimitive(clock)))
                        }
                        file?.writeText(JsonObject(store.mapValues { JsonObject(it.value) }).toString())
                        200 to buildJsonObject { put("stored", request.getValue("rows").jsonArray.size) }
                    } else {
                        val since = query["since"]?.toLong() ?: 0L
                        val delta = rows.values.filter { it.getValue("_stamp").jsonPrimitive.long > since }
                        200 to buildJsonObject {
                            put("now", clock)
                            put("rows", JsonArray(delta.map { JsonObject(it - "_stamp") }))
                        }
                    }
                }
            } catch (e: Exception) {
                400 to buildJsonObject { put("error", "Permintaan tidak valid: ${e.message}") }
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)
}
