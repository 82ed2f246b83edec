/*
 * Saves an edited terminal id for the device in editingDevice, then reloads the list and closes
 * the edit dialog.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel

suspend fun updateBoundedDeviceTerminal(
    editingDevice: MutableState<BoundedDeviceModel?>,
    editTerminalId: MutableState<String>,
    devices: MutableState<List<BoundedDeviceModel>>,
    showEditDialog: MutableState<Boolean>
) {
    try {
        val repo = RepositoryHelper.boundedDeviceRepository
        // If editingDevice is null, the !! throws, the catch prints it, and the dialog stays open.
        val updatedDevice = editingDevice.value!!.copy(
            terminalId = editTerminalId.value,
            updatedAt = System.currentTimeMillis()
        )
        repo.upsert(updatedDevice)
        // Reloads every row and hides soft-deleted ones, unlike deleteBoundedDevice, which filters
        // the local list.
        devices.value = repo.getAll().filter { !it.isDeleted }
        showEditDialog.value = false
    } catch (e: Exception) {
        println("Error updating terminal: ${e.message}")
    }
}
