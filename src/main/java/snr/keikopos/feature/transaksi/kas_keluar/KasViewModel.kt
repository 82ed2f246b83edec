/*
 * Holds the state and does the database work for a cash movement of one JenisKas. On creation it
 * starts three independent coroutines: one loads the selectable accounts minus the cash account,
 * one takes a transaction number, and one loads today's history. save checks the input, then
 * writes a journal head and two balancing detail rows before renewing the number and the history.
 * Every change replaces the KasState copy held in Compose state, which makes the screen recompose.
 * clear cancels the scope, after which no launch does anything.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Kas Keluar, Kas Masuk and Biaya Operasional: one cash movement against one account, kept as a
 * journal whose `sumber` names the job, so the cashier recap can sum them per day.
 */
enum class JenisKas(val title: String, val sumber: String) {
    /**
     * sumber is written onto every journal head and is the only filter loadHistory uses, so
     * changing a value hides the records already saved under the old one.
     */
    KELUAR("Kas Keluar", "KAS_KELUAR"),
    MASUK("Kas Masuk", "KAS_MASUK"),
    BIAYA("Biaya Operasional", "BIAYA_OPERASIONAL")
}

/** One saved cash movement as the history shows it. */
data class KasItem(val head: JurnalHeadEntity, val akun: String, val nominal: Double)

/**
 * nominal is kept as the typed text, and toastMessage stays non-null until the screen calls
 * consumeToast.
 */
data class KasState(
    val noTrx: String = "",
    val akunOptions: List<AkunEntity> = emptyList(),
    val selectedAkun: AkunEntity? = null,
    val nominal: String = "",
    val keterangan: String = "",
    val history: List<KasItem> = emptyList(),
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info
)

/**
 * This is a plain class, not a lifecycle-aware view model, so its owner must call clear.
 */
class KasViewModel(val jenis: JenisKas, private val sessionManager: SessionManager) {
    /**
     * The SupervisorJob means one failed launch does not cancel the others. Everything resumes on
     * the Main dispatcher, so the state writes happen on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The getter reads DatabaseHelper.database again on every access instead of caching it.
     */
    private val db get() = DatabaseHelper.database

    var state by mutableStateOf(KasState())
        private set

    init {
        scope.launch {
            // Only accounts that are active and not deleted can be chosen.
            val akun = db.akunDao().selectAllList().filter { it.isDeleted == 0 && it.isActive == 1 }
            val kas = kasAkun()
            // For BIAYA, the options are the accounts under a header whose name contains "BIAYA",
            // ignoring case. If there are none, every account whose tipeSaldo is "Debet" is
            // offered instead.
            val options = if (jenis == JenisKas.BIAYA) {
                val biayaHeaders = db.akunHeaderDao().selectAllList().filter { it.nama.contains("BIAYA", true) }.map { it.id }
                akun.filter { it.headerId in biayaHeaders }.ifEmpty { akun.filter { it.tipeSaldo == "Debet" } }
            } else akun
            // The cash account is removed from the options because save always books against it;
            // choosing it would put the debit and the credit on the same account.
            state = state.copy(akunOptions = options.filter { it.kode != kas })
        }
        newTransaction()
        loadHistory()
    }

    /** The cash account: the connected account KAS, else the first account named Kas. */
    private suspend fun kasAkun(): String =
        db.connectedAccountDao().selectAllList().firstOrNull { it.functionCode == "KAS" && it.isDeleted == 0 }?.kodeAkun
            ?: db.akunDao().selectAllList().firstOrNull { it.isDeleted == 0 && it.nama.trim().startsWith("KAS", true) }?.kode
            ?: "KAS"

    /**
     * Besides taking a new number, this clears the form and isSaving. Clearing isSaving is the
     * only way a successful save turns the button back on.
     */
    fun newTransaction() {
        scope.launch {
            state = state.copy(noTrx = IdGenerator.generateTrxNo(TransactionType.JURNAL), selectedAkun = null, nominal = "", keterangan = "", isSaving = false)
        }
    }

