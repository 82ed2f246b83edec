package snr.keikopos.services

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.SyncRepository

/**
 * SyncService - Manages background synchronization logic.
 *
 * This service is responsible ONLY for syncing data between local and server.
 */
class SyncService(
    private var _syncRepository: SyncRepository? = null,
    var onSyncSuccess: (suspend () -> Unit)? = null
) {
    // Falls back to the shared repository when none was injected
    private val syncRepository: SyncRepository
        get() = _syncRepository ?: RepositoryHelper.syncRepository

    // Single permit to ensure only one sync worker runs at a time
    private val syncLock = Semaphore(1)

    // Observability
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _lastSyncResult = MutableStateFlow<SyncResult?>(null)
    val lastSyncResult: StateFlow<SyncResult?> = _lastSyncResult.asStateFlow()

    // Background sync job
    private var backgroundJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope, so later
     * launches still work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Start automatic background sync worker.
     * Runs every 5 minutes independently from UI lifecycle.
     */
    fun startBackgroundSync() {
        // Starting twice is a no-op while a job is stored; stopBackgroundSync clears the field so
        // a later start can launch a fresh loop.
        if (backgroundJob != null) return

        backgroundJob = scope.launch {
            // A failed cycle is logged and the loop keeps running; the 5 minute wait follows every
            // cycle whether it succeeded or not.
            while (isActive) {
                try {
                    // Run single sync cycle
                    processPendingOnce()
                } catch (e: Exception) {
                    println("SyncService loop error: ${e.message}")
                }

                // Wait 5 minutes
                delay((5 * 60 * 1000).milliseconds)
            }
        }
    }

    fun startBackgroundSyncAsync() {
        // Returns at once; the check-and-set of backgroundJob then runs on Dispatchers.Default,
        // not on the caller's thread.
        scope.launch { startBackgroundSync() }
    }

    fun stopBackgroundSync() {
        backgroundJob?.cancel()
        backgroundJob = null
    }

    /**
     * Core sync logic executed under global lock.
     */
    suspend fun processPendingOnce(onProgress: suspend (snr.keikopos.shared.repository.SyncProgress) -> Unit = {}) {
        // Every entry point takes this single permit, so a manual sync started during a background
        // cycle suspends until that cycle finishes rather than running alongside it.
        syncLock.withPermit {
            val operationMode = snr.keikopos.data.SessionManager.getInstance().operationMode
            // Stand-alone mode returns without touching isSyncing or lastSyncResult, so observers
            // still see the previous result.
            if (operationMode == "STAND_ALONE") return@withPermit

            // isSyncing is true only while the permit is held and work is in progress; the finally
            // block resets it on both success and failure.
            _isSyncing.value = true
            try {
                snr.keikopos.shared.repository.SyncTracker.startTracking()
                // 1. Get initial count
                val beforeCount = syncRepository.getAllUnsyncedTransactions().size
                
                syncRepository.syncAll(onProgress)
                
                // 2. Get final count
                val afterCount = syncRepository.getAllUnsyncedTransactions().size
                // Counts only rows that left the unsynced set; e.g. 12 pending before and 3 after
                // gives 9. Rows queued by other code during syncAll lower the figure, so it is
                // approximate.
                val processed = beforeCount - afterCount

                // 3. Refresh license expiry
                refreshLicenseExpiry()
                // A throwing callback lands in the catch below and reports the whole sync as
                // failed, even though the data was already synced.
                onSyncSuccess?.invoke()
                
                val summary = snr.keikopos.shared.repository.SyncTracker.getSummary()
                println("[SyncSummary] Transactions: $processed. $summary")
                _lastSyncResult.value = SyncResult(true, "Sync berhasil: $processed transaksi. $summary")
            } catch (e: Exception) {
                // Log error but don't crash
                println("[SyncService] Full sync failed: ${e.message}")
                // Only the message is kept; a failure whose exception has a null message reports
                // "null" after the prefix.
                _lastSyncResult.value = SyncResult(false, "Sync gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Sync master data: upload local changes, then download deltas.
     */
    suspend fun syncMasterData() {
        syncLock.withPermit {
            val operationMode = snr.keikopos.data.SessionManager.getInstance().operationMode
            if (operationMode == "STAND_ALONE") return@withPermit

            _isSyncing.value = true
            try {
                snr.keikopos.shared.repository.SyncTracker.startTracking()
                // Upload any local unsynced changes first (Outbound-First)
                syncRepository.uploadAllUnsynced()

                // Download deltas
                syncRepository.downloadAllDeltas()
                
                onSyncSuccess?.invoke()
                val summary = snr.keikopos.shared.repository.SyncTracker.getSummary()
                println("[SyncSummary] Master Data sync: $summary")
                _lastSyncResult.value = SyncResult(true, "Master Data sync berhasil. $summary")
            } catch (e: Exception) {
                println("[SyncService] Master Data sync failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Master Data sync gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * FORCE download all master data.
     */
    suspend fun forceSyncMasterData() {
        syncLock.withPermit {
            val operationMode = snr.keikopos.data.SessionManager.getInstance().operationMode
            if (operationMode == "STAND_ALONE") return@withPermit

            _isSyncing.value = true
            try {
                snr.keikopos.shared.repository.SyncTracker.startTracking()
                // Unlike syncMasterData, nothing is uploaded first, so unsent local master data
                // changes can be replaced by the downloaded copy.
                syncRepository.forceDownloadAllMasterData()
                onSyncSuccess?.invoke()
                val summary = snr.keikopos.shared.repository.SyncTracker.getSummary()
                println("[SyncSummary] FORCE Master Data: $summary")
                _lastSyncResult.value = SyncResult(true, "Force sync master data berhasil. $summary")
            } catch (e: Exception) {
                println("[SyncService] FORCE Master Data download failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Force sync master data gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Only upload pending transactions.
     */
    suspend fun syncTransactions() {
        syncLock.withPermit {
            val operationMode = snr.keikopos.data.SessionManager.getInstance().operationMode
            if (operationMode == "STAND_ALONE") return@withPermit

            _isSyncing.value = true
            try {
                snr.keikopos.shared.repository.SyncTracker.startTracking()
                val beforeCount = syncRepository.getAllUnsyncedTransactions().size
                
                syncRepository.uploadAllUnsynced()
                
                val afterCount = syncRepository.getAllUnsyncedTransactions().size
                // Same before and after count as processPendingOnce, limited to what
                // uploadAllUnsynced removed from the unsynced set.
                val processed = beforeCount - afterCount
                
                onSyncSuccess?.invoke()
                
                val summary = snr.keikopos.shared.repository.SyncTracker.getSummary()
                println("[SyncSummary] Transactions upload: $processed. $summary")
                _lastSyncResult.value = SyncResult(true, "Upload transaksi berhasil: $processed item. $summary")
            } catch (e: Exception) {
                println("[SyncService] Transactions upload failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Upload transaksi gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /** Master-data queue: local changes up, then the server's deltas down. */
    suspend fun processMasterSyncQueue() = syncMasterData()

    suspend fun pullAndSaveAllMasterData() = forceSyncMasterData()

    suspend fun processPendingTransactionSyncQueue() = syncTransactions()

    suspend fun pushPendingTransactions() = syncTransactions()

    /**
     * Download transactions other devices sent since the last pull; local rows not yet sent stay.
     */
    suspend fun pullAndMergeTransactions() {
        syncLock.withPermit {
            val operationMode = snr.keikopos.data.SessionManager.getInstance().operationMode
            if (operationMode == "STAND_ALONE") return@withPermit

            _isSyncing.value = true
            try {
                snr.keikopos.shared.repository.SyncTracker.startTracking()
                syncRepository.downloadTransactionDeltas()
                onSyncSuccess?.invoke()
                val summary = snr.keikopos.shared.repository.SyncTracker.getSummary()
                _lastSyncResult.value = SyncResult(true, "Tarik transaksi berhasil. $summary")
            } catch (e: Exception) {
                println("[SyncService] Transactions pull failed: ${e.message}")
                _lastSyncResult.value = SyncResult(false, "Tarik transaksi gagal: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Fetches fresh user data from server and updates local session.
     * - Uses 5-second timeout to prevent hanging
     * - Updates if server provides an expiry date
     * - Silent failure: network issues don't affect app stability
     */
    suspend fun refreshLicenseExpiry() {
        try {
            val session = snr.keikopos.data.SessionManager.getInstance()
            val email = session.muEmail
            
            // With no email in the session there is nothing to look up, and the cached license
            // data stays as it is.
            if (email.isNullOrBlank()) return

            val authRepo: AuthRepository = RepositoryHelper.switcher.authRepository
            
            // Try to get fresh user data with 5-second timeout
            val freshUser: UsersMasterModel? = withTimeoutOrNull(5000.milliseconds) {
                authRepo.getUserByEmail(email)
            }
            
            if (freshUser != null) {
                val newExpired = freshUser.expired?.trim()
                val newType = freshUser.type?.trim()
                
                // Accept new data if server provides expired date
                if (newExpired != null) {
                    val oldExpired = session.muExpired
                    session.muExpired = newExpired
                    // Also update type if provided
                    if (newType != null) {
                        session.muType = newType
                    }
                    
                    // The log line appears only on a real change; the session field is written on
                    // every successful fetch either way.
                    if (oldExpired != newExpired) {
                        println("[SyncService] License expiry updated: $oldExpired -> $newExpired")
                    }
                }
            }
            // If no user was returned (e.g. timeout), silently continue with cached data
        } catch (e: Exception) {
            // Network error or other exception - continue with cached session data
            // Don't crash the app, just log and move on
            println("[SyncService] Failed to refresh license: ${e.message}")
        }
    }
}
