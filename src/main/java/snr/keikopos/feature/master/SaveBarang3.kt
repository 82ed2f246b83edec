package snr.keikopos.feature.master

// Thin wrapper to delegate to saveBarang() suspending function
suspend fun saveBarang3(saveBarang: suspend () -> Unit) { saveBarang() }
