/*
 * Shows field text as formatThousandSeparator renders it while the stored value stays unchanged,
 * and maps cursor offsets between the two strings. Both mapping directions rescan both strings
 * from the start on each call.
 */
package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class ThousandSeparatorTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text

        // Jika teks kosong, kembalikan apa adanya
        if (originalText.isEmpty()) {
            return TransformedText(text, OffsetMapping.Identity)
        }

        val formattedText = formatThousandSeparator(originalText)
        // Characters of the formatted text that don't match the next original character are separators
        val offsetMapping = object : OffsetMapping {
            // Returns the transformed position just after the offset-th matched character; with
            // original "1234" and formatted "1,234", offset 2 matches '1', skips ',', matches '2'
            // and returns 3.
            override fun originalToTransformed(offset: Int): Int {
                var originalIndex = 0
                var transformedIndex = 0
                while (originalIndex < offset && originalIndex < originalText.length &&
                    transformedIndex < formattedText.length
                ) {
                    if (formattedText[transformedIndex] == originalText[originalIndex]) originalIndex++
                    transformedIndex++
                }
                return transformedIndex
            }

            // Counts the original characters matched within the first offset transformed
            // characters; with the same strings, offset 2 gives 1 because ',' matches nothing.
            override fun transformedToOriginal(offset: Int): Int {
                var originalIndex = 0
                var transformedIndex = 0
                while (transformedIndex < offset && transformedIndex < formattedText.length) {
                    // The bound check stops reads past the original once every original character
                    // has been matched but formatted characters remain.
                    if (originalIndex < originalText.length &&
                        formattedText[transformedIndex] == originalText[originalIndex]
                    ) originalIndex++
                    transformedIndex++
                }
                return originalIndex
            }
        }

        return TransformedText(
            text = AnnotatedString(formattedText),
            offsetMapping = offsetMapping
        )
    }
}
