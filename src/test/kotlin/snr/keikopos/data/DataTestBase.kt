/*
 * Gives each test its own temporary data folder. The database is closed and keikopos.dataDir is
 * pointed at the folder before each test, and the database is closed again after it.
 */
package snr.keikopos.data

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import java.io.File

/** Each test gets its own data folder (database, session and counter files). */
abstract class DataTestBase {
    @TempDir
    lateinit var dir: File
    /**
     * A getter, not a stored value, so it follows each reopening.
     */
    protected val db get() = DatabaseHelper.database

    @BeforeEach
    fun openDataFolder() {
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
    }

    @AfterEach
    fun closeDataFolder() = DatabaseHelper.close()
}
