/*
 * Provides the shared layout pieces for screens: window roots, cards, top bars, banners, tabs and
 * menu tiles, all drawn from MaterialTheme colours and CommonUiDimens spacing. The two roots,
 * CommonGradientBackground and ResponsiveScaleBox, measure the window with BoxWithConstraints and
 * push the wide or narrow result into AppState, where other code reads it. Cards are built on
 * CommonSurfaceCard, and CommonTopAppBar sits inside CommonTopBarGradient. Several components take
 * alternative parameter names, resolved by elvis chains in which the first non-null wins.
 */
package snr.keikopos.global

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Full-window backdrop: a soft vertical gradient of the theme colours. Reports the window width to [AppState]. */
@Composable
fun CommonGradientBackground(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // The top colour is primary at 8% alpha composited over the background, so the gradient runs
    // between two opaque colours and fades into plain background at the bottom.
    BoxWithConstraints(
        modifier = modifier.background(
            Brush.verticalGradient(listOf(colors.primary.copy(alpha = 0.08f).compositeOver(colors.background), colors.background))
        ),
        contentAlignment = contentAlignment
    ) {
        // The threshold is inclusive: 600 dp counts as wide, 599 dp as narrow.
        val wide = maxWidth >= WIDE_SCREEN_MIN_WIDTH
        // SideEffect writes the flag only after the composition has been applied, so composition
        // itself never changes shared state. AppState ignores writes that repeat the current
        // value.
        SideEffect { AppState.setWideScreen(wide) }
        // Content runs inside the BoxWithConstraints scope, so it can align its children with
        // contentAlignment.
        content()
    }
}

/** Root of every full-screen binding: fills the window and reports its width to [AppState]. */
@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    // Fills the whole window with no background of its own, and applies the same width rule and
    // SideEffect report as CommonGradientBackground.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= WIDE_SCREEN_MIN_WIDTH
        SideEffect { AppState.setWideScreen(wide) }
        content()
    }
}

/** A card surface; clickable when [onClick] is given. [color] and [backgroundColor] are other names for [containerColor]. */
@Composable
fun CommonSurfaceCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color? = null,
    shape: Shape = MaterialTheme.shapes.medium,
    color: Color? = null,
    backgroundColor: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // color beats backgroundColor, which beats containerColor. So either alias overrides the theme
    // surface default, even when containerColor is also passed.
    val fill = color ?: backgroundColor ?: containerColor
    // Without an explicit contentColor, text and icons take the theme's content colour for the
    // resolved fill.
    val tint = contentColor ?: contentColorFor(fill)
    // Only the clickable Surface overload is used when onClick is given, so a plain card gets no
    // click handling or ripple.
    if (onClick != null) {
        Surface(onClick, modifier, shape = shape, color = fill, contentColor = tint, tonalElevation = 1.dp, shadowElevation = 1.dp, content = content)
    } else {
        Surface(modifier, shape = shape, color = fill, contentColor = tint, tonalElevation = 1.dp, shadowElevation = 1.dp, content = content)
    }
}

/** A surface the user can drag by any free spot, used as the body of dialogs. */
@Composable
fun CommonDraggableSurface(
    modifier: Modifier = Modifier,
    shape: Shape,
    color: Color,
    content: @Composable () -> Unit
) {
    // The offset is remembered per surface instance. It survives recomposition but starts again at
    // zero when the surface leaves and re-enters composition, for example when a dialog is
    // reopened.
    var offset by remember { mutableStateOf(Offset.Zero) }
    Surface(
        modifier = modifier
            .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
            .pointerInput(Unit) {
                // pointerInput keyed on Unit starts the gesture detector once and never restarts
                // it. This is enough because it only writes the offset state.
                detectDragGestures { change, drag ->
                    change.consume()
                    // Drag deltas accumulate with no bounds, so the total offset is the sum of
                    // every drag since the surface appeared.
                    offset += drag
                }
            },
        shape = shape,
        color = color,
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
        content = content
    )
}

