package snr.keikopos.feature.master

// Delete delegation
suspend fun deleteBarang(deleteBarang: suspend () -> Unit) { deleteBarang() }
