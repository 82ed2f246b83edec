package snr.keikopos.feature.master

// Thin wrapper to delegate to saveBarang() suspending function
suspend fun saveBarang4(saveBarang: suspend () -> Unit) { saveBarang() }
