/*
 * Recomputes the stored dashboard summary for the date range of the selected period, then nudges
 * the selected period so that anything reading that state sees it change. The start date depends
 * on the period, and the end is always today in the system time zone. Any exception is printed and
 * swallowed. isRefreshing is set to false at the end whether the work succeeded or failed.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

import snr.keikopos.feature.sections.dashboard.DashboardPeriod

internal suspend fun refreshDashboard(
    selectedPeriod: MutableState<DashboardPeriod>,
    customFromDate: MutableState<String?>,
    isRefreshing: MutableState<Boolean>
) {
    try {
        val now = Clock.System.now()
        val tz = TimeZone.currentSystemDefault()
        val today = now.toLocalDateTime(tz).date
        val todayStr = today.toString()
        // Start date of the chart range for the selected period
        val chartFrom = when (selectedPeriod.value) {
            DashboardPeriod.TODAY -> todayStr
            // This is a rolling seven days, not a calendar week. If today is the 10th, the range
            // starts on the 4th, with both ends counted.
            DashboardPeriod.THIS_WEEK -> today.minus(6, DateTimeUnit.DAY).toString()
            DashboardPeriod.THIS_MONTH -> LocalDate(today.year, today.month, 1).toString()
            DashboardPeriod.THIS_YEAR -> LocalDate(today.year, 1, 1).toString()
            // A custom period with no start date chosen shrinks to today only.
            DashboardPeriod.CUSTOM -> customFromDate.value ?: todayStr
        }
        // Force recompute of the summary for the range
        snr.keikopos.db.DashboardSummaryHelper.forceRecompute(chartFrom, todayStr)
        // Switch to another period briefly, then restore the current one
        val current = selectedPeriod.value
        // This picks the first enum entry that differs from the current one. If the enum had only
        // one entry, first would throw, and the catch below would handle it.
        selectedPeriod.value = DashboardPeriod.entries.first { it != current }
        kotlinx.coroutines.delay(50.milliseconds)
        // The period is switched away for 50 ms and then restored, so readers of selectedPeriod
        // see two changes rather than one write of the same value.
        selectedPeriod.value = current
    } catch (e: Exception) {
        println("[DEBUG] Refresh failed: ${e.message}")
    }
    isRefreshing.value = false
}
