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
 * Equality and hashing of this data class include the callback lambdas, which compare by
 * reference, so two instances are equal only when they share the same lambda instances.
 */
data class MainScreen(
    val selectedItem: NavigationItem? = null,
    val onNavigateTransactionDetail: (NotificationData.TransactionDataMessageData) -> Unit = {},
    val onNavigateReportDetail: (String, String, Long) -> Unit = { _, _, _ -> },
    val isFromNotification: Boolean = false,
) : Screen {
    /**
     * Renders the bottom navigation bar when navigation rail mode is disabled.
     */
    @Composable
    private fun navigationBarSection(
        useNavigationRail: Boolean,
        horizontalPadding: Dp,
        visibleNavigationItems: List<NavigationItem>,
        selectedItem: State<NavigationItem?>,
    ) {
        // When the rail is in use, nothing is rendered here.
        if (!useNavigationRail) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = horizontalPadding, vertical = CommonUiDimens.spacingXXs),
                contentAlignment = Alignment.Center,
            ) {
                NavigationBar(
                    containerColor = Color.Transparent,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    content = {
                        navigationBarContent(
                            visibleNavigationItems = visibleNavigationItems,
                            selectedItem = selectedItem,
                        )
                    },
                )
            }
        }
    }

    /**
     * Renders the navigation rail items, centered vertically, one per visible navigation item.
     */
    @Composable
    private fun ColumnScope.navigationRailContent(
        visibleNavigationItems: List<NavigationItem>,
        isWideScreen: State<Boolean>,
        selectedItem: State<NavigationItem?>,
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            visibleNavigationItems.forEach { item ->
                val railItemModifier = if (isWideScreen.value) {
                    // Extra vertical spacing between rail items applies only on wide screens.
                    Modifier.padding(vertical = 8.dp)
                } else {
                    Modifier
                }
                // The report item also counts as selected while the dashboard is shown
                val isSelected = if (item == NavigationItem.Laporan) {
                    selectedItem.value == item ||
                        selectedItem.value == NavigationItem.Dashboard
                } else {
                    selectedItem.value == item
                }
                val railItemColors = NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    indicatorColor = MaterialTheme.colorScheme.primary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Keyed on the ordinal so that if the visible list changes and a different item
                // lands in this position, a new click lambda for that item is created instead of
                // reusing the previous item's.
                val onItemClick = remember(item.ordinal) {
                    { AppState.setSelectedNavigationItem(item) }
                }
                NavigationRailItem(
                    selected = isSelected,
                    onClick = onItemClick,
                    icon = {
                        navigationItemIcon(item)
                    },
                    modifier = railItemModifier,
                    label = {
                        navigationItemLabel(item)
                    },
                    colors = railItemColors,
                )
            }
        }
    }

    /**
     * Renders the shared icon content for one navigation item.
     */
    @Composable
    private fun navigationItemIcon(item: NavigationItem) {
        Icon(
            painter = painterResource(item.icon),
            contentDescription = item.title,
            tint = Color.Unspecified,
        )
    }

    /**
     * Renders the shared label text for one navigation item.
     */
    @Composable
    private fun navigationItemLabel(item: NavigationItem) {
        Text(text = item.title)
    }

    private fun Int.quarterHeight(): Int {
        // Integer division truncates toward zero, for example 10 gives 2 and 3 gives 0.
        return this / 4
    }

    private fun Int.negativeQuarterHeight(): Int {
        // Negation happens before the division, and truncation toward zero makes the result the
        // exact negative of quarterHeight, for example 10 gives -2.
        return -this / 4
    }

    private fun Int.quarterWidth(): Int {
        return this / 4
    }

    private fun Int.negativeQuarterWidth(): Int {
        return -this / 4
    }
}
