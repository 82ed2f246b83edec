/*
 * Runs registration, sign-in, password reset and licence calls through AuthRepository against an
 * AuthServer started for each test. Each one-time code is read from the server's captured output.
 */
package snr.keikopos.auth

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.RegisterRequest
import stubs.AuthServer

/** The account jobs through AuthRepository against the account/licence stand-in on a free port. */
class AuthRepositoryTest {
    private val log = ByteArrayOutputStream()
    /**
     * Port 0 lets the server pick a free port, which is read back through server.port. Output goes
     * to log through an auto-flushing PrintStream, so codes are there as soon as they are printed.
     * By default JUnit makes a new instance per test, so each test has its own server, stopped
     * after it.
     */
    private val server = AuthServer(0, null, PrintStream(log, true)).also { it.start() }
    private val repo = AuthRepository("http://127.0.0.1:${server.port}")

    @AfterEach
    fun stop() = server.stop()

    /** The last OTP the stand-in printed for this email. */
    private fun otpFromLog(email: String) =
        Regex("OTP for ${Regex.escape(email)} .*: (\\d{6})").findAll(log.toString()).last().groupValues[1]

    private suspend fun register(email: String, password: String) {
        assertTrue(repo.sendRegisterOtp(email, "08123456789").success)
        // The result message becomes the failure text if registration is refused.
        val result = repo.register(RegisterRequest(email, password, "Budi", otpFromLog(email), "Toko Budi", tipeUsaha = "RETAIL"))
        assertTrue(result.success, result.message)
    }

    @Test
    fun registerWithOtpFromTheLog() = runBlocking {
        register("budi@example.com", "rahasia1")
        val user = repo.getUserByEmail("budi@example.com")!!
        assertEquals("budi@example.com", user.email)
        // A freshly registered account's expiry already lies in the past.
        assertTrue(Instant.parse(user.expired) < Instant.now())
    }

    @Test
    fun signIn() = runBlocking {
        register("sari@example.com", "rahasia2")
        val result = repo.login("sari@example.com", "rahasia2")
        assertTrue(result.success, result.message)
        assertEquals("sari@example.com", result.user?.email)
    }

    @Test
    fun wrongPasswordAndEmptyFieldRefused() = runBlocking {
        register("andi@example.com", "rahasia3")
        assertFalse(repo.login("andi@example.com", "salah").success)
        assertFalse(repo.login("andi@example.com", "").success)
        assertFalse(repo.login("", "rahasia3").success)
    }

    @Test
    fun resetPasswordWithOtp() = runBlocking {
        register("rina@example.com", "lama")
        assertTrue(repo.sendResetOtp("rina@example.com", "08123456789").success)
        assertTrue(repo.resetPassword("rina@example.com", otpFromLog("rina@example.com"), "baru").success)
        assertFalse(repo.login("rina@example.com", "lama").success)
        assertTrue(repo.login("rina@example.com", "baru").success)
    }

    @Test
    fun licenceActivationRefused() = runBlocking {
        register("dewi@example.com", "rahasia4")
        assertFalse(repo.activateLicense("dewi@example.com", "ABCD-1234").success)
        // After the refused activation, the refreshed licence still shows a past expiry.
        assertTrue(Instant.parse(repo.refreshLicense("dewi@example.com")!!.expired) < Instant.now())
    }
}
