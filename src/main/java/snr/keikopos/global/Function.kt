/*
 * Converts values to display text and back for the app's screens. Numbers become comma-grouped
 * strings with at most two decimals and no trailing zeros, and ISO-like date strings become "dd
 * Mon yyyy" text with Indonesian month abbreviations. Typed text is read back into a Double. The
 * number formatters share one rounding scheme: round the magnitude, split it into whole and
 * fraction, carry a fraction that rounds up to a full unit, trim trailing zeros, then restore the
 * sign. formatCurrency, formatNumber and formatDecimal all reuse formatThousandSeparator for
 * grouping, so a change there reaches all of them. The date parsers catch their own failures and
 * return a cut-down form of the input.
 */
package snr.keikopos.global

import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/**
 * Numbers are first rounded to two decimals and turned into plain text, while strings are taken as
 * typed. Both then go through one text pass that strips the sign, drops commas, keeps only digits
 * on each side of the first '.', and regroups the whole part by threes. For example 1234567.891
 * rounds to "1234567.89" and comes out as "1,234,567.89".
 */
fun formatThousandSeparator(value: Any?): String {
    // Null and the empty string give "", not "0".
    if (value == null || value == "") return ""

    val rawString = when (value) {
        is Number -> {
            // Bulatkan nilai absolut, tanda negatif ditambahkan kembali di akhir.

            val d = value.toDouble()
            // NaN and infinities have no digits to show, so they give "".
            if (d.isNaN() || d.isInfinite()) return ""

            val isNeg = d < 0
            val absD = kotlin.math.abs(d)

            // Bulatkan 2 desimal secara aman (nearest magnitude)
            val multiplier = 100.0
            // Rounding the magnitude instead of the signed value makes the result independent of
            // sign; kotlin.math.round sends exact ties to the even neighbour.
            val cleanD = (kotlin.math.round(absD * multiplier) / multiplier)
            // This is half of the last kept step, 0.005 here: a rounded value closer than this to
            // a whole number prints with no decimals, so 4.0 gives "4".
            val epsilon = 1.0 / (2.0 * multiplier)

            // Pisahkan integer dan desimal dari nilai absolut yang sudah bersih
            val roundedLong = cleanD.roundToLong()
            val absStr = if (kotlin.math.abs(cleanD - roundedLong) < epsilon) {
                // Tidak ada desimal (mis. 4.0)
                roundedLong.toString()
            } else {
                // Ada desimal
                var absIntPart = cleanD.toLong()
                // Ambil 2 desimal
                var absDecPart = kotlin.math.round((cleanD - absIntPart) * multiplier).toLong()

                // Desimal yang terbulatkan ke atas menambah bagian integer
                if (absDecPart >= multiplier.toLong()) {
                    // A fraction that rounds to 100 hundredths becomes one more whole unit with no
                    // decimals left.
                    absIntPart += 1
                    absDecPart = 0L
                }

                if (absDecPart == 0L) {
                    absIntPart.toString()
                } else {
                    // Hundredths are padded to two digits before trimming, so 5 reads ".05" while
                    // 50 trims to ".5".
                    val decStr = absDecPart.toString().padStart(2, '0').trimEnd('0')
                    "$absIntPart.$decStr"
                }
            }

            // The sign is added after the magnitude is formatted; the text pass below strips it
            // and adds it back.
            if (isNeg) "-$absStr" else absStr
        }
        is String -> value
        else -> value.toString()
    }

    if (rawString.isEmpty()) return ""

    val isNegative = rawString.startsWith("-")
    val cleanValue = if (isNegative) rawString.substring(1) else rawString

    // Both branches drop every comma, so commas are always read as grouping marks and "1,5"
    // becomes "15".
    val unifiedValue = if (cleanValue.contains(",") && cleanValue.contains(".")) {
        cleanValue.replace(",", "")
    } else if (cleanValue.contains(",")) {
        cleanValue.replace(",", "")
    } else {
        cleanValue
    }

    // Only the text after the first '.' is read as decimals; any later '.'-separated pieces are
    // dropped.
    val parts = unifiedValue.split(".")
    val integerPart = parts[0].replace(Regex("[^0-9]"), "")

    var decimalPart = if (parts.size > 1) parts[1].replace(Regex("[^0-9]"), "") else null

    // Extra decimals in string input are cut, not rounded: "1.239" gives "1.23".
    if (decimalPart != null && decimalPart.length > 2) {
        decimalPart = decimalPart.take(2)
    }

    if (decimalPart != null) {
        decimalPart = decimalPart.trimEnd('0')
        if (decimalPart.isEmpty()) {
            decimalPart = null
        }
    }

    // Input with no digits, such as "-" or "abc", leaves just "-" or "".
    if (integerPart.isEmpty() && decimalPart == null) return if (isNegative) "-" else ""

    // Going through Long drops leading zeros, so "007" becomes "7". A digit string too long for
    // Long skips this step and is grouped as typed.
    val intVal = integerPart.toLongOrNull()
    val cleanInt = intVal?.toString() ?: integerPart

    // Reversing lets chunked(3) group from the right: "1234567" reversed is "7654321", which
    // chunks to "765", "432" and "1" and reverses back to "1,234,567". An empty whole part stays
    // empty, so ".5" gives ".5".
    val formattedInt = cleanInt.reversed().chunked(3).joinToString(",").reversed()

    val result = if (decimalPart != null) "$formattedInt.$decimalPart" else formattedInt

    return if (isNegative) "-$result" else result
}

