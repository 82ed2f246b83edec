package snr.keikopos.feature.sections

import snr.keikopos.feature.sections.dashboard.ExpiringBatchItem

/**
 * Orders batches by hariTersisa ascending, so the smallest value comes first.
 */
class ExpiringBatchSisaComparator<T> : java.util.Comparator<ExpiringBatchItem> { override fun compare(a: ExpiringBatchItem, b: ExpiringBatchItem) = compareValues(a.hariTersisa, b.hariTersisa) }
