/*
 * Stand-in for the account and licence server ("UserMaster" service) that the program's
 * AuthRepository talks to. It is not part of the program and is built only with the tests.
 * It keeps accounts in a JSON file, "sends" OTP codes by printing them to its own log, registers
 * accounts, signs them in (the password is checked), and resets passwords with an OTP.
 * As licence server it always refuses: every account's licence has already ended, and activation
 * never succeeds.
 * Start: mvn -B -q test-compile exec:java@auth-stub   (arguments: [port, default 8765] [accounts file])
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val server = AuthServer(args.getOrNull(0)?.toInt() ?: 8765, File(args.getOrNull(1) ?: "target/auth-stub-accounts.json"))
    server.start()
    println("Account/licence stand-in on http://127.0.0.1:${server.port}")
}

class AuthServer(port: Int, private val file: File?, private val log: PrintStream = System.out) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val accounts: MutableMap<String, JsonObject> =
        file?.takeIf { it.exists() }?.let { Json.parseToJsonElement(it.readText()).jsonObject.mapValues { e -> e.value.jsonObject } }
            ?.toMutableMap() ?: mutableMapOf()
    private val otps = mutableMapOf<String, String>()
    val port: Int get() = server.address.port

    init {
        handle("/users") { f -> accounts[f["email"]]?.let { 200 to public(it) } ?: (404 to result(false, "Akun tidak ditemukan")) }
        handle("/auth/otp/register") { f ->
            val email = f["email"].orEmpty()
            when {
                email.isBlank() -> 400 to result(false, "Email wajib diisi")
                email in accounts -> 409 to result(false, "Email sudah terdaftar")
                else -> sendOtp("register", email, f["phone"].orEmpty())
            }
        }
        handle("/auth/register") { f ->
            val email = f["email"].orEmpty()
            val missing = listOf("email", "password", "nama", "perusahaanNama", "otp").filter { f[it].isNullOrBlank() }
            when {
                missing.isNotEmpty() -> 400 to result(false, "Wajib diisi: ${missing.joinToString()}")
                email in accounts -> 409 to result(false, "Email sudah terdaftar")
                otps["register:$email"] != f["otp"] -> 401 to result(false, "Kode OTP salah")
                else -> {
                    otps.remove("register:$email")
                    val salt = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                    accounts[email] = buildJsonObject {
                        (f - "password" - "otp").forEach { (k, v) -> put(k, v) }
                        put("salt", salt)
                        put("hash", hash(salt, f["password"]!!))
                        put("type", "small")
                        // No licence is ever granted: the account's licence ended a day before it was made.
                        put("expired", Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())
                    }
                    save()
                    log.println("[auth] registered $email")
                    200 to result(true, "Registrasi berhasil", accounts[email])
                }
            }
        }
        handle("/auth/login") { f ->
            val account = accounts[f["email"]]
            when {
                f["email"].isNullOrBlank() || f["password"].isNullOrBlank() -> 400 to result(false, "Email dan password wajib diisi")
                account == null || account.str("hash") != hash(account.str("salt"), f["password"]!!) -> 401 to result(false, "Email atau password salah")
                else -> 200 to result(true, "Login berhasil", account)
            }
        }
        handle("/auth/otp/reset") { f ->
            val email = f["email"].orEmpty()
            if (email !in accounts) 404 to result(false, "Akun tidak ditemukan") else sendOtp("reset", email, f["phone"].orEmpty())
        }
        handle("/auth/reset") { f ->
            val email = f["email"].orEmpty()
            val account = accounts[email]
            when {
                email.isBlank() || f["otp"].isNullOrBlank() || f["password"].isNullOrBlank() -> 400 to result(false, "Email, OTP dan password baru wajib diisi")
                account == null -> 404 to result(false, "Akun tidak ditemukan")
                otps["reset:$email"] != f["otp"] -> 401 to result(false, "Kode OTP salah")
                else -> {
                    otps.remove("reset:$email")
                    accounts[email] = JsonObject(account + ("hash" to JsonPrimitive(hash(account.str("salt"), f["password"]!!))))
                    save()
                    200 to result(true, "Password berhasil diubah")
                }
            }
        }
        handle("/license/refresh") { f ->
            accounts[f["email"]]?.let { 200 to result(false, "Tidak ada lisensi aktif", it) } ?: (404 to result(false, "Akun tidak ditemukan"))
        }
        handle("/version") { f ->
            // The oldest program version still served; a setting of the stand-in.
            val minimum = System.getProperty("keikopos.stub.minVersion") ?: "1.0.0"
            val version = f["version"].orEmpty()
            if (compareVersions(version, minimum) >= 0) 200 to result(true, "Versi $version didukung")
            else 426 to result(false, "Versi $version tidak didukung lagi, minimal $minimum. Silakan perbarui aplikasi.")
        }
        handle("/license/activate") { f ->
            log.println("[license] activation refused for ${f["email"]}")
            403 to result(false, "Aktivasi lisensi ditolak: kode lisensi tidak berlaku")
        }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    private fun sendOtp(kind: String, email: String, phone: String): Pair<Int, JsonObject> {
        val code = "%06d".format(random.nextInt(1_000_000))
        otps["$kind:$email"] = code
        log.println("[otp] $kind OTP for $email (phone $phone): $code")
        return 200 to result(true, "Kode OTP telah dikirim")
    }

    private fun handle(path: String, action: (Map<String, String>) -> Pair<Int, JsonObject>) = server.createContext(path) { ex ->
        val (status, body) = try {
            val fields = if (ex.requestMethod == "GET") {
                (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            } else {
                Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.mapValues { it.value.jsonPrimitive.content }
            }
            synchronized(this) { action(fields) }
        } catch (e: Exception) {
            400 to result(false, "Permintaan tidak valid: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun public(account: JsonObject) = JsonObject(account.filterKeys { it in setOf("email", "nama", "type", "expired") })

    private fun result(success: Boolean, message: String, account: JsonObject? = null) = buildJsonObject {
        put("success", success)
        put("message", message)
        if (account != null) put("user", public(account))
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun save() {
        file ?: return
        file.absoluteFile.parentFile.mkdirs()
        file.writeText(JsonObject(accounts).toString())
    }
}

/** Compares dotted version numbers part by part ("1.10.0" is newer than "1.9.2"). */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
}
