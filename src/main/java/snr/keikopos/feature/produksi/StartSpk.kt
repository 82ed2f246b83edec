/*
 * Starts the production order held in startItem by saving it as IN_PROGRESS with today's date as
 * tglMulai. It then clears the dialog state, reloads the data and shows a success snackbar. After
 * that, a separate coroutine on scope posts the accounting journals. The closed-period check runs
 * before anything is saved, so a refused start leaves the order and dialog untouched. Failures in
 * either stage set ToastLevel.Danger and show an "Error:" snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.feature.akuntansi.jurnal.closedPeriodMessage
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

internal suspend fun startSpk(
    sessionManager: SessionManager,
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    scope: CoroutineScope,
    startItem: MutableState<ProductionOrderEntity?>,
    showStartDialog: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>,
) {
    try {
        // The !! throws when no order is selected, which lands in the outer catch; take(10) keeps
        // only the first ten characters of the current date-time string.
        val saved = startItem.value!!.copy(
            status = "IN_PROGRESS",
            tglMulai = DateTimeUtils.currentDateTimeString.take(10),
        )
        // Its journals are dated today: a month closed by Tutup Buku refuses the start, as it refuses a journal.
        closedPeriodMessage(saved.tglMulai.orEmpty())?.let { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar(it); return }
        // These values are read now because startItem is set to null below, before the launched
        // coroutine runs; lokasi falls back to the session's location when the order has none.
        val savedKodeProduk = saved.kode
        val savedLokasi = saved.lokasi ?: sessionManager.lokasi
        val savedQty = saved.qtyRencana
        val savedNoSpk = saved.noSpk
        // If saving throws, the dialog stays open and startItem keeps its order, since the
        // clearing steps come after.
        spkRepo.save(saved)
        showStartDialog.value = false
        startItem.value = null
        loadData()
        toastLevel.value = ToastLevel.Success
        // showSnackbar suspends until the snackbar is dismissed or times out, so the journal
        // coroutine is only launched after that.
        snackbarHostState.showSnackbar("${labels.menuProduksi} dimulai")
        
        // Journal failures here are printed and shown as an error snackbar; the order stays
        // IN_PROGRESS and the success snackbar has already been shown.
        scope.launch {
            try {
                val db = DatabaseHelper.database
                val totalBiaya = ProductionJournalHelper.calculateStartHpp(
                    db.stockDao(), db.billOfMaterialsDao(), db.productionMaterialUseDao(),
                    db.productionPlanDao(),
                    savedLokasi, savedNoSpk, sessionManager.userId ?: ""
                )
                
                // The order has no production cost of its own; its overhead rows get their own
                // journal below.
                val totalBiayaWithOverhead = totalBiaya
                
                // Accounts are seeded before either journal is created, because both journals take
                // their accounts from the same dao.
                ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
                ProductionJournalHelper.createStartJournal(
                    jurnalHeadDao = db.jurnalHeadDao(), jurnalDetailDao = db.jurnalDetailDao(),
                    akunDao = db.connectedAccountDao(), noSpk = savedNoSpk,
                    tanggalJurnal = Clock.System.now().toEpochMilliseconds(),
                    totalBiaya = totalBiayaWithOverhead, userId = sessionManager.userId ?: ""
                )
                
                val ovhItems = db.productionOverheadCostDao().selectByNoSpk(savedNoSpk)
                // No overhead journal is written when the order has no overhead rows.
                if (ovhItems.isNotEmpty()) {
                    ProductionJournalHelper.createOverheadJournal(
                        jurnalHeadDao = db.jurnalHeadDao(), jurnalDetailDao = db.jurnalDetailDao(),
                        akunDao = db.connectedAccountDao(), noSpk = savedNoSpk,
                        tanggalJurnal = Clock.System.now().toEpochMilliseconds(),
                        overheadItems = ovhItems, userId = sessionManager.userId ?: ""
                    )
                }
            } catch (e: Exception) { 
                println("[SPK] Mulai error: ${e.message}") 
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error: ${e.message}")
            }
        }
    } catch (e: Exception) {
        // Catches a missing order, a failed period check or a failed save; none of these reach the
        // journal stage.
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
