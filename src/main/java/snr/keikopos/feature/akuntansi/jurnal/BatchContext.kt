/*
 * Builds double-entry journals for sales and purchases that have none yet. runJurnalBatch loads
 * the live connected accounts and the references of existing journals into one BatchContext. It
 * then turns each sale or purchase into debit and credit Lines, with stock lines grouped by the
 * account resolved from the product type. BatchContext.post writes one journal per transaction, or
 * returns the reason it was skipped. The posted count and the skip reasons are collected into a
 * BatchResult.
 */
package snr.keikopos.feature.akuntansi.jurnal

import java.time.LocalDate
import kotlinx.coroutines.flow.first
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.shared.repository.RepositorySwitcher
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
     * Returns an empty string when no connected account has this function code, and post later
     * treats that as a missing default account.
     */
    fun findKode(functionCode: String): String =
        connectedAccounts.firstOrNull { it.functionCode == functionCode }?.kodeAkun ?: ""

    /**
     * Falls back to the code itself when the account is not found or the lookup throws.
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
            // A null result is looked up again on the next call, because getOrPut treats a null
            // value as absent.
            try {
                barangRepo.getBarangByKode(kodeBarang)?.tipeProduk
            } catch (_: Exception) {
                null
            }
        }
}

/** Journals written by a batch run, and the transactions left out (with why). */
data class BatchResult(val posted: Int, val skipped: List<String>)

/**
 * A debit or credit amount on an account code; an amount left at zero means that side is unused.
 */
private class Line(val kode: String, val debet: Double = 0.0, val kredit: Double = 0.0)

/** Writes one transaction's journal; null when written, else why it was left out. */
private suspend fun BatchContext.post(noTrx: String, tanggal: String, ket: String, sumber: String, userId: String?, lines: List<Line>): String? {
    /**
     * Lines with no amount are dropped first, so an unset account only blocks the journal when
     * money would go to it.
     */
    val used = lines.filter { it.debet > 0.0 || it.kredit > 0.0 }
    if (used.any { it.kode.isBlank() }) return "$noTrx (akun default belum diatur)"
    val noJurnal = createId()
    val head = JurnalHeadEntity(noJurnal, noJurnal, tanggal, ket, sumber, noTrx, userId, System.currentTimeMillis())
    val details = used.map { JurnalDetailEntity("", noJurnal, it.kode, getNama(it.kode), it.debet, it.kredit, ket) }
    /**
     * A non-null result from saveBalancedJurnal is wrapped with the transaction number and becomes
     * the skip reason.
     */
    return saveBalancedJurnal(head, details)?.let { "$noTrx ($it)" }
}

/**
 * Auto-jurnal: posts every sale and purchase that has no journal yet (journals name their source
 * transaction in referensi, so each is posted once) through the connected accounts.
 */
internal suspend fun runJurnalBatch(switcher: RepositorySwitcher, userId: String?): BatchResult {
    val db = DatabaseHelper.database
    // Only non-deleted connected accounts and journals count, and the set of referenced source
    // transactions is read once, before any posting.
    val ctx = BatchContext(
        db.connectedAccountDao().selectAllList().filter { it.isDeleted == 0 }, JurnalRepository(), switcher.getCoARepository(),
        switcher.getBarangRepository(), switcher.jualRepository, LocalDate.now().toString(),
        db.jurnalHeadDao().selectAllList().filter { it.isDeleted == 0 }.mapNotNull { it.referensi }.toSet()
    )
    var posted = 0
    val skipped = mutableListOf<String>()
    for (h in db.jualDao().selectAllHeads().first().filter { it.noTrx !in ctx.existingSourceIds }) {
        val nonTunai = h.nonTunai ?: 0.0
        // Receivable is the unpaid remainder, taken only while the sale is not marked paid.
        val piutang = if (h.lunas == 0) h.sisa ?: 0.0 else 0.0
        // Cost of goods is grouped by resolved stock account, so items of two product types credit
        // two stock lines.
        val hppLines = db.jualDao().selectDetailsByNoTrx(h.noTrx).groupBy { ctx.persediaanAkunFor(ctx.getTipeProduk(it.kodeBarang ?: "")) }
            .map { (akun, d) -> Line(akun, kredit = d.sumOf { it.subHpp ?: 0.0 }) }
        // Example: total 100, nonTunai 30, unpaid sisa 20 gives KAS debit 50, BANK 30, PIUTANG 20,
        // and PENJUALAN credit 100; the HPP debit equals the summed stock credits.
        val lines = listOf(Line(ctx.findKode("KAS"), debet = h.total - nonTunai - piutang), Line(ctx.findKode("BANK"), debet = nonTunai),
            Line(ctx.findKode("PIUTANG"), debet = piutang), Line(ctx.findKode("PENJUALAN"), kredit = h.total),
            Line(ctx.findKode("HPP"), debet = hppLines.sumOf { it.kredit })) + hppLines
        // post returns null on success, so the elvis counts it; on a skip, += yields Unit, which
        // is not null, so posted is not incremented.
        ctx.post(h.noTrx, h.tanggal ?: ctx.currentDayStr, "Penjualan ${h.noTrx}", "PENJUALAN", userId, lines)?.let { skipped += it } ?: posted++
    }
    for (h in db.beliDao().selectAllHeads().first().filter { it.noTrx !in ctx.existingSourceIds }) {
        val total = h.total ?: 0.0
        val nonTunai = h.nonTunai ?: 0.0
        // Unlike sales, the payable is taken from sisa without checking a paid flag.
        val hutang = h.sisa ?: 0.0
        val stock = db.beliDao().selectDetailsByNoTrx(h.noTrx).groupBy { ctx.persediaanAkunFor(ctx.getTipeProduk(it.kodeBarang ?: "")) }
            .map { (akun, d) -> Line(akun, debet = d.sumOf { it.subTotal ?: 0.0 }) }
        // PPN, freight and discounts on the note go to the general stock account.
        val rest = total - stock.sumOf { it.debet }
        // Example: total 110 with item lines summing to 100 puts a debit of 10 on the general
        // stock account, while a total of 95 gives a credit of 5 instead.
        val lines = stock + Line(ctx.persediaanAkunFor(null), debet = maxOf(rest, 0.0), kredit = maxOf(-rest, 0.0)) +
            listOf(Line(ctx.findKode("KAS"), kredit = total - nonTunai - hutang), Line(ctx.findKode("BANK"), kredit = nonTunai),
                Line(ctx.findKode("HUTANG"), kredit = hutang))
        ctx.post(h.noTrx, h.tanggal ?: ctx.currentDayStr, "Pembelian ${h.noTrx}", "PEMBELIAN", userId, lines)?.let { skipped += it } ?: posted++
    }
    return BatchResult(posted, skipped)
}
