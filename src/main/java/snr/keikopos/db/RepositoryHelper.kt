/*
 * Gives code outside Compose one shared set of repositories. The barang, lokasi and jual
 * repositories are read through a lazily built RepositorySwitcher on every access, so callers get
 * whichever one the switcher holds at that moment. The others are built once, together with the
 * object. Uploading goes through the uploader hook that the sync service installs.
 */
package snr.keikopos.db

import snr.keikopos.shared.repository.*

/** The repositories for code outside Compose (services, start-up checks). */
object RepositoryHelper {
    val switcher: RepositorySwitcher by lazy { RepositorySwitcher() }

    val barangRepository: BarangRepository get() = switcher.barangRepository
    val lokasiRepository: LokasiRepository get() = switcher.lokasiRepository
    val jualRepository: JualRepository get() = switcher.jualRepository
    val masukRepository = MasukRepository()
    val moveRepository = MoveRepository()
    val operRepository = OperRepository()
    val multiTabelRepository = MultiTabelRepository()

    // Renames the property getter on the JVM so that it does not clash with the explicit
    // getBoundedDeviceRepository() below, which has the same JVM name.
    @get:JvmName("boundedDeviceRepositoryValue")
    val boundedDeviceRepository = BoundedDeviceRepository()
    fun getBoundedDeviceRepository(): BoundedDeviceRepository = boundedDeviceRepository

    /** Set by the sync service: uploads the rows waiting for the server. */
    var uploader: (suspend () -> Unit)? = null

    // Does nothing until the sync service has set uploader.
    suspend fun uploadUnsynced() {
        uploader?.invoke()
    }

    /** Exchange with the sync server (CLOUD_VPS mode). */
    val syncRepository: SyncRepository by lazy { SyncRepository() }
}
