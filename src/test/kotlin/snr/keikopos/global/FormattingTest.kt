/*
 * Pins the shared number, date and text formatters and the thousand-separator visual
 * transformation by example. Each test is a table of inputs against expected strings, so a change
 * to rounding, parsing, month names or cursor mapping shows up as one failing assertion.
 */
package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import kotlin.test.Test
import kotlin.test.assertEquals

class FormattingTest {
    @Test
    fun `numbers are grouped by thousands with at most two decimals`() {
        assertEquals("1,234,567.5", formatThousandSeparator(1234567.5))
        assertEquals("1,234.57", formatThousandSeparator(1234.567))      // numbers are rounded
        assertEquals("1,234.12", formatThousandSeparator("1234.129"))    // typed text is cut
        assertEquals("-1,234.5", formatThousandSeparator(-1234.5))
        assertEquals("4", formatThousandSeparator(4.0))
        // Text that already has commas is accepted as grouped input and comes back unchanged.
        assertEquals("1,234", formatThousandSeparator("1,234"))
        // Leading zeros in text are dropped.
        assertEquals("7", formatThousandSeparator("007"))
        // Both null and NaN give an empty string, not "0".
        assertEquals("", formatThousandSeparator(null))
        assertEquals("", formatThousandSeparator(Double.NaN))
        assertEquals("1,234.6", formatDecimal(1234.5678, 1))
        assertEquals("1,235", formatDecimal(1234.5678, 0))
        // The input form has no grouping, so it can be put back into an edit field and parsed
        // again.
        assertEquals("1234.5", formatInputNumber(1234.5))
    }

    @Test
    fun `the last dot or comma starts the decimals when parsing`() {
        assertEquals(1234.5, "1.234,5".toDoubleLocale())
        assertEquals(1234.5, "1,234.5".toDoubleLocale())
        // A lone comma followed by three digits is still taken as the decimal mark, so "1,234"
        // parses to 1.234, not 1234, even though the formatter accepts the same text as grouped.
        assertEquals(1.234, "1,234".toDoubleLocale())
        assertEquals(-12.5, "-12,5".toDoubleLocale())
        // Non-numeric text such as a currency prefix is skipped, and empty or unparseable text
        // gives 0.0 instead of throwing.
        assertEquals(5000.0, "Rp 5000".toDoubleLocale())
        assertEquals(0.0, "".toDoubleLocale())
        assertEquals(0.0, "abc".toDoubleLocale())
    }

    @Test
    fun `dates show Indonesian month names`() {
        assertEquals("03 Mei 2024 14:07", formatDateTimeString("2024-05-03T14:07:09"))
        assertEquals("01 Agu 2024 09:05", formatDateTimeString("2024-08-01 09:05:00.123"))
        assertEquals("25 Des 2024", formatDateTimeString("2024-12-25"))
        // Blank input gives "-", while text that is not a date comes back unchanged.
        assertEquals("-", formatDateTimeString(" "))
        assertEquals("abc", formatDateTimeString("abc"))
        assertEquals("31 Okt 2024", formatDateStringRegional("2024-10-31T23:00:00"))
        assertEquals("30 Feb 2024", formatDateStringRegional("2024-02-30"))   // invalid day: split fallback
        assertEquals("Budi Santoso", "budi santoso".toProperCase())
    }

    @Test
    fun `thousand separator transformation maps the cursor around the commas`() {
        val t = ThousandSeparatorTransformation().filter(AnnotatedString("1234567"))
        assertEquals("1,234,567", t.text.text)
        // Original offset 4, after "1234", maps to 5 in "1,234,567" because one comma comes before
        // it; offset 7 maps to 9, past both commas.
        assertEquals(5, t.offsetMapping.originalToTransformed(4))
        assertEquals(9, t.offsetMapping.originalToTransformed(7))
        // Transformed offset 2, just after "1,", maps back to 1 because the comma has no place in
        // the original text; 9 maps back to 7.
        assertEquals(1, t.offsetMapping.transformedToOriginal(2))
        assertEquals(7, t.offsetMapping.transformedToOriginal(9))
        // Only the integer part is grouped, and the decimals pass through as typed.
        assertEquals("1,234.5", ThousandSeparatorTransformation().filter(AnnotatedString("1234.5")).text.text)
    }
}
