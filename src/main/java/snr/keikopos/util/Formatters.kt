/*
 * Three objects pass a Double to formatThousandSeparator, and one of them adds "Rp " in front.
 * DateFormatter renders epoch milliseconds as an Indonesian day, full month name and year in the
 * system time zone.
 */
package snr.keikopos.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import snr.keikopos.global.formatThousandSeparator

object NumberFormatUtils {
    fun formatRibuan(value: Double): String = formatThousandSeparator(value)
}

object MoneyFormatUtil {
    fun formatThousands(value: Double): String = formatThousandSeparator(value)
}

object Formatter {
    fun formatRupiahIndo(value: Double): String = "Rp " + formatThousandSeparator(value)
}

object DateFormatter {
    private val dayMonthYear = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.forLanguageTag("id-ID"))

    fun formatDayMonthYear(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dayMonthYear)
}
