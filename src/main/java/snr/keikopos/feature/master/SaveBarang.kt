package snr.keikopos.feature.master

// Thin wrapper to delegate to saveBarang() suspending function
suspend fun saveBarang(saveBarang: suspend () -> Unit) { saveBarang() }
