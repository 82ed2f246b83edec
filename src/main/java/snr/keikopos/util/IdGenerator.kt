/*
 * Hands out transaction numbers from a per-type, per-day counter held in a properties file. Each
 * call reads the counter, adds one and writes it back, then builds the number.
 */
package snr.keikopos.util

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Properties
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import snr.keikopos.data.SessionManager
import snr.keikopos.data.dataFolder

/** Kinds of numbered transactions and the prefix of their numbers. */
enum class TransactionType(val prefix: String) {
    HUTANG("BH"),
    PIUTANG("BP"),
    PEMBELIAN("BL"),
    TRANSFER_STOCK("TS"),
    JURNAL("JU"),
    PENJUALAN("PJ"),
    RETUR_JUAL("RJ"),
    STOCK_OPNAME("SO")
}

/**
 * Transaction numbers `<prefix><yyMMdd>-<terminal id>-<nnnn>`, counted per type and day; the last number
 * given out is kept in trx-counter.properties in the data folder, so numbering goes on after a restart.
 * The terminal id keeps the numbers of two tills of one account apart once they sync.
 */
object IdGenerator {
    private val mutex = Mutex()
    private val day = DateTimeFormatter.ofPattern("yyMMdd")

    /**
     * The lock makes the load, increment and store one step for callers in this process, so two
     * calls cannot read the same count. Example: a stored BL240502=2 gives 3, and with terminal 01
     * the number is BL240502-01-0003.
     */
    suspend fun generateTrxNo(type: TransactionType): String = mutex.withLock {
        val file = File(dataFolder(), "trx-counter.properties")
        val counters = Properties()
        if (file.exists()) file.inputStream().use { counters.load(it) }
        val key = type.prefix + LocalDate.now().format(day)
        // A missing or non-numeric count is taken as 0, so each new day starts at 1. The terminal
        // id is not part of the key, so changing it keeps the count going.
        val next = (counters.getProperty(key)?.toIntOrNull() ?: 0) + 1
        counters.setProperty(key, next.toString())
        file.outputStream().use { counters.store(it, null) }
        "$key-${SessionManager.getInstance().getTerminalId()}-" + next.toString().padStart(4, '0')
    }
}
