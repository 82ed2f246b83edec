/*
 * Finds the data folder and holds the one open KeikoDatabase, opening it on first use under the
 * object's lock.
 */
package snr.keikopos.db

import java.io.File

/** Opens the program's one SQLite file (`keikopos.db` in the data folder) once, on first use. */
object DatabaseHelper {
    /**
     * Worked out on every read: the keikopos.dataDir system property first, then
     * KEIKOPOS_DATA_DIR, then .keikopos under the user's home.
     */
    val dataDir: File
        get() = File(
            System.getProperty("keikopos.dataDir") ?: System.getenv("KEIKOPOS_DATA_DIR")
            ?: (System.getProperty("user.home") + "/.keikopos")
        )

    private var opened: KeikoDatabase? = null

    @get:JvmName("database")
    val database: KeikoDatabase
        get() = getDatabase()

    /**
     * Synchronized so that two first callers cannot each open a connection.
     */
    @Synchronized
    fun getDatabase(): KeikoDatabase =
        opened ?: KeikoDatabase(File(dataDir.apply { mkdirs() }, "keikopos.db")).also { opened = it }

    /** Closes the file; the next use opens it again (tests point keikopos.dataDir elsewhere first). */
    @Synchronized
    fun close() {
        opened?.close()
        opened = null
    }
}
