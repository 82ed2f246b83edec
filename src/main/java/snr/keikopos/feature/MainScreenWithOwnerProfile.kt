/*
 * Declares the MainScreen Voyager screen in the form built from a SessionManager and an optional
 * OwnerProfileData; the class body adds no members of its own.
 */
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

/**
 * Both constructor values are private. As primary-constructor properties of a data class, they
 * still take part in equals, hashCode, copy and toString. ownerProfile defaults to null.
 */
data class MainScreen(
    private val sessionManager: SessionManager,
    private val ownerProfile: OwnerProfileData? = null
) : Screen {
    // The members of this piece stand in MainScreen.kt; this constructor belongs to another design.
}
