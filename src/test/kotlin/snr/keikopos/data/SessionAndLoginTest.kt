/*
 * Checks login and access rights against the local database, and that the session survives a
 * restart. The fixtures are two users, one of them soft-deleted, and a cashier level with a
 * comma-separated rights list. Each test builds its repositories from a fresh RepositorySwitcher.
 */
package snr.keikopos.data

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.toEntity
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SessionAndLoginTest : DataTestBase() {
    /**
     * Both users share a password and only the second is soft-deleted, so a successful login for
     * it would show that deleted users can still log in.
     */
    private fun users() = runBlocking {
        db.userDao().upsert(UserEntity("1", "U1", "kasir", "rahasia", "KASIR"))
        db.userDao().upsert(UserEntity("2", "U2", "lama", "rahasia", "KASIR", isDeleted = 1))
        db.hakAksesDao().upsert(HakAksesEntity("H1", "KASIR", "Penjualan,Piutang,LPenjualan"))
    }

    @Test
    fun `login checks the password and skips deleted users`() = runBlocking {
        users()
        val repo = RepositorySwitcher(SessionManager()).localUserRepository
        assertEquals("U1", repo.validateUser("kasir", "rahasia")?.userId)
        assertNull(repo.validateUser("kasir", "salah"))
        assertNull(repo.validateUser("lama", "rahasia"))
        assertEquals(listOf("kasir"), repo.getAllUserNames())
        // Passwords are stored hashed, and a file that still holds typed text has it hashed on open.
        assertNotEquals("rahasia", db.userDao().selectByUserName("kasir")?.password)
        // Writes plain text straight into the table, bypassing the repository. After the close,
        // the next access reopens the database, the stored text is found hashed, and the same
        // password still validates.
        db.execute("UPDATE users SET password = 'lama123' WHERE id = '1'")
        DatabaseHelper.close()
        assertNotEquals("lama123", db.userDao().selectByUserName("kasir")?.password)
        assertEquals("U1", repo.validateUser("kasir", "lama123")?.userId)
    }

    @Test
    fun `the level's rights decide the permissions`() = runBlocking {
        users()
        // The level goes back to an entity so that both the extension form and the plain-function
        // form of hasPermission can be checked.
        val hak = RepositorySwitcher(SessionManager()).localHakAksesRepository.getHakAksesByLevel("KASIR")!!.toEntity()
        assertTrue(hak.hasPermission("Penjualan"))
        assertTrue(hasPermission(hak, "LPenjualan"))
        assertFalse(hak.hasPermission("Setting"))
        assertNull(RepositorySwitcher(SessionManager()).localHakAksesRepository.getHakAksesByLevel("GUDANG"))
    }

    @Test
    fun `the session survives a restart and logout keeps the master account`() {
        // Values set on this instance must be read back by a new one, so they have to be persisted
        // rather than only held in memory.
        val before = SessionManager()
        before.userId = "U1"
        before.setUserName("kasir")
        before.currentHakAkses = HakAksesEntity("H1", "KASIR", "Penjualan")
        before.masterUserEmail = "toko@example.com"
        before.operationMode = "CLOUD_VPS"
        before.setTerminalId("02")
        val deviceId = before.getDeviceId()

        val after = SessionManager()
        assertEquals("U1", after.getUserId())
        assertEquals("U1", after.id)
        assertEquals("kasir", after.userName)
        assertTrue(after.getCurrentHakAkses().hasPermission("Penjualan"))
        assertEquals("CLOUD_VPS", after.operationMode)
        assertEquals("02", after.getTerminalId())
        assertEquals(deviceId, after.deviceId)

        // logout reports completion through its callback. The restarted session has no user and no
        // rights but keeps the master account email.
        var done = false
        after.logout { done = true }
        assertTrue(done)
        val restarted = SessionManager()
        assertEquals("", restarted.id)
        assertNull(restarted.currentHakAkses)
        assertEquals("toko@example.com", restarted.muEmail)
    }
}
