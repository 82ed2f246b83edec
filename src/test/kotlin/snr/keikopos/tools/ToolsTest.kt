/*
 * Covers the tools features: settings, backup and restore, and the printer test page, on the
 * database that DataTestBase provides. Settings are written through one SessionManager and read
 * back through new instances, which shows they persist beyond memory.
 */
package snr.keikopos.tools

import snr.keikopos.data.DataTestBase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.feature.tools.SettingValues
import snr.keikopos.feature.tools.backupDatabase
import snr.keikopos.feature.tools.printTestPage
import snr.keikopos.feature.tools.restoreDatabase
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ToolsTest : DataTestBase() {
    @Test
    fun `settings are saved and read back after a restart`() {
        val values = SettingValues(printerName = "struk", printerWidth = 80, autocut = true, printerFormat = "MEDIUM",
            storeName = "Toko Budi", operationMode = "CLOUD_VPS", syncUrl = "http://127.0.0.1:9000", providerKey = "k1",
            layout = mapOf("medium_cpl" to "96"))
        values.save(AppSettingService(), SessionManager())
        val session = SessionManager()
        assertEquals(values, SettingValues.load(AppSettingService(), session))
        assertEquals("Toko Budi", session.getStoreName())
        // The layout entry medium_cpl is also read back as the typed mediumCpl setting.
        assertEquals(96, AppSettingService().mediumCpl)
    }

    @Test
    fun `backup, a change, and a restore bring the backed-up rows back`() = runBlocking {
        db.barangDao().upsert(BarangEntity("A", "A", "Apel"))
        val backup = backupDatabase()
        db.barangDao().upsert(BarangEntity("A", "A", "Anggur"))
        // Restore replaces the later Anggur change with the backed-up Apel.
        restoreDatabase(backup)
        assertEquals("Apel", db.barangDao().selectByKode("A")?.nama)
        // A file that is not a database is refused with IllegalArgumentException, and the current
        // data stays as it was.
        assertFailsWith<IllegalArgumentException> { restoreDatabase(File(dir, "x.db").apply { writeText("no database") }) }
        assertEquals("Apel", db.barangDao().selectByKode("A")?.nama)
    }

    @Test
    fun `the printer test goes to the named printer, and asks for one when none is set`() {
        val settings = AppSettingService()
        // With no printer name set, a prompt is returned instead of a print. A name that matches
        // no printer gives a not-found message.
        assertEquals("Printer belum dipilih di Settings", printTestPage(settings))
        settings.printerName = "tidak-ada-printer"
        assertTrue(printTestPage(settings).contains("'tidak-ada-printer' tidak ditemukan"))
    }
}