/** Gradient band behind a top bar: [topBar] if given, then [content]. */
@Composable
fun CommonTopBarGradient(
    modifier: Modifier = Modifier,
    topBar: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier.fillMaxWidth().background(
            Brush.horizontalGradient(listOf(colors.primary.copy(alpha = 0.18f), colors.surface))
        )
    ) {
        // The top bar, when given, is placed above the content in the same gradient column.
        topBar?.invoke()
        content()
    }
}

/** Top bar with title, optional subtitle and back button. [onBackClick] is another name for [onBack]. */
@Composable
fun CommonTopAppBar(
    title: String,
    subtitle: String? = null,
    onBackClick: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // When both are passed, onBack wins over onBackClick. With neither, no back button is drawn.
    val back = onBack ?: onBackClick
    CommonTopBarGradient {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (back != null) {
                IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
            }
            // weight(1f) gives the title column all width left after the back button and actions,
            // so the actions sit at the end. Long titles are cut to one line.
            Column(Modifier.weight(1f).padding(start = CommonUiDimens.spacingSm)) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
            }
            actions()
        }
    }
}

/** Header with back button, title and subtitle, for screens without a top bar. */
@Composable
fun LocalHeaderSection(title: String, subtitle: String, onBack: () -> Unit) {
    // Always shows a back button, because onBack is required here.
    CommonTopAppBar(title = title, subtitle = subtitle, onBack = onBack)
}

/**
 * Card with a header row (title, subtitle, badges, expand arrow) and a body shown while expanded.
 * The header toggles through [onExpand] or [onExpandedChange], whichever the caller gives.
 */
@Composable
fun CommonExpandableCard(
    title: String,
    subtitle: String? = null,
    isExpanded: Boolean,
    onExpand: (() -> Unit)? = null,
    onExpandedChange: ((Boolean) -> Unit)? = null,
    badges: (@Composable () -> Unit)? = null,
    metrics: (@Composable () -> Unit)? = null,
    details: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null
) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(CommonUiDimens.spacingMd)) {
            // onExpand wins: when it is given, its invocation yields Unit, so the elvis never
            // reaches onExpandedChange. Otherwise onExpandedChange receives the toggled value. The
            // card keeps no state of its own, so the caller must flip isExpanded.
            Row(
                Modifier.fillMaxWidth().clickable { onExpand?.invoke() ?: onExpandedChange?.invoke(!isExpanded) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    if (subtitle != null) {
                        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                badges?.invoke()
                Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
            }
            // Metrics are shown whether or not the card is expanded, spread across the row with
            // SpaceBetween.
            metrics?.let {
                Row(Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.SpaceBetween) { it() }
            }
            // The body animates in and out. It always starts with a divider, then shows details,
            // content and the end-aligned actions in that order.
            AnimatedVisibility(isExpanded) {
                Column(Modifier.padding(top = CommonUiDimens.spacingSm)) {
                    HorizontalDivider()
                    details?.invoke()
                    content?.invoke()
                    actions?.let {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { it() }
                    }
                }
            }
        }
    }
}

