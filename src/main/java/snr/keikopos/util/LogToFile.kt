/*
 * Prints a log line to standard output first, then appends it to the file. Any failure of the file
 * write is dropped, so logging never throws to the caller.
 */
package snr.keikopos.util

import java.io.File
import snr.keikopos.data.dataFolder

/** Appends one time-stamped line to keikopos.log in the data folder (and echoes it). */
fun logToFile(tag: String, message: String) {
    val line = "${DateTimeUtils.getCurrentDateTimeString()} [$tag] $message"
    println(line)
    try {
        File(dataFolder(), "keikopos.log").appendText(line + "\n")
    } catch (_: Exception) {
    }
}
