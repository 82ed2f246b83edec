package snr.keikopos.feature

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.sections.DashboardSection
import snr.keikopos.feature.sections.HomeSection
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.feature.sections.ToolsSection
import snr.keikopos.feature.sections.TransaksiSection
import snr.keikopos.global.AppState

data class MainScreen(
    private val sessionManager: SessionManager,
    private val ownerProfile: OwnerProfileData? = null
) : Screen {

    // Wide screens slide sections vertically, narrow ones horizontally; both cross-fade.
    private fun AnimatedContentTransitionScope<*>.contentWithThemeTransition(): ContentTransform {
        // This is read each time a transition is built, so a change in width switches the slide
        // axis on the next section change.
        val isWideScreen = AppState.isWideScreen()
        // Incoming content starts one full size past the edge and outgoing content leaves one full
        // size the other way. For example, 800 px tall content enters at y = 800 and exits to y =
        // -800. All four animations last 400 ms, so the slide and the fade finish together.
        return if (isWideScreen) (slideInVertically(animationSpec = tween(durationMillis = 400), initialOffsetY = { height: Int -> height }) + fadeIn(animationSpec = tween(durationMillis = 400))) togetherWith (slideOutVertically(animationSpec = tween(durationMillis = 400), targetOffsetY = { height: Int -> -height }) + fadeOut(animationSpec = tween(durationMillis = 400)))
        else (slideInHorizontally(animationSpec = tween(durationMillis = 400), initialOffsetX = { width: Int -> width }) + fadeIn(animationSpec = tween(durationMillis = 400))) togetherWith (slideOutHorizontally(animationSpec = tween(durationMillis = 400), targetOffsetX = { width: Int -> -width }) + fadeOut(animationSpec = tween(durationMillis = 400)))
    }

    // Section shown for the selected navigation item; navigation requests update the app state.
    @Composable
    private fun NavigationItem.hoist(
        sessionManager: SessionManager
    ) = when (this) {
        // The `when` is an expression body, so it must cover every NavigationItem. Only Home,
        // Dashboard and Laporan get a navigation callback.
        NavigationItem.Home -> HomeSection(sessionManager = sessionManager, onNavigate = { AppState.setSelectedNavigationItem(it) })
        NavigationItem.Dashboard -> DashboardSection(onNavigate = { AppState.setSelectedNavigationItem(it) })
        NavigationItem.MasterData -> MasterDataSection(sessionManager)
        NavigationItem.Transaksi -> TransaksiSection(sessionManager)
        NavigationItem.Tools -> ToolsSection(sessionManager)
        NavigationItem.Laporan -> LaporanSection(sessionManager, onNavigate = { AppState.setSelectedNavigationItem(it) })
    }
}
