/*
 * Stand-in for the prepaid / bill-payment (PPOB) provider the sales till talks to through
 * PpobService (setting "ppob_url", default http://127.0.0.1:8767). It is not part of the program
 * and is built only with the tests. It serves a small fixed price list, records prepaid purchases
 * (with a made-up serial / token) and bill payments in a JSON file, answers bill inquiries with a
 * fixed amount per customer id, and refuses requests without an X-Api-Key header.
 * Start: mvn -B -q test-compile exec:java@ppob-stub   (arguments: [port, default 8767] [records file])
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val server = PpobServer(args.getOrNull(0)?.toInt() ?: 8767, File(args.getOrNull(1) ?: "target/ppob-stub-records.json"))
    server.start()
    println("PPOB stand-in on http://127.0.0.1:${server.port}")
}

class PpobServer(port: Int, private val file: File?) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    private val prices = listOf(
        Triple("PLN20", "PLN Token 20.000", 20000.0), Triple("PLN50", "PLN Token 50.000", 50000.0),
        Triple("TSEL10", "Telkomsel 10.000", 10000.0), Triple("XL25", "XL 25.000", 25000.0),
    )
    private val records: MutableList<JsonObject> =
        file?.takeIf { it.exists() }?.let { Json.parseToJsonElement(it.readText()).jsonArray.map { e -> e.jsonObject } }?.toMutableList() ?: mutableListOf()
    private val now get() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    init {
        route("/pricelist") { _ ->
            buildJsonArray {
                prices.forEach { (code, desc, nominal) ->
                    add(buildJsonObject {
                        put("code", code); put("description", desc); put("operator", code.takeWhile { it.isLetter() })
                        put("type", if (code.startsWith("PLN")) "pln" else "pulsa"); put("nominal", nominal); put("price", nominal + 1500); put("status", "active")
                    })
                }
            }
        }
        route("/prepaid") { body ->
            if (body == null) JsonArray(records.filter { it["kind"]?.jsonPrimitive?.content == "prepaid" })
            else {
                val code = body.str("code")
                val price = prices.firstOrNull { it.first == code } ?: throw IllegalArgumentException("Produk $code tidak ada")
                val sn = if (code.startsWith("PLN")) (1..5).joinToString("-") { "%04d".format((records.size * 7919 + it * 104729) % 10000) } else "SN${System.nanoTime() % 1_000_000_000}"
                record(buildJsonObject {
                    put("kind", "prepaid"); put("code", code); put("tujuan", body.str("tujuan")); put("sn", sn)
                    put("price", price.third + 1500); put("refId", "R${records.size + 1}"); put("status", "SUKSES"); put("tglBayar", now)
                })
            }
        }
        route("/postpaid/products") { _ -> buildJsonArray { listOf("PLNPOSTPAID", "BPJS", "PDAM").forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } } }
        route("/postpaid/inquiry") { body -> bill(body!!, paid = false) }
        route("/postpaid/pay") { body ->
            val ref = body!!.str("noref")
            if (records.any { it["noref"]?.jsonPrimitive?.content == ref }) throw IllegalArgumentException("Tagihan $ref sudah dibayar")
            record(bill(body, paid = true))
        }
    }

    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content ?: throw IllegalArgumentException("$k wajib")

    /** A bill's amount follows from the customer id, so an inquiry and its payment agree. */
    private fun bill(body: JsonObject, paid: Boolean): JsonObject {
        val code = body.str("code"); val hp = body.str("hp")
        val nominal = 50000.0 + (hp.filter { it.isDigit() }.takeLast(4).toIntOrNull() ?: 0) * 10
        return buildJsonObject {
            if (paid) put("kind", "postpaid")
            put("code", code); put("hp", hp); put("trName", "PELANGGAN $hp"); put("period", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMM")))
            put("nominal", nominal); put("denda", 0.0); put("admin", 2500.0); put("price", nominal + 2500.0)
            put("noref", "$code-$hp-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMM"))}")
            if (paid) put("tglBayar", now)
        }
    }

    private fun record(o: JsonObject): JsonObject {
        records += o
        file?.writeText(JsonArray(records).toString())
        return o
    }

    private fun route(path: String, handler: (JsonObject?) -> JsonElement) = server.createContext(path) { ex: HttpExchange ->
        val (status, out) = try {
            if (ex.requestHeaders.getFirst("X-Api-Key").isNullOrBlank()) 401 to buildJsonObject { put("message", "API key kosong") }
            else {
                val text = ex.requestBody.readBytes().decodeToString()
                200 to handler(if (ex.requestMethod == "POST") Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject else null)
            }
        } catch (e: Exception) {
            400 to buildJsonObject { put("message", e.message ?: "error") }
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)
}
