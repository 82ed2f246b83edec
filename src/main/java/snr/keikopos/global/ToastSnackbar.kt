/*
 * Draws a snackbar's message as a colored toast card whose icon, heading and tint depend on a
 * severity level. It reads the wide-screen flag from AppState to size the card, picks a color,
 * icon and title for the level, then places the icon beside a column holding the title and the
 * message.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A non-null toastLevel overrides level: with level = Info and toastLevel = Danger, the card shows
 * the Error icon and title.
 */
@Composable
fun CustomToastSnackbar(
    data: SnackbarData,
    level: ToastLevel = ToastLevel.Info,
    toastLevel: ToastLevel? = null
) {
    val isWideScreen by AppState.isWideScreenState()

    // Warning and Danger share the same error color and alpha, so only their icon and title tell
    // them apart.
    val (color, icon, title) = when(toastLevel ?: level) {
        ToastLevel.Success -> Triple(
            MaterialTheme.colorScheme.primary.copy(alpha=0.5f),
            Icons.Default.CheckCircle, "Sukses"
        )
        ToastLevel.Info -> Triple(
            MaterialTheme.colorScheme.secondary.copy(alpha=0.6f),
            Icons.Default.Info, "Info"
        )
        ToastLevel.Warning -> Triple(
            MaterialTheme.colorScheme.error.copy(alpha=0.6f),
            Icons.Default.Warning, "Peringatan"
        )
        ToastLevel.Danger -> Triple(
            MaterialTheme.colorScheme.error.copy(alpha=0.6f),
            Icons.Default.Error, "Error"
        )
    }

    // Padding is applied before the width fraction, so the fraction is taken of the space left
    // after it: in a 400dp-wide slot on a wide screen the card is (400 - 16) * 0.5 = 192dp.
    val widthFraction = if (isWideScreen) 0.5f else 1f

    Box(
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(widthFraction)
            .wrapContentHeight()
    ) {
        // The background comes before the inner padding so the rounded fill also covers the 20dp
        // and 16dp margins around the content.
        Row(
            modifier = Modifier
                .background(color, shape = MaterialTheme.shapes.medium)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = "",
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(16.dp))
            // Weight gives the text column whatever width remains after the 28dp icon and 16dp
            // spacer, so a long message wraps inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                // Only the message from the snackbar visuals is shown; any action label in the
                // data is not rendered.
                Text(
                    text = data.visuals.message,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
