/*
 * Draws a small badge: a rounded surface filled with a light tint of the badge colour, outlined in
 * the full colour, around small text. The alias parameters are folded into locals that shadow the
 * originals, so the rest of the body only sees the resolved values.
 */
package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
fun BadgeBox(
    text: String,
    color: Color? = null,
    textColor: Color? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    // Other names some screens use for color, textColor and fontSize
    containerColor: Color? = null,
    backgroundColor: Color? = null,
    contentColor: Color? = null,
    textSize: TextUnit = TextUnit.Unspecified
) {
    // The first non-null value wins, ending at the theme primary; the text colour then falls back
    // to this resolved colour.
    val color = color ?: containerColor ?: backgroundColor ?: MaterialTheme.colorScheme.primary
    val textColor = textColor ?: contentColor ?: color
    // textSize takes precedence whenever it is specified: textSize 10.sp with fontSize 12.sp gives
    // 10.sp.
    val fontSize = if (textSize != TextUnit.Unspecified) textSize else fontSize
    // The fill is the colour at 15% alpha composited over the theme surface, giving an opaque tint
    // rather than a see-through background.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.15f)
            .compositeOver(MaterialTheme.colorScheme.surface),
        modifier = Modifier.padding(end = 2.dp),
        border = BorderStroke(0.5.dp, color)
    ) {
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = if (fontSize != TextUnit.Unspecified) fontSize else MaterialTheme.typography.labelSmall.fontSize,
                fontWeight = fontWeight ?: MaterialTheme.typography.labelSmall.fontWeight
            ),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}
