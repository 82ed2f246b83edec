/*
 * Defines the constructor of the main Voyager `Screen`. It can carry a preselected navigation
 * item, a callback that receives transaction notification data, a callback taking two strings and
 * a `Long`, and a flag marking whether the screen was opened from a notification.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens

/**
 * Every parameter has a default: no preselected item, no-op callbacks and `isFromNotification`
 * false, so `MainScreen()` builds a valid screen. Being a data class, its equality and hash use
 * all four properties, and the two lambdas compare by identity.
 */
data class MainScreen(
    val selectedItem: NavigationItem? = null,
    val onNavigateTransactionDetail: (NotificationData.TransactionDataMessageData) -> Unit = {},
    val onNavigateReportDetail: (String, String, Long) -> Unit = { _, _, _ -> },
    val isFromNotification: Boolean = false,
) : Screen {
    // The members of this piece stand in MainScreen.kt; this constructor belongs to another design.
}
