/*
 * Collects the fixed spacing, corner and size values used by the screens, the 600 dp width where
 * the wide layout begins, and card colours taken from the theme. Several objects expose the same
 * dp values under different names.
 */
package snr.keikopos.global

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spacing and corner sizes shared by the screens. */
object CommonUiDimens {
    val spacingXXs = 2.dp
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacingLg = 16.dp
    val spacingXl = 24.dp
    val pagePadding = 16.dp
    val cornerSm = 8.dp
    val radiusMedium = 12.dp
    val cornerRadiusLg = 16.dp
    val cornerLg = 20.dp

    /** True when the window is at least [WIDE_SCREEN_MIN_WIDTH] wide. */
    fun isWideScreen(): Boolean = AppState.isWideScreen()
}

/** Window width from which screens use the wide (tablet/desktop) layout. */
val WIDE_SCREEN_MIN_WIDTH = 600.dp

/** Short spacing names some screens use. */
object Spacing {
    /**
     * m and l equal spacingMd and spacingLg.
     */
    val m = 12.dp
    val l = 16.dp
    val xxxl = 32.dp
}

/** Fixed sizes some screens use. */
object Dimens {
    val PaddingTiny = 2.dp
    val PaddingSmall = 4.dp
    val branding_icon_navbar = 40.dp
}

/** Colours of cards, taken from the theme. */
object CommonUiColors {
    /**
     * These getters read the current theme on every access, so they follow theme changes, but they
     * can only be read during composition.
     */
    val cardBackground: Color @Composable get() = MaterialTheme.colorScheme.surface
    val divider: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
}
