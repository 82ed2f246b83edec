/*
 * Decides whether to show a near-limit warning for tenants whose plan type is "small". It returns
 * early for other types or when the suppress setting is "true". It then loads item and location
 * counts into the given state and compares them, with the transaction count, against the
 * small-type limits. It only ever switches the warning flag on.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.services.TenantLimitService

suspend fun checkSmallWarnings(
    sessionManager: SessionManager,
    warnBarangState: MutableIntState,
    warnLokasiState: MutableIntState,
    warnTransaksiState: MutableIntState,
    showSmallWarningState: MutableState<Boolean>
) {
    val muType = sessionManager.getMuType()?.trim()?.lowercase()
    if (muType != "small") return
    val appSettingService = AppSettingService()
    val isSuppressed = appSettingService.getItem("suppress_small_warning") == "true"
    if (isSuppressed) return
    try {
        val barangCount = RepositoryHelper.barangRepository.getBarangCount()
        warnBarangState.intValue = barangCount.toInt()
        val lokasiList = RepositoryHelper.lokasiRepository.getLokasiList()
        warnLokasiState.intValue = lokasiList.size
        val limits = TenantLimitService.getLimitsForType("small")
        val itemNear = TenantLimitService.isNearLimit(warnBarangState.intValue, limits.maxItems)
        // The transaction count is not loaded here; whatever value the caller has already put in
        // this state is used.
        val txNear = TenantLimitService.isNearLimit(warnTransaksiState.intValue, limits.maxTransactionsPerDay)
        val locNear = TenantLimitService.isNearLimit(warnLokasiState.intValue, limits.maxLocations)
        if (itemNear || txNear || locNear) {
            showSmallWarningState.value = true
        }
    } catch (e: Exception) {
        // Warning check failures are ignored
    }
}
