package snr.keikopos.feature.sections

import snr.keikopos.feature.sections.dashboard.LabaBarangItem

/**
 * Orders items by laba in descending order, because b is passed to compareValues before a.
 */
class LabaBarangDescComparator<T> : java.util.Comparator<LabaBarangItem> { override fun compare(a: LabaBarangItem, b: LabaBarangItem) = compareValues(b.laba, a.laba) }
