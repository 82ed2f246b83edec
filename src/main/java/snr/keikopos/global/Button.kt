/*
 * Provides the shared buttons: filled, outlined and icon buttons, each wrapped in WithTooltip so a
 * description shows on hover. Every button accepts several parameter names for the same setting.
 * Each setting is resolved with an elvis chain, where the first non-null name wins. WithTooltip
 * adds nothing when the resolved tooltip is null or blank.
 */
package snr.keikopos.global

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Shows [text] as a hover tooltip over [content]; without text, just the content. */
@Composable
internal fun WithTooltip(text: String?, content: @Composable () -> Unit) {
    // Blank or null text returns the bare content, so no TooltipArea and no hover handling is
    // added.
    if (text.isNullOrBlank()) return content()
    // The tooltip appears after 500 ms of hover, 16 dp below the cursor, on the inverse surface
    // colour.
    TooltipArea(
        tooltip = {
            Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.inverseSurface, shadowElevation = 4.dp) {
                Text(text, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp))
    ) { content() }
}

/**
 * Filled button with optional leading icon, a spinner while loading and a hover tooltip.
 * The other parameters are names some screens use for the same things: the label is [text] ?: [label];
 * the tooltip is the first description given ([label] too, when [text] is set).
 */
@Composable
fun CustomButton(
    text: String? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: ImageVector? = null,
    containerColor: Color? = null,
    contentColor: Color? = null,
    label: String? = null,
    isEnabled: Boolean? = null,
    loading: Boolean? = null,
    color: Color? = null,
    leadingIcon: ImageVector? = null,
    leadIcon: ImageVector? = null,
    fullWidth: Boolean = false,
    tooltip: String? = null,
    hint: String? = null,
    contentDescription: String? = null,
    description: String? = null,
    supportingText: String? = null,
    accessibilityDescription: String? = null,
    accessibilityLabel: String? = null
) {
    // An explicit loading value wins even when it is false. For example, loading = false with
    // isLoading = true leaves the button idle.
    val busy = loading ?: isLoading
    val fill = containerColor ?: color ?: MaterialTheme.colorScheme.primary
    // An explicit contentColor wins. Otherwise the theme's content colour for the fill is used,
    // and white when that comes back Unspecified.
    val ink = contentColor ?: contentColorFor(fill).takeIf { it != Color.Unspecified } ?: Color.White
    val leading = icon ?: leadingIcon ?: leadIcon
    // label becomes the tooltip only when text is set and no other description is given, because
    // without text the label is the visible caption. For example, text = "Save" with label = "Save
    // order" shows "Save" with the tooltip "Save order".
    WithTooltip(tooltip ?: hint ?: description ?: supportingText ?: contentDescription ?: accessibilityDescription ?: accessibilityLabel ?: label.takeIf { text != null }) {
        Button(
            onClick = onClick,
            modifier = if (fullWidth) modifier.fillMaxWidth() else modifier,
            enabled = (isEnabled ?: enabled) && !busy,
            colors = ButtonDefaults.buttonColors(containerColor = fill, contentColor = ink)
        ) {
            // The spinner takes the icon's place at the same 18 dp size plus 8 dp gap, so the
            // label does not move when loading starts or ends.
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = ink, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            } else if (leading != null) {
                Icon(leading, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            // With neither text nor label the caption is empty, leaving only the icon or spinner.
            Text(text ?: label ?: "", maxLines = 1)
        }
    }
}

/**
 * Outlined button with optional leading icon and hover tooltip. [onClick] may be null (the button
 * then does nothing); [label] and [leadingIcon] are other names for [text] and [icon].
 */
@Composable
fun CustomOutlinedButton(
    text: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    contentColor: Color = Color.Unspecified,
    containerColor: Color = Color.Transparent,
    label: String? = null,
    leadingIcon: ImageVector? = null,
    contentDescription: String? = null,
    accessibilityLabel: String? = null,
    tooltip: String? = null
) {
    // Unspecified marks "not given" here, and falls back to the theme's primary colour.
    val ink = if (contentColor != Color.Unspecified) contentColor else MaterialTheme.colorScheme.primary
    val leading = icon ?: leadingIcon
    WithTooltip(tooltip ?: contentDescription ?: accessibilityLabel) {
        OutlinedButton(
            onClick = { onClick?.invoke() },
            modifier = modifier,
            colors = ButtonDefaults.outlinedButtonColors(containerColor = containerColor, contentColor = ink)
        ) {
            if (leading != null) {
                Icon(leading, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text ?: label ?: "", maxLines = 1)
        }
    }
}

/**
 * Icon button with hover tooltip. The extra parameters are names some screens use for the same
 * things (icon, click, tint, size); [text] is shown as the tooltip.
 */
@Composable
fun CustomIconButton(
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color? = null,
    size: Dp? = null,
    iconSize: Dp = 24.dp,
    tooltip: String? = null,
    imageVector: ImageVector? = null,
    onDirect: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    tintColor: Color? = null,
    iconTint: Color? = null,
    iconColor: Color? = null,
    buttonSize: Dp? = null,
    iconPadding: Dp? = null,
    padding: Dp? = null,
    containerColor: Color? = null,
    text: String? = null,
    textColor: Color? = null,
    tooltipText: String? = null,
    description: String? = null,
    accessibilityDescription: String? = null,
    accessibilityLabel: String? = null
) {
    // The first non-null tint name wins. With none, the icon takes the content colour for
    // containerColor when one is given, else the surrounding LocalContentColor.
    val ink = tint ?: tintColor ?: iconTint ?: iconColor ?: textColor
        ?: (if (containerColor != null) contentColorFor(containerColor) else LocalContentColor.current)
    // With neither icon nor imageVector the composable returns before drawing anything, so no
    // button and no tooltip appear.
    val vector = icon ?: imageVector ?: return
    WithTooltip(tooltip ?: tooltipText ?: text ?: description ?: accessibilityDescription ?: accessibilityLabel) {
        IconButton(
            onClick = { (onClick ?: onDirect ?: onAction)?.invoke() },
            modifier = modifier.size(size ?: buttonSize ?: 40.dp),
            colors = IconButtonDefaults.iconButtonColors(containerColor = containerColor ?: Color.Transparent, contentColor = ink)
        ) {
            // Padding is applied outside the icon size. For example, padding = 4 dp with the
            // default 24 dp icon takes 32 dp inside the 40 dp button.
            Icon(vector, contentDescription, Modifier.padding(iconPadding ?: padding ?: 0.dp).size(iconSize), tint = ink)
        }
    }
}
