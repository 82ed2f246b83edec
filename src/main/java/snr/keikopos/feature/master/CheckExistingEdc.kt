package snr.keikopos.feature.master

/**
 * Runs the supplied check once. Any exception propagates to the caller.
 */
private suspend fun checkExistingEdc(checkExisting: suspend () -> Unit) {
    checkExisting()
}
