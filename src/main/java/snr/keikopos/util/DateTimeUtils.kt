/*
 * Gives the current local time, in the system zone, as a string in the database's date-time
 * layout.
 */
package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Local date-time as stored in the database: "yyyy-MM-dd HH:mm:ss" (callers take(10) for the date). */
object DateTimeUtils {
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(format)

    val currentDateTimeString: String
        /**
         * Without the JvmName, both this getter and the function would compile to
         * getCurrentDateTimeString and clash.
         */
        @JvmName("currentDateTimeStringValue") get() = getCurrentDateTimeString()
}
