/*
 * Mirrors giro payments into the giro register, keyed by the payment id, so later delete or
 * restore calls act on the same row.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity

/**
 * A receivable or payable payment made by giro ("bg") enters the giro register under the payment's
 * id, as the returns' giros do; deleting or restoring the payment does the same to its giro.
 */
suspend fun recordPaymentGiro(
    id: String, cara: String?, noBG: String?, tglTerima: String?, jatuhTempo: String?, nominal: Double?, bank: String?,
    jenis: String, modul: String, noTrx: String, userId: String?
) {
    // Other payment methods, or a missing giro number, add nothing. The upsert replaces any row
    // with this id, and a null nominal is stored as 0.0.
    if (cara != "bg" || noBG.isNullOrBlank()) return
    DatabaseHelper.database.bilyetGiroDao().upsert(BilyetGiroEntity(id, noBG, tglTerima, jatuhTempo, nominal ?: 0.0, bank,
        jenis = jenis, referensiModul = modul, referensiId = noTrx, userId = userId, createdAt = System.currentTimeMillis()))
}

suspend fun setPaymentGiroDeleted(id: String, isDeleted: Int) = DatabaseHelper.database.bilyetGiroDao().setDeleted(id, isDeleted)
