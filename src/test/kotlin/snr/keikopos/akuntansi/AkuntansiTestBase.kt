package snr.keikopos.akuntansi

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import java.io.File

/** A fresh data folder per test, with a small chart of accounts: one header per group, one account each. */
abstract class AkuntansiTestBase {
    @TempDir
    lateinit var dir: File
    protected val db get() = DatabaseHelper.database

    @BeforeEach
    fun open() {
        DatabaseHelper.close()
        System.setProperty("keikopos.dataDir", dir.path)
    }

    @AfterEach
    fun close() = DatabaseHelper.close()

    /** Accounts 1-KAS, 1-PERSEDIAAN, 2-HUTANG, 3-LABA, 4-JUAL, 5-HPP, each connected to its function. */
    protected suspend fun chart() {
        (1..5).forEach { db.akunHeaderDao().upsert(AkunHeaderEntity(it, "H$it", "Header $it", groupId = it)) }
        listOf("KAS" to 1, "PERSEDIAAN" to 1, "HUTANG" to 2, "LABA_DITAHAN" to 3, "PENJUALAN" to 4, "HPP" to 5).forEach { (f, g) ->
            db.akunDao().upsert(AkunEntity("A-$f", g, "Akun $f", if (g == 1 || g == 5) "Debet" else "Kredit"))
            db.connectedAccountDao().upsert(ConnectedAccountEntity(f, "A-$f"))
        }
    }

    /** A journal written straight to the tables (no balance check): (account, debit, credit) lines. */
    protected suspend fun jurnal(no: String, tanggal: String, vararg lines: Triple<String, Double, Double>) {
        db.jurnalHeadDao().upsert(JurnalHeadEntity(no, no, tanggal, "test"))
        lines.forEachIndexed { i, (k, d, c) -> db.jurnalDetailDao().upsert(JurnalDetailEntity("$no-$i", no, k, "", d, c)) }
    }
}
