package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.data.SessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.formatDateStringRegional
import kotlin.text.isNotBlank

class MainScreen : Screen {

    /**
     * Draws two rows: app name, version and selected item title, then the company name with
     * optional badges.
     */
    @Composable
    private fun HeaderContent(
        appVersion: String,
        selectedItem: NavigationItem,
        isWideScreen: Boolean,
        perusahaanName: String,
        sessionManager: SessionManager
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically // Ensures vertical alignment
            ) {
                Text(
                    text = "KeikoPOS",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The leading space in " v" spaces the version apart from the app name.
                Text(
                    text = " v$appVersion", // The version string
                    modifier = Modifier
                        .padding(start = 4.dp, top = 8.dp) // Adjusts position slightly down and adds space
                    ,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), // Adjusts color slightly
                    style = MaterialTheme.typography.labelSmall // Smaller style for version text
                )
                // The leading " : " separates the title from the version text, so only the title
                // should change here.
                Text(
                    text = " : ${selectedItem.title}", // Title of the selected navigation item
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The extra gap between the two rows is added only when the screen is not wide.
            if (!isWideScreen) {
                Spacer(modifier = Modifier.height(4.dp))
            }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start, // Align items to the left
                verticalAlignment = Alignment.CenterVertically // Ensures vertical alignment
            ) {
                Text(
                    text = perusahaanName,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // A null or blank type shows neither the badge nor its spacer, so no gap is left
                // after the name.
                sessionManager.muType?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(8.dp))
                    BadgeBox(it, MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.onSurface)
                }
                // Same rule for the expiry value, so formatDateStringRegional only ever gets a
                // non-blank string.
                sessionManager.muExpired?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(4.dp))
                    BadgeBox(formatDateStringRegional(it), MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }


}
