package snr.keikopos.services

/** Outcome of one sync run, with the message the UI shows; each run's result is a new object, told apart by identity. */
class SyncResult(val success: Boolean, val message: String)
