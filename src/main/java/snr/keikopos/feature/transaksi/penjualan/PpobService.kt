/*
 * Calls the PPOB provider over HTTP with JSON bodies and maps the replies into the Mopul/MoPul
 * models. Every public call goes through call, which picks GET or POST and throws
 * IllegalStateException on any non-200 status. Payment of a postpaid bill runs in three steps:
 * postpaidProducts, then inquiry, then pay.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel

/**
 * Client of the prepaid / bill-payment (PPOB) provider. Its address is the setting "ppob_url"
 * (default http://127.0.0.1:8767, where stubs/PpobServer.kt answers); the session's provider key
 * goes in the X-Api-Key header.
 */
class PpobService(private val apiKey: String? = SessionManager.getInstance().iakApiKey) {
    private val baseUrl get() = (AppSettingService().getItem("ppob_url")?.takeIf { it.isNotBlank() } ?: "http://127.0.0.1:8767").trimEnd('/')
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    private fun call(path: String, body: JsonObject? = null): JsonElement {
        // A null key is sent as an empty header value. The connect timeout is 5 s and the whole
        // request may take 15 s.
        val req = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json").header("X-Api-Key", apiKey.orEmpty())
            .let { if (body == null) it.GET() else it.POST(HttpRequest.BodyPublishers.ofString(body.toString())) }.build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        // A blank body is parsed as {}, so an empty 503 reply yields "PPOB error 503".
        val json = Json.parseToJsonElement(res.body().ifBlank { "{}" })
        if (res.statusCode() != 200) throw IllegalStateException((json as? JsonObject)?.str("message") ?: "PPOB error ${res.statusCode()}")
        return json
    }

    /**
     * A missing key gives null, and so does a non-numeric number for num. A nested object or array
     * value makes jsonPrimitive throw.
     */
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content
    private fun JsonObject.num(k: String) = this[k]?.jsonPrimitive?.doubleOrNull

    private fun JsonElement.prepaid() = jsonObject.run {
        MopulPrepaidModel(str("code"), str("tujuan"), str("sn"), num("price"), str("refId"), str("status"), str("tglBayar"))
    }

    private fun JsonElement.postpaid() = jsonObject.run {
        MopulPostpaidModel(str("code"), str("hp"), str("trName"), str("period"), num("nominal"), num("denda"), num("admin"),
            num("price"), str("noref"), str("tglBayar"))
    }

    fun priceList(): List<MoPulPricelistModel> = call("/pricelist").jsonArray.map { e ->
        e.jsonObject.run { MoPulPricelistModel(str("code").orEmpty(), str("description"), str("operator"), str("type"), num("nominal"), num("price"), str("status")) }
    }

    fun buyPrepaid(code: String, tujuan: String): MopulPrepaidModel =
        call("/prepaid", buildJsonObject { put("code", code); put("tujuan", tujuan) }).prepaid()

    fun prepaidHistory(): List<MopulPrepaidModel> = call("/prepaid").jsonArray.map { it.prepaid() }

    /**
     * The reply is an array of plain code strings. Each one becomes a model with only code and the
     * given hp set.
     */
    fun postpaidProducts(hp: String): List<MopulPostpaidModel> =
        call("/postpaid/products").jsonArray.map { MopulPostpaidModel(code = it.jsonPrimitive.content, hp = hp) }

    fun inquiry(p: MopulPostpaidModel): MopulPostpaidModel =
        call("/postpaid/inquiry", buildJsonObject { put("code", p.code); put("hp", p.hp) }).postpaid()

    /**
     * pay sends the model's noref, so it expects the model returned by inquiry.
     */
    fun pay(p: MopulPostpaidModel): MopulPostpaidModel =
        call("/postpaid/pay", buildJsonObject { put("code", p.code); put("hp", p.hp); put("noref", p.noref) }).postpaid()
}
