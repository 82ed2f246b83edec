package snr.keikopos.services

/** Outcome of one sync run, with the message the UI shows. */
data class SyncResult(val success: Boolean, val message: String)
