package snr.keikopos.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import snr.keikopos.shared.repository.SyncProgress

/**
 * Gestionnaire de synchronisation en arrière-plan
 * Fournit aussi une méthode pour déclencher une synchronisation immédiate
 */
object BackgroundSyncManager {
    
    /**
     * SupervisorJob keeps one failed launch from cancelling the other sync jobs started on this
     * scope. Once cancelled by stop(), this scope starts no new coroutines for the life of the
     * object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val syncService = SyncService(null)
    
    // Exposer l'état de synchronisation pour l'UI
    val isSyncing = syncService.isSyncing
    val lastSyncResult = syncService.lastSyncResult
    /**
     * Only triggerImmediateSyncAndWait writes this flow. The fire-and-forget triggers leave it
     * untouched.
     */
    private val _syncProgress = MutableStateFlow(SyncProgress())
    val syncProgress: StateFlow<SyncProgress> = _syncProgress.asStateFlow()
    
    /**
     * This is a plain unsynchronised flag. Only start() and stop() change it.
     */
    private var isStarted = false
    
    /**
     * Démarrer la synchronisation en arrière-plan (une seule fois)
     */
    fun start() {
        // Repeated calls return here, so the background loop is started at most once per
        // start/stop pair.
        if (isStarted) {
            return
        }
        
        isStarted = true
        
        syncService.startBackgroundSyncAsync()
    }
    
    /**
     * Arrêter la synchronisation
     */
    fun stop() {
        // The background loop is stopped before the scope is cancelled. After that, triggers
        // launched on this scope no longer run, even if start() is called again.
        syncService.stopBackgroundSync()
        scope.cancel()
        isStarted = false
    }
    
    /**
     * Déclencher une synchronisation immédiate
     * Exécute immédiatement sans attendre le prochain cycle
     */
    fun triggerImmediateSync() {
        println("[BackgroundSyncManager] Triggering immediate sync...")
        // This returns at once. The caller gets no completion signal and no progress in
        // syncProgress.
        scope.launch {
            syncService.processPendingOnce()
        }
    }
    
    /**
     * Version "attendable" de la sync : exécute processPendingOnce et
     * suspend jusqu'à la fin, en publiant la progression dans syncProgress.
     */
    suspend fun triggerImmediateSyncAndWait() {
        println("[BackgroundSyncManager] Triggering immediate sync (await)...")
        // Reset last progress before starting
        _syncProgress.value = SyncProgress()
        // Each progress callback replaces the whole value, so collectors see only the latest
        // snapshot. The function suspends until processPendingOnce returns.
        syncService.processPendingOnce { progress ->
            _syncProgress.value = progress
        }
    }
    
    /**
     * Déclencher une synchronisation immédiate des données maîtres
     */
    fun triggerMasterSync() {
        println("[BackgroundSyncManager] Triggering master data sync...")
        scope.launch {
            syncService.processMasterSyncQueue()
        }
    }

    /**
     * Force a full master-data pull from the server.
     */
    fun forcePullAllMasterData() {
        println("[BackgroundSyncManager] Triggering FORCE master data sync...")
        scope.launch {
            syncService.pullAndSaveAllMasterData()
        }
    }

    /**
     * Déclencher une synchronisation immédiate des transactions (ventes, expenses...)
     * Pull + process pending local transactions asynchronously in background scope.
     */
    fun forcePullTransactions() {
        println("[BackgroundSyncManager] Triggering FORCE pull for transactions...")
        scope.launch {
            // The pull runs before the queue is processed, so pending local transactions are sent
            // after server data has been merged.
            syncService.pullAndMergeTransactions()
            // process pending transactions again after pull
            syncService.processPendingTransactionSyncQueue()
        }
    }

    /**
     * Déclencher un envoi immédiat des transactions locales en attente
     * asynchronously in background scope.
     */
    fun forcePushTransactions() {
        println("[BackgroundSyncManager] Triggering FORCE push for transactions...")
        scope.launch {
            syncService.pushPendingTransactions()
        }
    }

    private var consumedResult: SyncResult? = null

    /** True once for each failed result: the caller that reads it takes it. */
    fun consumeLastSyncFailed(): Boolean {
        val result = lastSyncResult.value
        if (result == null || result === consumedResult) return false
        consumedResult = result
        return !result.success
    }
}
