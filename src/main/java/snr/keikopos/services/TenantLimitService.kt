/*
 * Maps a licence plan type to caps on items, daily transactions and locations, and reports when a
 * count is near its cap.
 */
package snr.keikopos.services

/** Plan limits of a tenant type. */
data class TenantLimits(val maxItems: Int, val maxTransactionsPerDay: Int, val maxLocations: Int)

/** Limits of the licence plans; a type without limits gets Int.MAX_VALUE everywhere. */
object TenantLimitService {
    private val unlimited = TenantLimits(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
    private val limits = mapOf("small" to TenantLimits(maxItems = 1000, maxTransactionsPerDay = 100, maxLocations = 1))

    /**
     * The type is trimmed and lowercased, so " Small " gets the small plan. Any other type gets
     * unlimited caps.
     */
    fun getLimitsForType(type: String): TenantLimits = limits[type.trim().lowercase()] ?: unlimited

    /** True from 90% of the limit on. */
    fun isNearLimit(current: Int, max: Int): Boolean = max != Int.MAX_VALUE && current.toLong() * 10 >= max.toLong() * 9
}