// Timestamp waktu sistem saat ini
@OptIn(ExperimentalTime::class)
fun getCurrentDateTimeString(): String {
    // Builds "dd Mon yyyy HH:mm:ss" from the system clock in the device time zone; any exception
    // yields a fixed literal timestamp instead.
    return try {
        val now = Clock.System.now()
        val localDateTime = now.toLocalDateTime(TimeZone.currentSystemDefault())

        val day = localDateTime.day.toString().padStart(2, '0')
        // Index 0 is a blank filler so month numbers 1..12 index the list directly, e.g. 8 gives
        // "Agu"; the name after ?: is used only if the number falls outside the list.
        val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
        val month = monthNames.getOrNull(localDateTime.month.number)
            ?: localDateTime.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }

        val year = localDateTime.year

        val hour = localDateTime.hour.toString().padStart(2, '0')
        val minute = localDateTime.minute.toString().padStart(2, '0')
        val second = localDateTime.second.toString().padStart(2, '0') // Tambah detik

        "$day $month $year $hour:$minute:$second"
    } catch (e: Exception) {
        "01 Jan 2026 00:00:00" // Fallback terakhir
    }
}

@OptIn(ExperimentalTime::class)
fun formatDateTimeString(isoString: String?): String {
    // Null or blank input shows "-".
    if (isoString.isNullOrBlank()) return "-"
    val clean = isoString.trim()
    return try {
        // Gunakan timezone perangkat secara otomatis
        val timeZone = TimeZone.currentSystemDefault()

        // A 'T' together with a 'Z' or '+' is read as an instant with an offset and shifted into
        // the device zone. A 'T' alone is read as local wall time and shown unshifted.
        if (clean.contains("T") && (clean.endsWith("Z") || clean.contains("+"))) {
            val instant = Instant.parse(clean)
            val localDateTime = instant.toLocalDateTime(timeZone)

            val day = localDateTime.day.toString().padStart(2, '0')
            val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
            val month = monthNames.getOrNull(localDateTime.month.number) ?: localDateTime.month.name.take(3)

            val year = localDateTime.year

            val hour = localDateTime.hour.toString().padStart(2, '0')
            val minute = localDateTime.minute.toString().padStart(2, '0')

            "$day $month $year $hour:$minute"
        } else if (clean.contains("T")) {
            val dateTime = LocalDateTime.parse(clean)

            val day = dateTime.day.toString().padStart(2, '0')
            val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
            val month = monthNames.getOrNull(dateTime.month.number) ?: dateTime.month.name.take(3)

            val year = dateTime.year

            val hour = dateTime.hour.toString().padStart(2, '0')
            val minute = dateTime.minute.toString().padStart(2, '0')

            "$day $month $year $hour:$minute"
        } else if (clean.contains(" ") && clean.length >= 16) {
            // Space-separated timestamps of at least 16 characters, enough for "yyyy-MM-dd HH:mm",
            // get every space swapped for 'T' and are cut at the first '.', dropping fractional
            // seconds so LocalDateTime.parse accepts them. If that still fails, only the leading
            // date is shown.
            try {
                val normalized = clean.replace(" ", "T").takeWhile { it != '.' }
                val dateTime = LocalDateTime.parse(normalized)

                val day = dateTime.day.toString().padStart(2, '0')
                val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
                val month = monthNames.getOrNull(dateTime.month.number) ?: dateTime.month.name.take(3)

                val year = dateTime.year
                val hour = dateTime.hour.toString().padStart(2, '0')
                val minute = dateTime.minute.toString().padStart(2, '0')

                "$day $month $year $hour:$minute"
            } catch (e: Exception) {
                val date = LocalDate.parse(clean.take(10))
                val day = date.day.toString().padStart(2, '0')
                val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
                val month = monthNames.getOrNull(date.month.number) ?: date.month.name.take(3)
                val year = date.year
                "$day $month $year"
            }
        } else {
            // Text without a 'T' or a qualifying space is read as a date from its first 10
            // characters; shorter text is thrown on purpose to reach the catch below.
            if (clean.length >= 10) {
                val date = LocalDate.parse(clean.take(10))
                val day = date.day.toString().padStart(2, '0')
                val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
                val month = monthNames.getOrNull(date.month.number) ?: date.month.name.take(3)
                val year = date.year
                "$day $month $year"
            } else {
                throw IllegalArgumentException("Invalid format")
            }
        }
    } catch (e: Exception) {
        // The last-resort output keeps the first 16 characters with 'T' turned into a space, which
        // is roughly "yyyy-MM-dd HH:mm" for ISO-like input.
        clean.replace("T", " ").take(16)
    }
}