    /**
     * An unknown label leaves no account selected.
     */
    fun onAkunSelected(label: String) { state = state.copy(selectedAkun = state.akunOptions.firstOrNull { akunLabel(it) == label }) }
    /**
     * Only digits and commas survive, so "1.250,5a" is stored as "1250,5".
     */
    fun onNominalChange(value: String) { state = state.copy(nominal = value.filter { it.isDigit() || it == ',' }) }
    fun onKeteranganChange(value: String) { state = state.copy(keterangan = value) }

    fun save() {
        // This guard returns early while a save is in flight, covering both the button and the
        // Done key.
        if (state.isSaving) return
        // run lets the warning and the early return from save share one expression.
        val akun = state.selectedAkun ?: run { notify("Pilih akun terlebih dahulu", ToastLevel.Warning); return }
        val nominal = state.nominal.toDoubleLocale()
        if (nominal <= 0.0) { notify("Nominal harus lebih dari 0", ToastLevel.Warning); return }
        // isSaving is set before the launch, so a second call made straight after is already
        // refused.
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                // The cash account is looked up again on each save, so a change to the connected
                // accounts applies from the next save on.
                val kas = kasAkun()
                val now = DateTimeUtils.getCurrentDateTimeString()
                // If the note is blank, the kind's title is used as the journal description.
                val ket = state.keterangan.ifBlank { jenis.title }
                db.jurnalHeadDao().upsert(JurnalHeadEntity(UUID.randomUUID().toString(), state.noTrx, now, ket, jenis.sumber,
                    akun.kode, sessionManager.getUserId(), System.currentTimeMillis()))
                // Cash in debits the cash account; cash out and costs credit it.
                val (debet, kredit) = if (jenis == JenisKas.MASUK) kas to akun.kode else akun.kode to kas
                // For example, a Kas Keluar of 50000 to account A writes one row debiting A for
                // 50000 and one row crediting cash for 50000, so the journal balances.
                db.jurnalDetailDao().upsert(JurnalDetailEntity(UUID.randomUUID().toString(), state.noTrx, debet, "", nominal, 0.0, ket))
                db.jurnalDetailDao().upsert(JurnalDetailEntity(UUID.randomUUID().toString(), state.noTrx, kredit, "", 0.0, nominal, ket))
                // newTransaction only launches here, so the message still carries the number that
                // was just saved.
                notify("${jenis.title} ${state.noTrx} tersimpan", ToastLevel.Success)
                newTransaction()
                loadHistory()
            } catch (e: Exception) {
                // On failure the form is left as it was, and clearing isSaving lets the user
                // retry.
                state = state.copy(isSaving = false)
                notify("Gagal simpan: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** Today's movements of this kind, newest first. */
    fun loadHistory() {
        scope.launch {
            // The first 10 characters of the current date-time string serve as both the start and
            // the end of the period.
            val today = DateTimeUtils.getCurrentDateTimeString().take(10)
            // The kind is filtered in memory after the period query.
            val heads = db.jurnalHeadDao().selectByPeriod(today, today).filter { it.sumber == jenis.sumber }
            // The order is the reverse of what the DAO returns.
            state = state.copy(history = heads.reversed().map { h ->
                val names = state.akunOptions.associate { it.kode to it.nama }
                // The amount shown is the sum of debits over the journal's details. For the two
                // rows written by save, that is the saved nominal.
                KasItem(h, names[h.referensi] ?: h.referensi ?: "", db.jurnalDetailDao().selectByNoJurnal(h.noJurnal).sumOf { it.debet })
            })
        }
    }

    /**
     * The screen calls this after the snackbar ends, so the next message counts as a new value.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun clear() { scope.cancel() }
    /**
     * This only puts the message in state; KasScreen's effect does the showing.
     */
    private fun notify(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }

    companion object {
        /**
         * Produces "kode - nama". It serves both as the dropdown text and as the key that
         * onAkunSelected matches.
         */
        fun akunLabel(a: AkunEntity) = "${a.kode} - ${a.nama}"
    }
}
