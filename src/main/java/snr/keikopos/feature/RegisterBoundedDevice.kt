/*
 * Ensures the current device has a bounded-device record tied to a terminal id, and reports the
 * outcome through Compose state. A known device overwrites the session and UI terminal id with its
 * stored one. An unknown device is registered under the session's terminal id, unless another
 * device already holds that id, which instead raises a conflict message and a prefilled dialog.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.getPlatform
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.services.BackgroundSyncManager

suspend fun registerBoundedDevice(
    sessionManager: SessionManager,
    terminalIdState: MutableState<String>,
    conflictMessageState: MutableState<String>,
    newTerminalIdInputState: MutableState<String>,
    showTerminalIdDialogState: MutableState<Boolean>
) {
    val deviceId = sessionManager.getDeviceId()
    // Without a device id there is nothing to look up, so no state changes and no sync runs.
    if (deviceId.isBlank()) return
    try {
        val boundedRepo = RepositoryHelper.boundedDeviceRepository
        val existingBoundedDevice = boundedRepo.getByDeviceId(deviceId)
        if (existingBoundedDevice != null) {
            // Already bound: only align the terminal id, no sync is triggered
            if (existingBoundedDevice.terminalId != sessionManager.getTerminalId()) {
                println("[MainScreen] Terminal ID mismatch! Changing from ${sessionManager.getTerminalId()} to ${existingBoundedDevice.terminalId}")
                sessionManager.setTerminalId(existingBoundedDevice.terminalId)
                terminalIdState.value = existingBoundedDevice.terminalId
            }
        } else {
            val deviceWithTerminal = boundedRepo.getByTerminalId(sessionManager.getTerminalId())
            // A terminal record owned by this same device id does not count as a conflict and
            // falls through to registration.
            if (deviceWithTerminal != null && deviceWithTerminal.deviceId != deviceId) {
                println("[MainScreen] Terminal ${sessionManager.getTerminalId()} sudah terdaftar dengan deviceId ${deviceWithTerminal.deviceId}")
                conflictMessageState.value = "Terminal ID '${sessionManager.getTerminalId()}' sudah digunakan oleh device lain. Silakan ganti Terminal ID."
                newTerminalIdInputState.value = sessionManager.getTerminalId()
                showTerminalIdDialogState.value = true
            } else {
                val newBoundedDevice = BoundedDeviceModel("BND-$deviceId", deviceId, sessionManager.getTerminalId(), getPlatform().name, true, System.currentTimeMillis())
                boundedRepo.upsert(newBoundedDevice)
                println("[MainScreen] Registered new device: $deviceId as ${sessionManager.getTerminalId()}")
            }
            // Runs after both the conflict and the registration branch, so a sync fires even when
            // the dialog is shown.
            BackgroundSyncManager.triggerImmediateSync()
        }
    } catch (e: Exception) {
        println("[MainScreen] Error checking/registering BoundedDevice: ${e.message}")
    }
}
