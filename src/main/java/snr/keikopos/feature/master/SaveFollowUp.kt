package snr.keikopos.feature.master

import snr.keikopos.services.BackgroundSyncManager

/** After a master save: hand the new row to the master sync. */
internal suspend fun runSaveFollowUp() = BackgroundSyncManager.triggerMasterSync()

internal suspend fun resetSaveFocus() = runSaveFollowUp()
