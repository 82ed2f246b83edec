/*
 * Orders daily metrics by their date, earliest first.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.sections.dashboard.DailyMetric

class DailyMetricDateComparator<T> : java.util.Comparator<DailyMetric> { override fun compare(a: DailyMetric, b: DailyMetric) = compareValues(a.date, b.date) }
