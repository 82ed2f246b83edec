/*
 * Stand-in for the invoice OCR service (an OpenAI-compatible chat-completions vision API) that the
 * purchase screen's OcrClient posts invoice images to. It is not part of the program and is built
 * only with the tests. It reads the image it is sent with Debian's tesseract-ocr and answers in the
 * shape OcrClient parses: choices[0].message.content = {"noNota", "supplier", "items": [{barcode,
 * nama, qty, hargaSatuan}]}. An invoice line is "[code] name qty price"; an unreadable image gives
 * no items.
 * Start: mvn -B -q test-compile exec:java@ocr-stub   (argument: [port, default 8768]); the program
 * reaches it through the setting ocr_url (default http://127.0.0.1:8768/v1/chat/completions).
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val server = OcrServer(args.getOrNull(0)?.toInt() ?: 8768)
    server.start()
    println("Invoice OCR stand-in on http://127.0.0.1:${server.port}/v1/chat/completions")
}

class OcrServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val body = try {
                val request = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val image = request["messages"]!!.jsonArray.flatMap { it.jsonObject["content"]!!.jsonArray }
                    .map { it.jsonObject }.first { it["type"]?.jsonPrimitive?.content == "image_url" }
                    .let { it["image_url"]!!.jsonObject["url"]!!.jsonPrimitive.content.substringAfter("base64,") }
                val content = buildJsonObject {
                    put("noNota", null as String?)
                    put("supplier", null as String?)
                    put("items", JsonArray(parseLines(readText(Base64.getDecoder().decode(image)))))
                }
                buildJsonObject {
                    put("choices", buildJsonArray { add(buildJsonObject { put("message", buildJsonObject { put("content", content.toString()) }) }) })
                }.toString()
            } catch (e: Exception) {
                null
            }
            val bytes = (body ?: """{"error":"bad request"}""").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body != null) 200 else 400, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    /** The text tesseract reads from the image ("" when it cannot read it). */
    private fun readText(image: ByteArray): String {
        val file = File.createTempFile("faktur", ".img").apply { writeBytes(image) }
        return try {
            val p = ProcessBuilder("tesseract", file.path, "stdout", "--psm", "6").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = p.inputStream.readBytes().decodeToString()
            if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) text else ""
        } finally {
            file.delete()
        }
    }

    private val line = Regex("""^(?:([A-Z0-9][A-Z0-9-]*\d[A-Z0-9-]*)\s+)?(.+?)\s+(\d+(?:[.,]\d+)?)\s+(?:Rp\.?\s*)?([\d.,]+)$""")

    private fun parseLines(text: String) = text.lines().map { it.trim() }.mapNotNull { line.find(it) }.map { m ->
        val (code, nama, qty, harga) = m.destructured
        buildJsonObject {
            put("barcode", code.ifBlank { null })
            put("nama", nama)
            put("qty", JsonPrimitive(qty.replace(',', '.').toDouble()))
            put("hargaSatuan", JsonPrimitive(harga.replace(".", "").replace(",", "").toDouble()))
        }
    }
}
