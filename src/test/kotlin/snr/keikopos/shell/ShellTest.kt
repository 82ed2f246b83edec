/*
 * Exercises the start of the app: account sign-in, licence-day counting, and the main screen's
 * tabs, licence warnings and plan-limit notice. The account test runs an AuthServer on a free
 * local port and reads the one-time code from the server's log output. The screen tests set fields
 * on the shared SessionManager, compose MainScreen inside a Navigator and wait for the expected
 * texts. Because the session is a singleton, each screen test resets the licence or plan field it
 * changed, so later tests start clean.
 */
package snr.keikopos.shell

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.navigator.Navigator
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.BuildKonfig
import snr.keikopos.data.DataTestBase
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.LoginMasterScreen
import snr.keikopos.feature.MainScreen
import snr.keikopos.feature.licenseDaysRemaining
import snr.keikopos.global.runScreenTest
import snr.keikopos.global.setTestContent
import snr.keikopos.global.waitForText
import snr.keikopos.models.toEntity
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.RegisterRequest
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.AuthServer

/** The start, the account and local logins, the main screen's tabs and logout. */
@OptIn(ExperimentalTestApi::class)
class ShellTest : DataTestBase() {

    @Test
    fun `account sign-in keeps the refused licence and creates the first local user`() = runBlocking {
        val log = ByteArrayOutputStream()
        // Port 0 lets the server choose a free port, which is read back through server.port. The
        // auto-flushing PrintStream makes sure the code is already in the buffer when the regex
        // reads it.
        val server = AuthServer(0, null, PrintStream(log, true)).also { it.start() }
        try {
            val auth = AuthRepository("http://127.0.0.1:${server.port}")
            auth.sendRegisterOtp("rina@toko.id", "0812")
            // The six-digit code is taken from the server's log line for this email, not from any
            // response.
            val otp = Regex("OTP for rina@toko.id .*: (\\d{6})").find(log.toString())!!.groupValues[1]
            auth.register(RegisterRequest("rina@toko.id", "kunci9", "Rina", otp, "Toko Rina"))
            val user = auth.login("rina@toko.id", "kunci9").user!!
            val session = SessionManager.getInstance()
            // storeMasterUser copies the account user into the session. ensureFirstLocalUser then
            // creates a local admin that shares the account password, and its level grants
            // Penjualan.
            LoginMasterScreen.storeMasterUser(session, user)
            LoginMasterScreen.ensureFirstLocalUser("kunci9")

            assertEquals("rina@toko.id", session.masterUserEmail)
            // The newly registered account's expiry already lies in the past, yet the sign-in is
            // kept and only the remaining days turn negative.
            assertTrue(licenseDaysRemaining(session.muExpired)!! < 0)
            val admin = RepositorySwitcher().localUserRepository.validateUser("admin", "kunci9")
            assertNotNull(admin)
            assertTrue(RepositorySwitcher().localHakAksesRepository.getHakAksesByLevel(admin!!.level!!)!!.toEntity().hasPermission("Penjualan"))
            // A second sign-in leaves the existing users alone.
            LoginMasterScreen.ensureFirstLocalUser("lain")
            // A different password fails to validate, which shows the first admin was not created
            // again.
            assertNull(RepositorySwitcher().localUserRepository.validateUser("admin", "lain"))
            // Versions older than the server's minimum are refused.
            assertTrue(auth.checkVersion(BuildKonfig.APP_VERSION)!!.success)
            assertFalse(auth.checkVersion("0.9.0")!!.success)
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server holding its
            // port for later tests.
            server.stop()
        }
    }

    @Test
    fun `licence days count from the ISO instant or a plain date`() {
        // A blank value gives null, and yesterday's plain date counts as -1. An instant three days
        // ahead gives 2 or 3, because part of a day may pass between making the instant and
        // counting it.
        assertNull(licenseDaysRemaining(" "))
        assertEquals(-1, licenseDaysRemaining(java.time.LocalDate.now().minusDays(1).toString()))
        assertTrue(licenseDaysRemaining(java.time.Instant.now().plusSeconds(3 * 86_400).toString()) in 2..3)
    }

    @Test
    fun `tabs and tiles follow the access level and logout returns to the login`() = runScreenTest {
        val session = SessionManager.getInstance()
        session.userId = "kasir"
        session.userName = "kasir"
        session.muExpired = null
        // The permission list holds only Pembelian and Barang, so the Transaksi tab shows
        // Pembelian but neither Penjualan nor Laporan.
        session.currentHakAkses = HakAksesEntity("GUDANG", "GUDANG", "Pembelian,Barang")
        setTestContent { Navigator(MainScreen()) }

        onNodeWithText("Transaksi").performClick()
        waitForIdle()
        assertTrue(onAllNodesWithText("Pembelian").fetchSemanticsNodes().isNotEmpty())
        assertTrue(onAllNodesWithText("Penjualan").fetchSemanticsNodes().isEmpty())
        assertTrue(onAllNodesWithText("Laporan").fetchSemanticsNodes().isEmpty())

        onNodeWithContentDescription("Logout").performClick()
        waitForIdle()
        onNodeWithText("User Login").assertExists()
        // Logout clears userId in the shared session and brings back the login screen.
        assertNull(session.userId)
    }

    @Test
    fun `an ended licence blocks on the activation screen`() = runScreenTest {
        val session = SessionManager.getInstance()
        session.userId = "admin"
        session.currentHakAkses = HakAksesEntity("ADMIN", "ADMIN", "Penjualan")
        // An expiry one day in the past blocks MainScreen behind the activation screen. It is
        // reset afterwards because the session is shared.
        session.muExpired = java.time.Instant.now().minusSeconds(86_400).toString()
        setTestContent { Navigator(MainScreen()) }
        waitForText("Aktivasi Lisensi")
        session.muExpired = null
    }

    @Test
    fun `a licence ending within two weeks warns with the renewal details`() = runScreenTest {
        val session = SessionManager.getInstance()
        session.userId = "admin"
        session.currentHakAkses = HakAksesEntity("ADMIN", "ADMIN", "Penjualan")
        // Five days left falls inside the two-week window, so the warning shows, together with
        // renewal details such as the owner-name field.
        session.muExpired = java.time.Instant.now().plusSeconds(5 * 86_400).toString()
        setTestContent { Navigator(MainScreen()) }
        waitForText("Masa Aktif Akan Segera Berakhir", substring = true)
        onNodeWithText("NAMA PEMILIK").assertExists()
        session.muExpired = null
    }

    @Test
    fun `plan 4 over its location limit shows the plan warning`() = runScreenTest {
        val session = SessionManager.getInstance()
        session.userId = "admin"
        session.currentHakAkses = HakAksesEntity("ADMIN", "ADMIN", "Penjualan")
        session.muExpired = null
        // With muType 4, the single stored location is reported as one over the limit.
        session.muType = "4"
        runBlocking { DatabaseHelper.database.lokasiDao().upsert(LokasiEntity("TK", "TK", "Toko")) }
        setTestContent { Navigator(MainScreen()) }
        waitForText("Batas Paket Tercapai")
        onNodeWithText("Lokasi (1 melebihi batas)", substring = true).assertExists()
        session.muType = null
    }
}
