package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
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

/**
 * Posts the sales and purchases dated up to [BatchContext.currentDayStr] from [dari] that have no
 * journal yet; returns how many journals were written. A function whose account is not connected
 * stops the batch with a message naming it.
 */
internal suspend fun runAutoJurnal(
    jurnalRepository: JurnalRepository,
    coARepository: CoARepository,
    barangRepo: BarangRepository,
    jualRepo: JualRepository,
    dari: String,
    sampai: String,
    userId: String?
): Int {
    val ctx = BatchContext(
        jurnalRepository.getConnectedAccounts(), jurnalRepository, coARepository, barangRepo, jualRepo,
        sampai, jurnalRepository.getPostedSourceIds()
    )
    return ctx.postPenjualan(dari, userId) + ctx.postPembelian(dari, userId)
}

/** The connected account of [functionCode] with [amount]; one only needed when the amount is not zero. */
private fun BatchContext.acc(functionCode: String, amount: Double): Pair<String, Double> =
    (if (kotlin.math.abs(amount) < 0.005) "" else findKode(functionCode)
        .ifBlank { error("Akun default transaksi $functionCode belum diatur (Connected Account)") }) to amount

/** Journal lines from (account, amount) pairs: a positive amount is a debit, a negative one a credit; zeros are left out. */
private suspend fun BatchContext.lines(noJurnal: String, ket: String, vararg amounts: Pair<String, Double>) =
    amounts.filter { kotlin.math.abs(it.second) >= 0.005 }.mapIndexed { i, (kode, v) ->
        JurnalDetailEntity("$noJurnal-$i", noJurnal, kode, getNama(kode), maxOf(v, 0.0), maxOf(-v, 0.0), ket)
    }

private suspend fun BatchContext.write(sumber: String, noTrx: String, tanggal: String?, userId: String?, vararg amounts: Pair<String, Double>): Int {
    val no = createId()
    val ket = "${sumber.lowercase().replaceFirstChar { it.uppercase() }} $noTrx"
    val head = JurnalHeadEntity(no, no, tanggal ?: currentDayStr, ket, sumber, noTrx, userId, System.currentTimeMillis())
    return if (jurnalRepository.saveJurnal(head, lines(no, ket, *amounts))) 1 else 0
}

/** Persediaan account per product type of the lines, with their amounts. */
private suspend fun BatchContext.perPersediaan(lines: List<Pair<String?, Double>>): Map<String, Double> =
    lines.groupBy({ persediaanAkunFor(it.first?.let { k -> getTipeProduk(k) }) }, { it.second }).mapValues { it.value.sum() }

/** Sale: cash, card and receivable against sales; cost of goods against the stock accounts. */
private suspend fun BatchContext.postPenjualan(dari: String, userId: String?): Int {
    val db = DatabaseHelper.database
    val details = db.jualDao().selectDetailsByPeriod(dari, currentDayStr).groupBy { it.noTrx }
    return db.jualDao().selectHeadsByPeriod(dari, currentDayStr).filter { it.noTrx !in existingSourceIds }.sumOf { h ->
        val bank = h.nonTunai ?: 0.0
        val piutang = if (h.lunas == 0) h.sisa ?: 0.0 else 0.0
        val stok = perPersediaan(details[h.noTrx].orEmpty().map { it.kodeBarang to (it.subHpp ?: 0.0) })
        write(
            "PENJUALAN", h.noTrx, h.tanggal, userId,
            acc("KAS", h.total - bank - piutang), acc("BANK", bank), acc("PIUTANG", piutang),
            acc("PENJUALAN", -h.total), acc("HPP", stok.values.sum()),
            *stok.map { (kode, v) -> kode to -v }.toTypedArray()
        )
    }
}

/** Purchase: stock (per product type, the rest on Persediaan) against cash, card and payable. */
private suspend fun BatchContext.postPembelian(dari: String, userId: String?): Int {
    val db = DatabaseHelper.database
    val details = db.beliDao().selectDetailsByPeriod(dari, currentDayStr).groupBy { it.noTrx }
    return db.beliDao().selectHeadsByPeriod(dari, currentDayStr).filter { it.noTrx !in existingSourceIds }.sumOf { h ->
        val total = h.total ?: 0.0
        val bank = h.nonTunai ?: 0.0
        val hutang = h.sisa ?: 0.0
        val stok = perPersediaan(details[h.noTrx].orEmpty().map { it.kodeBarang to (it.subTotal ?: 0.0) })
        write(
            "PEMBELIAN", h.noTrx, h.tanggal, userId,
            *stok.map { (kode, v) -> kode to v }.toTypedArray(), persediaanAkunFor(null) to total - stok.values.sum(),
            acc("KAS", -(total - bank - hutang)), acc("BANK", -bank), acc("HUTANG", -hutang)
        )
    }
}
