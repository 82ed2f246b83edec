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
    // The members of this piece stand in MainScreen.kt; this constructor belongs to another design.
}
