/*
 * Uploads unsynced rows only in cloud mode; resetSaveFocus just calls runSaveFollowUp.
 */
package snr.keikopos.feature.master

import snr.keikopos.db.RepositoryHelper

/** After a master save: in CLOUD_VPS mode the new row is handed on for upload. */
internal suspend fun runSaveFollowUp() {
    if (RepositoryHelper.switcher.isCloud) RepositoryHelper.uploadUnsynced()
}

internal suspend fun resetSaveFocus() = runSaveFollowUp()
