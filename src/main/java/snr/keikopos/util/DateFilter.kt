/*
 * Turns a filter label into a DateFilter and then into an inclusive pair of bare ISO date strings.
 * Both steps are pure, and today is a parameter so that a caller can fix the date.
 */
package snr.keikopos.util

import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/** Period choices of the history and report filters ("Hari Ini", "Kemarin", …). */
enum class DateFilter { TODAY, YESTERDAY, THIS_WEEK, THIS_MONTH, LAST_MONTH, CUSTOM }

/** A resolved period: bare "yyyy-MM-dd" dates, both ends inclusive. */
data class DateRange(val from: String, val to: String)

/**
 * Labels are trimmed first. Any label not listed here, including "Hari Ini" and "Semua", becomes
 * TODAY.
 */
fun mapLabelToDateFilter(label: String): DateFilter = when (label.trim()) {
    "Kemarin" -> DateFilter.YESTERDAY
    "Minggu Ini" -> DateFilter.THIS_WEEK
    "Bulan Ini" -> DateFilter.THIS_MONTH
    "Bulan Lalu" -> DateFilter.LAST_MONTH
    "Custom" -> DateFilter.CUSTOM
    else -> DateFilter.TODAY
}

/** The week starts on Monday; a custom period falls back to today for a missing end. */
fun resolveDateRange(
    filter: DateFilter,
    today: LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault()),
    customStart: String? = null,
    customEnd: String? = null
): DateRange = when (filter) {
    DateFilter.TODAY -> DateRange(today.toString(), today.toString())
    DateFilter.YESTERDAY -> today.minus(DatePeriod(days = 1)).toString().let { DateRange(it, it) }
    // Subtracts the weekday's ordinal, where Monday is 0: Wednesday 2024-05-15 has ordinal 2,
    // which gives 2024-05-13 to 2024-05-15.
    DateFilter.THIS_WEEK -> DateRange(today.minus(DatePeriod(days = today.dayOfWeek.ordinal)).toString(), today.toString())
    DateFilter.THIS_MONTH -> DateRange(LocalDate(today.year, today.month, 1).toString(), today.toString())
    DateFilter.LAST_MONTH -> {
        // Goes from the first of this month back one month, and the end is that first plus a month
        // less a day. Today 2024-03-31 gives 2024-02-01 to 2024-02-29.
        val first = LocalDate(today.year, today.month, 1).minus(DatePeriod(months = 1))
        DateRange(first.toString(), first.plus(DatePeriod(months = 1)).minus(DatePeriod(days = 1)).toString())
    }
    // take(10) cuts off any time part, so "2024-01-31 23:59:59" ends on 2024-01-31. A null or
    // blank end becomes today.
    DateFilter.CUSTOM -> DateRange(
        customStart?.take(10)?.takeIf { it.isNotBlank() } ?: today.toString(),
        customEnd?.take(10)?.takeIf { it.isNotBlank() } ?: today.toString()
    )
}
