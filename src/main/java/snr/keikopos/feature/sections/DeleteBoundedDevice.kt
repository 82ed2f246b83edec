/*
 * Soft-deletes a bounded device by upserting a copy flagged deleted with a fresh timestamp, then
 * drops it from the shown list; any exception is printed and swallowed.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel

suspend fun deleteBoundedDevice(
    device: BoundedDeviceModel,
    devices: MutableState<List<BoundedDeviceModel>>
) {
    try {
        val repo = RepositoryHelper.boundedDeviceRepository
        val updatedDevice = device.copy(
            updatedAt = System.currentTimeMillis(),
            isDeleted = true
        )
        repo.upsert(updatedDevice)
        // Filters the in-memory list by id instead of reloading, so it is skipped if the upsert
        // throws.
        devices.value = devices.value.filter { it.id != device.id }
    } catch (e: Exception) {
        println("Error deleting device: ${e.message}")
    }
}