/** Label over value, for a summary row. */
@Composable
fun CommonSummaryInfo(label: String, value: String, alignEnd: Boolean = false) {
    // alignEnd right-aligns both lines, for a value column at the end of a row.
    Column(horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** One line of an item list: name, quantity and subtotal. */
@Composable
fun CommonItemDetailRow(name: String, quantity: Double?, subtotal: Double?) {
    Row(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXXs), verticalAlignment = Alignment.CenterVertically) {
        // The name takes the remaining width and ends with an ellipsis, so quantity and subtotal
        // always stay visible.
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Quantity and subtotal may be null. Both are passed as they are to
        // formatThousandSeparator, with the quantity prefixed by "x".
        Text("x${formatThousandSeparator(quantity)}", Modifier.padding(horizontal = CommonUiDimens.spacingSm), style = MaterialTheme.typography.bodySmall)
        Text(formatThousandSeparator(subtotal), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

/** Small icon action, e.g. delete in a card. */
@Composable
fun CommonIconAction(icon: ImageVector, contentDescription: String, onDelete: () -> Unit, tint: Color = LocalContentColor.current) {
    // The callback runs on any click, whatever the icon shows.
    IconButton(onClick = onDelete) { Icon(icon, contentDescription, tint = tint) }
}

/** Small text action in a card. */
@Composable
fun CommonTextAction(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text) }
}

/** Red banner with an error message. */
@Composable
fun CommonErrorBanner(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(CommonUiDimens.cornerSm))
            .padding(CommonUiDimens.spacingMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.ErrorOutline, null, tint = MaterialTheme.colorScheme.onErrorContainer)
        Text(
            message,
            Modifier.padding(start = CommonUiDimens.spacingSm),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** One tab of a [ModernTab]. */
data class ModernTabItem(val key: String, val label: String, val icon: ImageVector)

/**
 * Row of tabs with icons. Callers name the parts either tabs/selectedTab/onTabSelected or
 * items/selectedValue/onValueChange.
 */
@Composable
fun ModernTab(
    tabs: List<ModernTabItem> = emptyList(),
    selectedTab: String = "",
    onTabSelected: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    showContainer: Boolean = true,
    items: List<ModernTabItem>? = null,
    selectedValue: String? = null,
    onValueChange: ((String) -> Unit)? = null
) {
    // items, selectedValue and onValueChange each win over their tabs, selectedTab and
    // onTabSelected counterparts when given.
    val all = items ?: tabs
    val selected = selectedValue ?: selectedTab
    val select = onValueChange ?: onTabSelected
    // When scrollable, the row scrolls horizontally and each tab takes its natural width.
    // Otherwise the row fills the width and each tab gets an equal share through weight(1f).
    val rowModifier = if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier.fillMaxWidth()
    Surface(
        modifier,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        color = if (showContainer) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent
    ) {
        Row(rowModifier.padding(CommonUiDimens.spacingXXs)) {
            all.forEach { tab ->
                val isSelected = tab.key == selected
                Tab(
                    selected = isSelected,
                    onClick = { select(tab.key) },
                    modifier = (if (scrollable) Modifier else Modifier.weight(1f))
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.surface else Color.Transparent,
                            RoundedCornerShape(CommonUiDimens.cornerSm)
                        ),
                    text = { Text(tab.label, maxLines = 1) },
                    icon = { Icon(tab.icon, null, Modifier.size(18.dp)) },
                    selectedContentColor = MaterialTheme.colorScheme.primary,
                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Menu tile: icon, title, description and badges. [statusBadges] and [containerColor] are the
 * names one menu grid uses for [badges] and the tile colour.
 */
@Composable
fun MenuCard(
    title: String,
    description: String,
    icon: ImageVector,
    badges: List<String> = emptyList(),
    statusBadges: List<String>? = null,
    tint: Color = Color.Unspecified,
    containerColor: Color? = null,
    maxLines: Int = 2,
    onClick: () -> Unit
) {
    // Unspecified tint falls back to primary. The same tint colours the icon, its 12% alpha tile
    // and the badges.
    val iconTint = if (tint != Color.Unspecified) tint else MaterialTheme.colorScheme.primary
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor ?: MaterialTheme.colorScheme.surface),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(Modifier.padding(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).background(iconTint.copy(alpha = 0.12f), RoundedCornerShape(CommonUiDimens.cornerSm)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, tint = iconTint) }
            Column(Modifier.weight(1f).padding(start = CommonUiDimens.spacingMd)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Start
                )
                // statusBadges wins whenever it is non-null, even if empty. So statusBadges =
                // emptyList() hides the badges while badges is non-empty.
                val shown = statusBadges ?: badges
                if (shown.isNotEmpty()) {
                    Row(Modifier.padding(top = CommonUiDimens.spacingXs)) {
                        // Each badge string is passed to BadgeBox together with the icon tint.
                        shown.forEach { BadgeBox(it, iconTint) }
                    }
                }
            }
        }
    }
}
