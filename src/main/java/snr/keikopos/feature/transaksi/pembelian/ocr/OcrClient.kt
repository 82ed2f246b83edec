/*
 * Extracts the invoice number, supplier name and line items from an image of a purchase invoice.
 * It does this either by posting the image straight to a chat-completions endpoint with an
 * instruction prompt, or by handing it to a server proxy that returns a finished result.
 * extractItems picks the route from configuration and retries. On the direct route, extractDirect
 * passes the raw reply through parseJsonResponse and then parseItemsFromContent; extractViaServer
 * decodes the server's reply as it is. One HttpClient, shared by every call including
 * saveConfigToServer, holds the JSON and timeout settings, and close releases it.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import snr.keikopos.data.SessionManager

/**
 * apiKey takes priority over serverBaseUrl when both are non-blank. serverEmail identifies the
 * account both for proxy extraction and for saveConfigToServer.
 */
class OcrClient(
    private val apiKey: String = "",
    private val serverBaseUrl: String = "",
    private val serverEmail: String = "",
    private val baseUrl: String = "https://opencode.ai/zen/go/v1/chat/completions",
    private val model: String = "mimo-v2.5-free",
    private val providers: List<String> = listOf("Opencode ZEN", "Opencode GO")
) {
    /**
     * This lenient Json config only applies to response.body(). The parse helpers below use the
     * default Json instance, which does not ignore unknown keys.
     */
    private val httpClient = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
                isLenient = true
            })
        }
        // Connection setup is capped at 30 seconds, while a whole request or a silent socket may
        // each last up to 120 seconds.
        install(HttpTimeout) {
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 120_000
        }
    }

    /**
     * Reply shape of the proxy route: items defaults to empty, and error is only read when success
     * is false.
     */
    @Serializable
    data class OcrServerResponse(
        val success: Boolean,
        val noNota: String? = null,
        val supplier: String? = null,
        val items: List<OcrRawItem> = emptyList(),
        val error: String? = null
    )

    /**
     * Makes at most two attempts, and the first success returns at once. Every exception from
     * either route is caught, including the missing-configuration one. After a failed first
     * attempt it waits 2000 ms × 1 before trying again, and the second failure is rethrown
     * unchanged.
     */
    suspend fun extractItems(imageBase64: String, mediaType: String = "image/jpeg"): OcrFakturResponse {
        val maxRetries = 2
        var lastException: Exception? = null

        for (attempt in 0 until maxRetries) {
            try {
                return if (apiKey.isNotBlank()) {
                    extractDirect(imageBase64, mediaType)
                } else if (serverBaseUrl.isNotBlank()) {
                    extractViaServer(imageBase64, mediaType)
                } else {
                    throw OcrException("API Key atau Server URL tidak dikonfigurasi")
                }
            } catch (e: Exception) {
                lastException = e
                if (attempt < maxRetries - 1) {
                    println("[OcrClient] Attempt ${attempt + 1} failed: ${e.message}, retrying...")
                    // Backoff grows linearly with the attempt index: 2 s after attempt 0, and 4 s
                    // after attempt 1 if maxRetries were raised.
                    delay(2000L * (attempt + 1))
                    continue
                }
            }
        }
        /**
         * Reached only after every attempt has failed, so lastException is already set and the
         * fallback message only satisfies the null type.
         */
        throw lastException ?: OcrException("OCR gagal setelah $maxRetries percobaan")
    }

    private suspend fun extractDirect(imageBase64: String, mediaType: String): OcrFakturResponse {
        // Sends one user message holding the text prompt plus the image, with temperature 0 and a
        // JSON-object response format capped at 4096 tokens.
        val requestBody = buildJsonObject {
            put("model", JsonPrimitive(model))
            // The provider list from the constructor is sent as a JSON array of strings.
            put("provider", JsonArray(providers.map { JsonPrimitive(it) }))
            putJsonArray("messages") {
                addJsonObject {
                    put("role", JsonPrimitive("user"))
                    put("content", JsonArray(listOf(
                        buildJsonObject {
                            put("type", JsonPrimitive("text"))
                            // The prompt asks for a top-level object with noNota, supplier and
                            // items, each item holding barcode, nama, qty and hargaSatuan. Those
                            // keys must stay in step with the OcrRawItem serializer, because the
                            // strict decoding below throws on extra item fields.
                            put("text", JsonPrimitive("""
Anda adalah OCR data extractor untuk faktur pembelian Indonesia.
TUGAS: Ekstrak nomor nota (invoice), nama supplier, dan SEMUA item barang dari gambar faktur.
Kembalikan JSON object: {"noNota": "...", "supplier": "...", "items": [...]}

FIELD TAMBAHAN (di level atas, bukan per item):
- noNota: string (nomor faktur/invoice supplier — biasanya setelah kata "No", "NO", "INV", "Faktur", "Nota". null jika tidak ada)
- supplier: string (nama perusahaan supplier/penjual — biasanya di header faktur, nama toko atau PT yang menjual. null jika tidak ada)

SETIAP ITEM HARUS BERISI:
- barcode: string (nomor barcode/PLU jika terlihat, null jika tidak ada)
- nama: string (nama barang persis seperti tertulis)
- qty: number (kuantitas, default 1 jika tidak jelas)
- hargaSatuan: number (harga per unit dalam Rupiah)

ATURAN PENTING:
1. BACA SETIAP BARIS — jangan lewatkan item apapun
2. Barcode bisa berupa angka panjang (10-14 digit) di samping nama barang
3. Jika ada tulisan buram/tidak jelas, tetap ekstrak sebisanya
4. Harga dalam Rupiah — JANGAN konversi ke mata uang lain
5. Angka yang menggunakan titik (1.500) adalah ribuan (Rp 1.500)
6. Qty bisa berupa: "2", "2x", "2 pcs", "2 dus" → ambil angkanya saja
7. Jika tidak ada barcode sama sekali di faktur, set barcode = null
8. Abaikan header toko, tanggal, nomor invoice, total, dan informasi non-item
9. Nama supplier biasanya muncul di bagian atas faktur sebagai nama PT/Toko/CV

CONTOH INPUT FAKTUR:
  TOKO MAJU JAYA
  No: INV-2024-001
  ------------------------------
  8991234567890  KOPI ABC 250GR   2 x 15.000   30.000
  8999876543210  GULA PASIR 1KG   5 x 12.000   60.000
                 TEH CELUP SOSRO  1 x 25.000   25.000  ← tidak ada barcode
  ------------------------------
  TOTAL: 115.000

CONTOH OUTPUT (JSON):
{
  "noNota": "INV-2024-001",
  "supplier": "TOKO MAJU JAYA",
  "items": [
    {"barcode": "8991234567890", "nama": "KOPI ABC 250GR", "qty": 2, "hargaSatuan": 15000},
    {"barcode": "8999876543210", "nama": "GULA PASIR 1KG", "qty": 5, "hargaSatuan": 12000},
    {"barcode": null, "nama": "TEH CELUP SOSRO", "qty": 1, "hargaSatuan": 25000}
  ]
}

KELUARKAN HANYA JSON OBJECT. Jangan tambahkan teks lain, markdown, atau komentar.
"""))
                        },
                        buildJsonObject {
                            put("type", JsonPrimitive("image_url"))
                            put("image_url", buildJsonObject {
                                // For example, mediaType image/png gives
                                // data:image/png;base64,<data>. The base64 text is inserted as is,
                                // so it must not already carry a data: prefix.
                                put("url", JsonPrimitive("data:$mediaType;base64,$imageBase64"))
                            })
                        }
                    )))
                }
            }
            put("max_tokens", JsonPrimitive(4096))
            put("temperature", JsonPrimitive(0.0))
            put("response_format", JsonObject(mapOf("type" to JsonPrimitive("json_object"))))
        }

        val response = httpClient.post(baseUrl) {
            contentType(ContentType.Application.Json)
            headers {
                append("Authorization", "Bearer $apiKey")
                append("HTTP-Referer", "https://vendor.example/pos")
                append("X-Title", "KeikoPOS OCR Faktur")
            }
            setBody(requestBody)
        }

        // Any non-2xx status throws. The log keeps 500 characters of the body, the exception
        // message 200.
        if (response.status.value !in 200..299) {
            val errorBody = response.bodyAsText()
            println("[OcrClient] Direct API error ${response.status.value}: ${errorBody.take(500)}")
            throw OcrException("API error ${response.status.value}: ${errorBody.take(200)}")
        }

        val responseBody = response.bodyAsText()
        println("[OcrClient] Direct API OK — response ${responseBody.take(100)}...")
        // Parsing failures also throw OcrException, so extractItems retries a malformed reply just
        // like an HTTP error.
        return parseJsonResponse(responseBody)
    }

    private suspend fun extractViaServer(imageBase64: String, mediaType: String): OcrFakturResponse {
        val requestBody = buildJsonObject {
            // The proxy gets raw base64 and the media type as separate fields rather than a data
            // URL, and no Authorization header is sent on this route.
            put("image", JsonPrimitive(imageBase64))
            put("email", JsonPrimitive(serverEmail))
            put("mediaType", JsonPrimitive(mediaType))
        }

        val response = httpClient.post("$serverBaseUrl/api/Ocr/extract") {
            contentType(ContentType.Application.Json)
            setBody(requestBody)
        }

        if (response.status.value !in 200..299) {
            val errBody = response.bodyAsText()
            println("[OcrClient] Server proxy error ${response.status.value}: ${errBody.take(500)}")
            throw OcrException("Server proxy error ${response.status.value}: ${errBody.take(200)}")
        }

        // Decoded with the client's lenient Json config. A body that still fails to decode throws
        // from body(), and extractItems retries it.
        val result: OcrServerResponse = response.body()
        // A 2xx reply can still report failure; the server's error text becomes the exception
        // message when present.
        if (!result.success) {
            println("[OcrClient] Server OCR failed: ${result.error}")
            throw OcrException(result.error ?: "Server OCR failed")
        }

        return OcrFakturResponse(
            noNota = result.noNota,
            supplier = result.supplier,
            items = result.items
        )
    }

    private fun parseJsonResponse(responseBody: String): OcrFakturResponse {
        // A missing or empty choices or message throws, which triggers a retry. Failures inside
        // the content itself throw as well.
        val json = Json.parseToJsonElement(responseBody).jsonObject
        val choices = json["choices"]?.jsonArray
            ?: throw OcrException("No choices")
        if (choices.isEmpty()) throw OcrException("Empty choices")
        // Only the first choice is read; any further choices are ignored.
        val message = choices[0].jsonObject["message"]?.jsonObject
            ?: throw OcrException("No message")
        val contentRaw = message["content"]?.jsonPrimitive
            ?: throw OcrException("No content")
        // A JSON null content still passes as a primitive whose content is the text null. That
        // text parses to JsonNull, which falls to the last branch below and yields an empty
        // result.
        return parseItemsFromContent(contentRaw.content)
    }

    private fun parseItemsFromContent(content: String): OcrFakturResponse {
        // Strips a Markdown code fence, so a reply wrapped in a json-tagged fence becomes the bare
        // object. The second removePrefix handles an untagged fence. A fence with any other
        // language tag leaves that tag in front of the JSON, which then fails to parse.
        val cleaned = content
            .trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        // Any decode error here, such as a wrong type in one item, fails the whole list. It
        // throws an OcrException instead of returning an empty response, so a retry happens.
        return try {
            // Coba parse sebagai object: {"noNota": "...", "supplier": "...", "items": [...]}
            val topLevel = Json.parseToJsonElement(cleaned)
            if (topLevel is JsonObject) {
                // contentOrNull turns a JSON null into a Kotlin null. A non-primitive value such
                // as an object makes jsonPrimitive throw, which ends in the parse error below.
                val noNota = topLevel["noNota"]?.jsonPrimitive?.contentOrNull
                val supplier = topLevel["supplier"]?.jsonPrimitive?.contentOrNull
                // A missing items key gives an empty list. An items value that is not an array
                // throws and is reported as a parse error.
                val itemsArray = topLevel["items"]?.jsonArray
                val items = itemsArray?.let {
                    // The default Json used here rejects unknown keys, so an item carrying a field
                    // the serializer lacks also fails the list.
                    Json.decodeFromJsonElement(ListSerializer(OcrRawItem.serializer()), it)
                } ?: emptyList()
                OcrFakturResponse(noNota = noNota, supplier = supplier, items = items)
            } else if (topLevel is JsonArray) {
                // Fallback: langsung array [...]
                val items = Json.decodeFromJsonElement(ListSerializer(OcrRawItem.serializer()), topLevel)
                // A bare array carries no header fields, so noNota is null and supplier is not
                // passed.
                OcrFakturResponse(noNota = null, items = items)
            } else {
                // Any other JSON value, such as a number or null, yields an empty result rather
                // than an error, so no retry happens.
                OcrFakturResponse(noNota = null, items = emptyList())
            }
        } catch (e: Exception) {
            println("[OcrClient] Parse error: ${e.message}")
            println("[OcrClient] Content mentah (500 char pertama): ${cleaned.take(500)}")
            // The raw content goes only to the log, cut to 500 characters; the exception keeps
            // just the original message.
            throw OcrException("Parse error: ${e.message}")
        }
    }

    /**
     * Posts a single active config row to the proxy and reports the outcome as a boolean instead
     * of throwing on a non-2xx status. Network errors still propagate, since nothing here catches
     * them. A blank serverEmail returns false before any request is made, and a null apiKey is
     * sent as an empty string.
     */
    suspend fun saveConfigToServer(
        apiKey: String?,
        model: String,
        providers: String,
        baseUrl: String = "https://opencode.ai/zen/v1/chat/completions"
    ): Boolean {
        if (serverEmail.isBlank()) return false
        val requestBody = buildJsonObject {
            putJsonArray("rows") {
                addJsonObject {
                    put("id", JsonPrimitive(""))
                    put("apiKey", JsonPrimitive(apiKey ?: ""))
                    put("model", JsonPrimitive(model))
                    put("providers", JsonPrimitive(providers))
                    put("baseUrl", JsonPrimitive(baseUrl))
                    put("isActive", JsonPrimitive(true))
                }
            }
        }
        // The session token is optional: without one the request goes out with no Authorization
        // header.
        val token = SessionManager.getInstance().jwtToken ?: ""
        // The email is URL-encoded into the query string, so for instance an @ becomes %40.
        val response = httpClient.post("$serverBaseUrl/api/Ocr/config?email=${serverEmail.encodeURLParameter()}") {
            contentType(ContentType.Application.Json)
            if (token.isNotBlank()) {
                headers {
                    append("Authorization", "Bearer $token")
                }
            }
            setBody(requestBody)
        }
        return response.status.value in 200..299
    }

    /**
     * Releases the shared client, which every request method here depends on, so none of them
     * should be called afterwards.
     */
    fun close() = httpClient.close()
}
