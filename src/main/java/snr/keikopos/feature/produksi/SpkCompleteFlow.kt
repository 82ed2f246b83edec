/*
 * Completes a production order (SPK) in two phases. The synchronous phase checks the closed
 * period, marks the order COMPLETED with the totals, writes one result row per item with a
 * positive finished quantity, then resets the dialog fields and reloads. A coroutine launched on
 * the given scope then calculates HPP, seeds accounts and posts the completion journal. The class
 * reads and writes the caller's Compose state through property delegates, so every assignment here
 * updates the caller's UI.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.feature.akuntansi.jurnal.closedPeriodMessage
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

// Completes an SPK: saves the order and its results, then books the journal in the background
internal class SpkCompleteFlow(
    private val spkRepo: ProductionOrderRepository,
    private val totalJadi: Double,
    private val totalGagal: Double,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val labels: ProductionLabels,
    private val scope: CoroutineScope,
    private val completeItemDelegate: MutableState<ProductionOrderEntity?>,
    private val resultItemsDelegate: MutableState<List<ResultItem>>,
    private val sessionManager: SessionManager,
    private val showCompleteDialogDelegate: MutableState<Boolean>,
    private val qtySelesaiDelegate: MutableState<String>,
    private val qtyGagalDelegate: MutableState<String>,
    private val toastLevelDelegate: MutableState<ToastLevel>
) {
        /**
         * Assigning these delegated properties writes straight into the caller's MutableState
         * objects; resultItems is read-only here.
         */
        private var completeItem by completeItemDelegate
        private val resultItems by resultItemsDelegate
        private var showCompleteDialog by showCompleteDialogDelegate
        private var qtySelesai by qtySelesaiDelegate
        private var qtyGagal by qtyGagalDelegate
        private var toastLevel by toastLevelDelegate

        suspend fun invoke() {
            try {
                // The first ten characters of the current date-time string serve both as the
                // period-check date and as tglSelesai.
                val tanggal = DateTimeUtils.getCurrentDateTimeString().take(10)
                // The completion journals are dated today: a closed month refuses the step, as it refuses a journal.
                closedPeriodMessage(tanggal)?.let { toastLevel = ToastLevel.Danger; snackbarHostState.showSnackbar(it); return }
                // If completeItem is null, the !! throws before anything is saved, and the outer
                // catch shows the error.
                val updatedSpk = completeItem!!.copy(
                    status = "COMPLETED",
                    qtyHasil = totalJadi,
                    qtyGagal = totalGagal,
                    tglSelesai = tanggal
                )
                // The order is saved before its result rows. If a later upsert fails, the order
                // stays COMPLETED while the dialog stays open with an error.
                spkRepo.save(updatedSpk)

                // Save production results
                val db = DatabaseHelper.database
                // A blank or non-numeric qtySelesai counts as 0, so the item is skipped: "5" is
                // written, but "0" or "abc" is not. A skipped item's qtyGagal is not recorded
                // either.
                resultItems.forEach { ri ->
                    if ((ri.qtySelesai.toDoubleOrNull() ?: 0.0) > 0) {
                        // Each row gets a new random resultId, so completing the same SPK again
                        // adds rows instead of replacing earlier ones.
                        db.productionResultDao().upsert(
                            ProductionResultEntity(
                                resultId = UUID.randomUUID().toString(),
                                noSpk = completeItem!!.noSpk,
                                kodeProduk = ri.kodeProduk,
                                qtySelesai = ri.qtySelesai.toDoubleOrNull() ?: 0.0,
                                qtyGagal = ri.qtyGagal.toDoubleOrNull() ?: 0.0,
                                lokasi = completeItem!!.lokasi ?: sessionManager.lokasi,
                                tanggalSelesai = DateTimeUtils.getCurrentDateTimeString().take(10),
                                dicatatOleh = sessionManager.userId,
                                idVarian = ri.varianId,
                                createdAt = Clock.System.now().toEpochMilliseconds(),
                            )
                        )
                    }
                }

                // Capture SPK info before clearing
                val savedItem = completeItem

                // The reset has to come after savedItem is captured, because completeItem becomes
                // null here and the journal coroutine relies on savedItem.
                showCompleteDialog = false
                completeItem = null
                qtySelesai = ""
                qtyGagal = ""
                // Data is reloaded before the success message, so the list already shows the
                // completed order.
                loadData()
                toastLevel = ToastLevel.Success
                // showSnackbar suspends until the snackbar is dismissed, so the journal coroutine
                // starts only after this message disappears.
                snackbarHostState.showSnackbar("${labels.menuProduksi} selesai")

                // Journal: launch in background (non-blocking)
                scope.launch {
                    // Journal failures are caught here, printed and shown as an error snackbar;
                    // the SPK stays completed.
                    try {
                        val db = DatabaseHelper.database
                        // These values come from the captured order, not from the now-cleared
                        // state, and fall back to the session location and an empty SPK number.
                        val lokasi = savedItem?.lokasi ?: sessionManager.lokasi
                        val noSpk = savedItem?.noSpk ?: ""

                        // 1. Calculate HPP from materials used
                        val totalHpp = ProductionJournalHelper.calculateAndUpdateHpp(
                            stockDao = db.stockDao(),
                            bomDao = db.billOfMaterialsDao(),
                            matUseDao = db.productionMaterialUseDao(),
                            productionPlanDao = db.productionPlanDao(),
                            productionResultDao = db.productionResultDao(),
                            lokasi = lokasi,
                            noSpk = noSpk,
                            totalQtyJadi = totalJadi,
                            totalQtyGagal = totalGagal,
                        )

                        // 2. Ensure default accounts exist
                        ProductionJournalHelper.seedAccounts(db.connectedAccountDao())

                        // 3. Create journal
                        ProductionJournalHelper.createCompleteJournal(
                            journalDao = db.jurnalHeadDao(),
                            detailDao = db.jurnalDetailDao(),
                            connectedAccountDao = db.connectedAccountDao(),
                            noSpk = noSpk,
                            tanggalSelesai = Clock.System.now().toEpochMilliseconds(),
                            totalHpp = totalHpp,
                            totalQtyJadi = totalJadi,
                            totalQtyGagal = totalGagal,
                            userId = sessionManager.userId ?: "",
                        )
                    } catch (e: Exception) {
                        // The error is printed to standard output in addition to the snackbar.
                        println("[SPK] Complete error: ${e.message}")
                        toastLevel = ToastLevel.Danger
                        // By this point invoke has already returned and the dialog is closed, so a
                        // journal failure is only reported and nothing is rolled back.
                        snackbarHostState.showSnackbar("Error: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // The reset lines were not reached, so the dialog stays open with the entered
                // quantities, and the user can try again.
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error: ${e.message}")
            }
        }
        }
