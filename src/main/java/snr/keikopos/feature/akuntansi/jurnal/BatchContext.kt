package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Kontext bersama selama proses batch jurnal.
 * Menyediakan akses ke connected accounts, repository, dan helper resolver.
 */
private class BatchContext(
    val connectedAccounts: List<ConnectedAccountEntity>,
    val jurnalRepository: JurnalRepository,
    val coARepository: CoARepository,
    val barangRepo: BarangRepository,
    val jualRepo: JualRepository,
    val currentDayStr: String,
    val existingSourceIds: Set<String>
) {
    /**
     * Returns an empty string when no account has this function code, which callers detect with
     * ifBlank. If codes are duplicated, the first match wins.
     */
    fun findKode(functionCode: String): String =
        connectedAccounts.firstOrNull { it.functionCode == functionCode }?.kodeAkun ?: ""

    /**
     * Falls back to the code itself when the account is missing or the lookup throws, so a label
     * is always returned.
     */
    suspend fun getNama(kode: String): String = try {
        coARepository.getAkunById(kode)?.nama ?: kode
    } catch (_: Exception) {
        kode
    }

    suspend fun createId(): String = IdGenerator.generateTrxNo(TransactionType.JURNAL)

    /**
     * Resolve akun persediaan berdasarkan tipe produk.
     * Jika akun khusus tidak terhubung, fallback ke PERSEDIAAN lalu ke kode default.
     */
    fun persediaanAkunFor(tipeProduk: String?): String = when (tipeProduk) {
        "BAHAN_BAKU" -> findKode("STOCK_BAHAN_BAKU").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        "BARANG_SETENGAH_JADI" -> findKode("STOCK_WIP").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        "BARANG_JADI" -> findKode("STOCK_BARANG_JADI").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        else -> findKode("PERSEDIAAN").ifBlank { "1111031001" }
    }

    /** Cache untuk menghindari query repeated akses tabel Barang. */
    private val tipeProdukCache = mutableMapOf<String, String?>()

    /** Lookup tipe_produk barang dengan cache in-memory. */
    suspend fun getTipeProduk(kodeBarang: String): String? =
        tipeProdukCache.getOrPut(kodeBarang) {
            // Failures and missing rows yield null, and getOrPut treats a null value as absent, so
            // those codes are queried again on every call.
            try {
                barangRepo.getBarangByKode(kodeBarang)?.tipeProduk
            } catch (_: Exception) {
                null
            }
        }
}
