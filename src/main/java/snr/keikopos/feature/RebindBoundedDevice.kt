/*
 * Records this device as bound to the terminal id held in a Compose text state. It writes the
 * binding through the bounded-device repository, then asks for an immediate background sync.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState

import snr.keikopos.platform
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.services.BackgroundSyncManager

suspend fun registerBoundedDevice(
    sessionManager: SessionManager,
    newTerminalIdInput: MutableState<String>
) {
    val boundedDeviceRepository = RepositoryHelper.getBoundedDeviceRepository()
    val deviceId = sessionManager.deviceId
    // A blank device id skips everything, so nothing is stored or synced.
    if (deviceId.isNotBlank()) {
        // The record id comes from the device id, e.g. device A1 gives BND-A1, so repeated calls
        // for one device build the same id.
        val newBound = BoundedDeviceModel(
            id = "BND-$deviceId",
            deviceId = deviceId,
            terminalId = newTerminalIdInput.value,
            deviceName = platform.name,
            isActive = true,
            createdAtMillis = System.currentTimeMillis()
        )
        boundedDeviceRepository.upsert(newBound)
        // Sync is triggered only after the upsert returns, and only when a record was written.
        BackgroundSyncManager.triggerImmediateSync()
    }
}
