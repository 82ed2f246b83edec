/*
 * Declares the severity levels of toast messages and the preset icon and tint of each dialog type,
 * with the warning and critical tints taken from the app theme.
 */
package snr.keikopos.global

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import snr.keikopos.theme.ErrorSoft
import snr.keikopos.theme.OrangeMaterial

/** Level of a toast message; [CustomToastSnackbar] picks colour, icon and title from it. */
enum class ToastLevel {
    Success, Info, Warning, Danger;

    /**
     * Error is a getter alias, not a fifth entry, so entries and when-branches see only four
     * values and ToastLevel.Error is the same object as Danger.
     */
    companion object {
        /** Some screens call the danger level Error. */
        val Error: ToastLevel get() = Danger
    }
}

/** Preset icon and tint of a [CustomDialog]; [Color.Unspecified] means the theme primary. */
enum class DialogType(val icon: ImageVector?, val tint: Color) {
    INFO(Icons.Outlined.Info, Color.Unspecified),
    WARNING(Icons.Outlined.WarningAmber, OrangeMaterial),
    CRITICAL(Icons.Outlined.ErrorOutline, ErrorSoft),
    QUESTION(Icons.AutoMirrored.Outlined.HelpOutline, Color.Unspecified)
}
