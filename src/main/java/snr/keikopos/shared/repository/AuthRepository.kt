/*
 * Talks to the account and licence server over HTTP with JSON bodies. Every action except the
 * email lookup goes through one private helper that POSTs a body and decodes an AuthResult. That
 * helper turns any thrown exception into a failed result whose message starts with a fixed text,
 * and checkVersion uses this prefix to tell an unreachable server from a real answer. The email
 * lookup is a GET and yields null for any status other than 200. Unknown JSON keys are ignored, so
 * fields the server adds do not break decoding.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.models.UsersMasterModel

/** Answer of the account server to every action: whether it worked, a message to show, the account. */
@Serializable
data class AuthResult(
    val success: Boolean,
    val message: String = "",
    val user: UsersMasterModel? = null
)

/** New account with its company, as the registration screen collects it. */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val nama: String,
    val otp: String,
    val perusahaanNama: String,
    val perusahaanSlogan: String = "",
    val perusahaanAlamat: String = "",
    val perusahaanTlp: String = "",
    val isPKP: Boolean = false,
    val tipeUsaha: String = "",
    val promoCode: String = "",
    val promoSoftwareName: String = ""
)

/**
 * Client of the account and licence server. The address is a setting: system property
 * `keikopos.authUrl`, else environment variable `KEIKOPOS_AUTH_URL`, else this machine.
 */
class AuthRepository(
    private val baseUrl: String = System.getProperty("keikopos.authUrl")
        ?: System.getenv("KEIKOPOS_AUTH_URL") ?: "http://127.0.0.1:8765"
) {
    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    /** Null when the server does not know the email. */
    suspend fun getUserByEmail(email: String): UsersMasterModel? {
        // Unlike call, this lookup does not catch network or decoding errors, so they reach the
        // caller.
        val response = httpClient.get("$baseUrl/users") { parameter("email", email) }
        return if (response.status == HttpStatusCode.OK) response.body() else null
    }

    /** Asks the licence server to look the licence up again; the account with its current expiry. */
    suspend fun refreshLicense(email: String): UsersMasterModel? =
        call("/license/refresh", mapOf("email" to email)).user

    suspend fun sendRegisterOtp(email: String, phoneNumber: String): AuthResult =
        call("/auth/otp/register", mapOf("email" to email, "phone" to phoneNumber))

    /**
     * The whole request, password and OTP included, is sent as one JSON object under its
     * serializable field names.
     */
    suspend fun register(request: RegisterRequest): AuthResult = call("/auth/register", request)

    suspend fun sendResetOtp(email: String, phoneNumber: String): AuthResult =
        call("/auth/otp/reset", mapOf("email" to email, "phone" to phoneNumber))

    suspend fun resetPassword(email: String, otp: String, newPassword: String): AuthResult =
        call("/auth/reset", mapOf("email" to email, "otp" to otp, "password" to newPassword))

    /**
     * A refused login and an unreachable server both come back with success false; only the
     * message tells them apart.
     */
    suspend fun login(email: String, password: String): AuthResult =
        call("/auth/login", mapOf("email" to email, "password" to password))

    suspend fun activateLicense(email: String, licenseKey: String): AuthResult =
        call("/license/activate", mapOf("email" to email, "licenseKey" to licenseKey))

    /** Whether the server still serves this program version; null when it cannot be reached. */
    suspend fun checkVersion(appVersion: String): AuthResult? =
        call("/version", mapOf("version" to appVersion)).takeUnless { it.message.startsWith(UNREACHABLE) }

    /** Posts the body as JSON; a server that cannot be reached gives a failed result with the reason. */
    private suspend inline fun <reified T> call(path: String, body: T): AuthResult = try {
        // No status check is made, so replies other than 2xx are still decoded as AuthResult. A
        // reply that is not that JSON throws and becomes the unreachable result below.
        httpClient.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()
    } catch (e: Exception) {
        // When the exception has no message, the text reads "null" after the prefix.
        AuthResult(false, "$UNREACHABLE: ${e.message}")
    }

    private companion object {
        /**
         * checkVersion matches on this prefix, so changing it changes both the shown message and
         * what counts as unreachable. A server message that happens to start with this text would
         * also be read as unreachable.
         */
        const val UNREACHABLE = "Server tidak dapat dihubungi"
    }
}