@OptIn(ExperimentalTime::class)
fun formatDateStringRegional(isoString: String?): String {
    // Null or blank gives "-".
    if (isoString.isNullOrBlank()) return "-"
    val clean = isoString.trim()
    return try {
        val date = if (clean.contains("T")) {
            try {
                // Only the date is shown. With an offset, the instant is converted to the device
                // zone first, so the day shown can differ from the date written in the string.
                if (clean.endsWith("Z") || clean.contains("+")) {
                    // Gunakan timezone perangkat agar tanggal luar negeri terkonversi ke lokal
                    val timeZone = TimeZone.currentSystemDefault()
                    Instant.parse(clean).toLocalDateTime(timeZone).date
                } else {
                    LocalDateTime.parse(clean).date
                }
            } catch (e: Exception) {
                // If the 'T' string doesn't parse as a whole, its first 10 characters are retried
                // as a plain date.
                LocalDate.parse(clean.take(10))
            }
        } else {
            LocalDate.parse(clean.take(10))
        }

        val day = date.day.toString().padStart(2, '0')
        val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
        val month = monthNames.getOrNull(date.month.number) ?: date.month.name.take(3)
        val year = date.year

        "$day $month $year"
    } catch (e: Exception) {
        // The fallback reorders a "y-m-d" prefix into "d Mon y" without validating it, and a month
        // number past the list, such as 13, keeps its raw text.
        println("KeikoPOS-Error: formatDateStringRegional failed for '$isoString'")
        val parts = clean.take(10).split("-")
        if (parts.size == 3) {
            val y = parts[0]
            val m = parts[1].toIntOrNull() ?: 0
            val d = parts[2]
            val monthNames = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
            val month = monthNames.getOrNull(m) ?: parts[1]
            "$d $month $y"
        } else {
            clean.take(10)
        }
    }
}

fun formatCurrency(value: Double?): String {
    // A null value passes through to formatThousandSeparator, which returns "".
    return formatThousandSeparator(value)
}

fun formatNumber(value: Double?): String {
    return formatThousandSeparator(value)
}

fun formatInputNumber(value: Double?): String {
    if (value == null) return ""

    val isNeg = value < 0
    val absD = kotlin.math.abs(value)

    // Bulatkan ke 2 desimal maksimum secara presisi
    val multiplier = 100.0
    val cleanD = (kotlin.math.round(absD * multiplier) / multiplier)
    val epsilon = 1.0 / (2.0 * multiplier)

    val absStr = if (kotlin.math.abs(cleanD - cleanD.roundToLong()) < epsilon) {
        // Tidak ada desimal (mis. 4.0)
        cleanD.roundToLong().toString()
    } else {
        // Ada desimal
        var absIntPart = cleanD.toLong()
        var absDecPart = kotlin.math.round((cleanD - absIntPart) * multiplier).toLong()

        if (absDecPart >= multiplier.toLong()) {
            absIntPart += 1
            absDecPart = 0L
        }

        if (absDecPart == 0L) {
            absIntPart.toString()
        } else {
            val decStr = absDecPart.toString().padStart(2, '0').trimEnd('0')
            "$absIntPart.$decStr"
        }
    }

    return if (isNeg) "-$absStr" else absStr
}

