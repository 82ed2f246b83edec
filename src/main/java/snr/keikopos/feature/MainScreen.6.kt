package snr.keikopos.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonTopBarGradient

// This file shows one section of the MainScreen class: the top bar and the bottom navigation bar
// builders. Members declared in other sections that this part uses, shown by signature:
// private fun readWideScreen(isWideScreenState: State<Boolean>): Boolean
// private fun readSelectedItem(selectedItemState: State<NavigationItem>): NavigationItem
// @Composable private fun topAppBarTitle(appVersion: String, selectedItemState: State<NavigationItem>, isWideScreenState: State<Boolean>, perusahaanName: String, sessionManager: SessionManager)
// @Composable private fun topAppBarActions(dateTimeState: MutableState<String>, sessionManager: SessionManager, navigator: Navigator, isSyncingState: State<Boolean>, unsyncedCountState: State<Int>, isWideScreenState: State<Boolean>, terminalIdState: MutableState<String>, apiCLOUDVPSState: MutableState<String>, locationLabelState: MutableState<String>, userIdState: MutableState<String>, userNameState: MutableState<String>, showHelpState: MutableState<Boolean>, rowScope: RowScope)
@Suppress("DEPRECATION")
data class MainScreen(
    val user: User,
    val route: String = NavigationItem.Menu.route
) : Screen {

    /**
     * Builds the top bar itself. The title and actions are delegated to topAppBarTitle and
     * topAppBarActions, which receive the same state holders unchanged.
     */
    @Composable
    private fun topAppBarContent(
        isLandscape: Boolean,
        isWideScreenState: State<Boolean>,
        appVersion: String,
        selectedItemState: State<NavigationItem>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTimeState: MutableState<String>,
        navigator: Navigator,
        isSyncingState: State<Boolean>,
        unsyncedCountState: State<Int>,
        terminalIdState: MutableState<String>,
        apiCLOUDVPSState: MutableState<String>,
        locationLabelState: MutableState<String>,
        userIdState: MutableState<String>,
        userNameState: MutableState<String>,
        showHelpState: MutableState<Boolean>
    ) {
        // The container is transparent so the gradient drawn by CommonTopBarGradient shows behind
        // the title and actions.
        TopAppBar(
            title = {
                topAppBarTitle(
                    appVersion = appVersion,
                    selectedItemState = selectedItemState,
                    isWideScreenState = isWideScreenState,
                    perusahaanName = perusahaanName,
                    sessionManager = sessionManager
                )
            },
            modifier = if (isWideScreenState.value && isLandscape) {  // Match landscape condition
                // This must stay the same condition as the gradient wrapper in commonTopBar, or
                // the bar and its background will differ in height.
                Modifier // Default height
            } else {
                // A narrow or portrait layout always gets a fixed 120dp bar. Title or action
                // content taller than that is not given more room.
                Modifier.height(120.dp)  // Keep your mobile height
            },
            actions = {
                topAppBarActions(
                    dateTimeState = dateTimeState,
                    sessionManager = sessionManager,
                    navigator = navigator,
                    isSyncingState = isSyncingState,
                    unsyncedCountState = unsyncedCountState,
                    isWideScreenState = isWideScreenState,
                    terminalIdState = terminalIdState,
                    apiCLOUDVPSState = apiCLOUDVPSState,
                    locationLabelState = locationLabelState,
                    userIdState = userIdState,
                    userNameState = userNameState,
                    showHelpState = showHelpState,
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
            ),
            windowInsets = TopAppBarDefaults.windowInsets
        )
    }

    /**
     * Top bar entry point: the TopAppBar drawn over the shared gradient background.
     */
    @Composable
    private fun commonTopBar(
        isLandscape: Boolean,
        isWideScreenState: State<Boolean>,
        appVersion: String,
        selectedItemState: State<NavigationItem>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTimeState: MutableState<String>,
        navigator: Navigator,
        isSyncingState: State<Boolean>,
        unsyncedCountState: State<Int>,
        terminalIdState: MutableState<String>,
        apiCLOUDVPSState: MutableState<String>,
        locationLabelState: MutableState<String>,
        userIdState: MutableState<String>,
        userNameState: MutableState<String>,
        showHelpState: MutableState<Boolean>
    ) {
        // The gradient wrapper uses the same height rule as the TopAppBar inside it: default
        // height for a wide screen in landscape, 120dp otherwise. If the two conditions drift
        // apart, the gradient and the bar get different heights.
        CommonTopBarGradient(
            modifier = if (isWideScreenState.value && isLandscape) Modifier else Modifier.height(120.dp)
        ) {
            // The arguments are positional, so their order must match the topAppBarContent
            // parameter list exactly. Several neighbouring parameters share the type
            // MutableState<String>, so a swap would still compile.
            topAppBarContent(
                isLandscape,
                isWideScreenState,
                appVersion,
                selectedItemState,
                perusahaanName,
                sessionManager,
                dateTimeState,
                navigator,
                isSyncingState,
                unsyncedCountState,
                terminalIdState,
                apiCLOUDVPSState,
                locationLabelState,
                userIdState,
                userNameState,
                showHelpState,
            )
        }
    }

    /**
     * Adds one NavigationBarItem per visible item, in list order. An empty list adds nothing.
     */
    @Composable
    private fun RowScope.navigationBarItems(
        visibleNavigationItems: List<NavigationItem>,
        selectedItemState: State<NavigationItem>
    ) {
        // Each item reads the selected state, so changing the selection recomposes the whole row.
        visibleNavigationItems.forEach { item ->
            // Treat Dashboard as part of Laporan for bottom navigation
            val isSelected = when (item) {
                // Laporan also shows as selected while Dashboard is the selected item, so
                // Dashboard highlights the Laporan tab. Every other item is selected only when it
                // is the selected item itself.
                NavigationItem.Laporan -> readSelectedItem(selectedItemState) == item || readSelectedItem(selectedItemState) == NavigationItem.Dashboard
                else -> readSelectedItem(selectedItemState) == item
            }
            // The click handler is remembered per item.ordinal, so a new lambda is built only when
            // a different item takes this position.
            NavigationBarItem(
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                ),
                selected = isSelected,
                onClick = remember(item.ordinal) { { AppState.setSelectedNavigationItem(item) } },
                icon = {
                    Icon(
                        painterResource(item.icon),
                        contentDescription = item.title,
                        tint = Color.Unspecified  // This preserves icon's original colors
                    )
                },
                label = { Text(item.title) }
            )
        }
    }

}
