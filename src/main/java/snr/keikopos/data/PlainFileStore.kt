/*
 * Gives the settings and session classes a shared data folder and a small Properties-backed store.
 * A store loads its file once when made, serves reads from memory and rewrites the whole file on
 * every set. All three operations lock on the store.
 */
package snr.keikopos.data

import java.io.File
import java.util.Properties
import snr.keikopos.db.DatabaseHelper

/** The program's data folder (the one the database file lives in). */
internal fun dataFolder(): File = DatabaseHelper.dataDir.apply { mkdirs() }

/** Key/value text file in the data folder; every change is written at once. */
internal class PlainFileStore(private val fileName: String) {
    private val props = Properties()
    private val file get() = File(dataFolder(), fileName)

    init {
        reload()
    }

    @Synchronized
    fun reload() {
        props.clear()
        // A missing file leaves the store empty.
        if (file.exists()) file.inputStream().use { props.load(it) }
    }

    @Synchronized
    operator fun get(key: String): String? = props.getProperty(key)

    @Synchronized
    operator fun set(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.outputStream().use { props.store(it, null) }
    }
}