fun formatDecimal(value: Double, decimals: Int = 2): String {
    // Bulatkan nilai absolut, tanda negatif ditambahkan kembali di akhir.

    val isNeg = value < 0
    val absD = kotlin.math.abs(value)

    // Hitung multiplier (10^decimals)
    val multiplier = 10.0.pow(decimals.toDouble())
    // Bulatkan magnitude ke 'decimals' desimal secara aman
    val cleanD = (kotlin.math.round(absD * multiplier) / multiplier)
    // decimals sets the step: the multiplier is 10^decimals and this tie window is half a step.
    // With decimals = 0 the multiplier is 1, every rounded value is whole, and the integer branch
    // is always taken.
    val epsilon = 1.0 / (2.0 * multiplier)

    val roundedLong = cleanD.roundToLong()
    val absStr = if (kotlin.math.abs(cleanD - roundedLong) < epsilon) {
        // Tidak ada bagian desimal yang signifikan (mis. 4.0)
        roundedLong.toString()
    } else {
        // Ada desimal
        var absIntPart = cleanD.toLong()
        // Ambil desimal: kalikan pecahan dengan multiplier dan bulatkan
        var absDecPart = kotlin.math.round((cleanD - absIntPart) * multiplier).toLong()

        // A fraction that rounds up to a full unit is carried into the whole part.
        if (absDecPart >= multiplier.toLong()) {
            absIntPart += 1
            absDecPart = 0L
        }

        // The fraction is padded to decimals digits before trailing zeros are trimmed, so 7
        // thousandths with decimals = 3 reads ".007".
        if (absDecPart == 0L) {
            absIntPart.toString()
        } else {
            // Padding dan trim trailing zeros
            val decStr = absDecPart.toString().padStart(decimals, '0').trimEnd('0')
            "$absIntPart.$decStr"
        }
    }

    // Only the whole part is grouped. For example, -1234.5 with decimals = 2 gives "1234.5": its
    // "1234" becomes "1,234", ".5" is appended, and the sign yields "-1,234.5".
    val intStr = absStr.substringBefore('.')
    val groupedStr = formatThousandSeparator(intStr) + absStr.substring(intStr.length)
    return if (isNeg) "-$groupedStr" else groupedStr
}

/**
 * Splits on single spaces only, so runs of spaces survive as empty words. Each word's first
 * character is title-cased when lowercase and the rest is left untouched: "hELLO world" gives
 * "HELLO World".
 */
fun String.toProperCase(): String {
    if (this.isEmpty()) return this

    return this.split(" ").joinToString(" ") { word ->
        if (word.isNotEmpty()) {
            val firstChar = word[0]
            val firstCharFormatted = if (firstChar.isLowerCase()) {
                firstChar.titlecase()
            } else {
                firstChar.toString()
            }
            firstCharFormatted + word.substring(1)
        } else {
            word
        }
    }
}

/**
 * Reads typed numbers in either grouping style by treating whichever of '.' or ',' comes last as
 * the decimal point and dropping the other separators. "1.234,56" and "1,234.56" both give
 * 1234.56, while "1,234" gives 1.234. Blank, sign-only or unparseable input gives 0.0 instead of
 * throwing.
 */
fun String.toDoubleLocale(): Double {
    val raw = this.trim()
    if (raw.isBlank()) return 0.0

    // Keep only digits, dot, comma and minus. Support negative numbers.
    var cleaned = raw.replace(Regex("[^0-9.,\\-]"), "")
    if (cleaned.isEmpty() || cleaned == "-") return 0.0

    // The last dot or comma is treated as the decimal separator
    val lastDot = cleaned.lastIndexOf('.')
    val lastComma = cleaned.lastIndexOf(',')
    val decIndex = Math.max(lastDot, lastComma)

    return try {
        if (decIndex == -1) {
            // No decimal separator, just strip non-digit characters but keep sign
            val intOnly = cleaned.replace(Regex("[^0-9\\-]"), "")
            intOnly.toDoubleOrNull() ?: 0.0
        } else {
            // Ensure we keep any leading minus sign
            val intPartRaw = cleaned.substring(0, decIndex)
            val fracPartRaw = cleaned.substring(decIndex + 1)

            val intPartDigits = intPartRaw.replace(Regex("[^0-9]"), "")
            val intPart = if (intPartDigits.isEmpty() || intPartDigits == "-") "0" else intPartDigits

            val fracPart = fracPartRaw.replace(Regex("[^0-9]"), "")

            // The sign counts only when the whole part starts with '-': in "-.5" the empty whole
            // part becomes "0", giving -0.5. A trailing separator, as in "5.", gives 5.0.
            val sign = if (intPartRaw.trimStart().startsWith("-")) "-" else ""
            val normalized = if (fracPart.isEmpty()) "$sign${intPart}.0" else "$sign$intPart.$fracPart"
            normalized.toDoubleOrNull() ?: 0.0
        }
    } catch (_: Exception) {
        0.0
    }
}

/** Receiver form of [formatThousandSeparator], as some screens call it: `price.formatThousandSeparator()`. */
@JvmName("formatThousandSeparatorOf")
fun Any?.formatThousandSeparator(): String = formatThousandSeparator(this)

/** Argument form of [String.toDoubleLocale], as some screens call it: `toDoubleLocale(text)`. */
@JvmName("toDoubleLocaleOf")
fun toDoubleLocale(value: String): Double = value.toDoubleLocale()

/** True for a number without sign, as typed: digits with at most one '.' or ',' ("12", "12.5", "12."). */
fun String.isPositiveDecimal(): Boolean = Regex("\\d+([.,]\\d*)?").matches(this)

/** Date and time of an ISO timestamp as "dd Mon yyyy HH:mm" ([formatDateTimeString]). */
fun formatIsoToDMYWithTime(iso: String?): String = formatDateTimeString(iso)
