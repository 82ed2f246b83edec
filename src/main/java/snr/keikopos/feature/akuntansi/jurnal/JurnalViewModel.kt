package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import kotlin.math.abs

/** Journals of a period (Proses Jurnal) and the entry of a general journal (Jurnal Umum). */
class JurnalViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher,
    val jurnalRepository: JurnalRepository = JurnalRepository()
) {
    private val scope = CoroutineScope(Dispatchers.Main)

    var dari by mutableStateOf(LocalDate.now().withDayOfMonth(1).toString())
    var sampai by mutableStateOf(LocalDate.now().toString())
    var heads by mutableStateOf<List<JurnalHeadEntity>>(emptyList())
        private set
    var isProcessing by mutableStateOf(false)
        private set

    suspend fun loadHeads() {
        heads = jurnalRepository.getHeads(dari, sampai).sortedByDescending { it.tanggal }
    }

    fun loadDetails(noJurnal: String, onLoaded: (List<JurnalDetailEntity>) -> Unit) {
        scope.launch { onLoaded(jurnalRepository.getDetails(noJurnal)) }
    }

    /** Runs the auto-journal batch over the period; returns the message to show. */
    suspend fun prosesBatch(): String {
        isProcessing = true
        return try {
            val n = runAutoJurnal(
                jurnalRepository, repositorySwitcher.coARepository, repositorySwitcher.barangRepository,
                repositorySwitcher.jualRepository, dari, sampai, sessionManager.getUserId()
            )
            loadHeads()
            "$n jurnal dibuat"
        } catch (e: Exception) {
            "Gagal proses jurnal: ${e.message}"
        } finally {
            isProcessing = false
        }
    }

    /**
     * Saves a general journal of the filled [lines] (account and debit or credit); returns null when
     * saved, else why not: fewer than two lines, nothing posted, or debits and credits that differ.
     */
    suspend fun simpanJurnalUmum(tanggal: String, keterangan: String, lines: List<JurnalDetailEntity>): String? {
        val filled = lines.filter { it.kodeAkun.isNotBlank() && (it.debet > 0.0 || it.kredit > 0.0) }
        val debet = filled.sumOf { it.debet }
        val kredit = filled.sumOf { it.kredit }
        if (filled.size < 2) return "Isi minimal dua baris jurnal"
        if (abs(debet - kredit) >= 0.01) return "Jurnal tidak balance: debet $debet, kredit $kredit"
        val no = IdGenerator.generateTrxNo(TransactionType.JURNAL)
        val head = JurnalHeadEntity(
            no, no, if (tanggal.length == 10) tanggal + DateTimeUtils.getCurrentDateTimeString().drop(10) else tanggal,
            keterangan, "JURNAL_UMUM", null, sessionManager.getUserId(), System.currentTimeMillis()
        )
        return if (jurnalRepository.saveJurnal(head, filled.mapIndexed { i, l -> l.copy(id = "$no-$i", noJurnal = no) })) null
        else "Jurnal gagal disimpan"
    }
}
