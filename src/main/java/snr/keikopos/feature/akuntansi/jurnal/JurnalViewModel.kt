/*
 * Holds the journal rules shared by the accounting screens and the state of the Proses Jurnal
 * screen. [saveBalancedJurnal] checks accounts and balance, and it checks the period status table
 * through [closedPeriodMessage] and [isPeriodClosed] before it writes anything. [JurnalViewModel]
 * loads heads and lines for display and runs the posting batch. [JurnalHeadClickAction] selects a
 * head first, then loads its lines in the view model's scope before it shows them.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.math.abs

/** Whether the month of [tanggal] (yyyy-MM-dd…) has been closed by Tutup Buku. */
suspend fun isPeriodClosed(tanggal: String): Boolean {
    // The year is the first four characters and the month the two after the separator. A date that
    // does not parse counts as open.
    val tahun = tanggal.take(4).toIntOrNull() ?: return false
    val bulan = tanggal.drop(5).take(2).toIntOrNull() ?: return false
    // A month with no period record, or whose record has statusTerbuka other than 0, counts as
    // open.
    return DatabaseHelper.database.periodStatusDao().selectAll().any { it.tahun == tahun && it.bulan == bulan && it.statusTerbuka == 0 }
}

/** The refusal of a journal (or a step that books one) dated [tanggal] in a closed month, else null. */
suspend fun closedPeriodMessage(tanggal: String) = if (isPeriodClosed(tanggal)) "Periode ${tanggal.take(7)} sudah ditutup" else null

/**
 * Writes a journal when its lines balance (debit total = credit total, above zero, every line on
 * an account) and its month is not closed; returns the reason it was refused, or null when saved.
 */
suspend fun saveBalancedJurnal(head: JurnalHeadEntity, details: List<JurnalDetailEntity>): String? {
    val debet = details.sumOf { it.debet }
    val kredit = details.sumOf { it.kredit }
    if (details.any { it.kodeAkun.isBlank() }) return "Setiap baris harus memiliki akun"
    // Balance allows a difference under 0.01 for rounding: debet 100 against kredit 100.004
    // passes, and 100 against 100.5 is refused. A total debet of 0 or less is always refused.
    if (debet <= 0.0 || abs(debet - kredit) >= 0.01) return "Jurnal tidak balance: debet ${debet} ≠ kredit ${kredit}"
    closedPeriodMessage(head.tanggal)?.let { return it }
    val db = DatabaseHelper.database
    db.jurnalHeadDao().upsert(head)
    // Line ids are rebuilt from the journal number and position, so the second line of J1 becomes
    // "J1-2". Saving again therefore overwrites the same rows by upsert.
    details.forEachIndexed { i, d -> db.jurnalDetailDao().upsert(d.copy(id = "${head.noJurnal}-${i + 1}", noJurnal = head.noJurnal)) }
    return null
}

class JurnalViewModel(private val repositorySwitcher: RepositorySwitcher, private val userId: String?) {
    private val scope = CoroutineScope(Dispatchers.Main)
    var heads by mutableStateOf<List<JurnalHeadEntity>>(emptyList())
        private set
    var message by mutableStateOf<String?>(null)
    var isProcessing by mutableStateOf(false)
        private set

    fun launch(block: suspend () -> Unit) { scope.launch { block() } }

    suspend fun loadHeads(dari: String, sampai: String) {
        // Newest first, by tanggal compared as text.
        heads = DatabaseHelper.database.jurnalHeadDao().selectByPeriod(dari, sampai).sortedByDescending { it.tanggal }
    }

    suspend fun loadDetails(noJurnal: String): List<JurnalDetailEntity> =
        DatabaseHelper.database.jurnalDetailDao().selectByNoJurnal(noJurnal)

    /** Posts the journals of the transactions not posted yet (sales, purchases). */
    suspend fun runBatch(): BatchResult {
        isProcessing = true
        try {
            val r = runJurnalBatch(repositorySwitcher, userId)
            message = "${r.posted} jurnal dibuat" + if (r.skipped.isNotEmpty()) "; dilewati: ${r.skipped.joinToString()}" else ""
            return r
        } finally {
            isProcessing = false
        }
    }
}

/** Click on a journal head: select it, load its lines and show the detail panel. */
class JurnalHeadClickAction(
    private val head: JurnalHeadEntity,
    private val viewModel: JurnalViewModel,
    private val selectedHead: androidx.compose.runtime.MutableState<JurnalHeadEntity?>,
    private val selectedDetails: androidx.compose.runtime.MutableState<List<JurnalDetailEntity>>,
    private val showDetail: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedHead.value = head
        viewModel.launch {
            selectedDetails.value = viewModel.loadDetails(head.noJurnal)
            showDetail.value = true
        }
    }
}
