/*
 * Builds the main screen layout as a Voyager Screen, placing an optional navigation rail beside a
 * content area that animates between sections. mainContent receives selection and screen-width as
 * State objects and passes them on, so the child composables that read them are what recompose on
 * change. Changing selectedItem swaps the section through AnimatedContent, which uses
 * sectionTransitionSpec for the animation and sectionContent for each section's body.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.R
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.Dimens
import snr.keikopos.global.LocalStrings

/**
 * Implements Voyager's Screen so a navigator can host it; the layout helper below builds nothing
 * itself and gets its state and session from its caller.
 */
class MainScreen : Screen {

    // Lays out the optional navigation rail beside the animated section content.
    @Composable
    private fun mainContent(
        useNavigationRail: Boolean,
        visibleNavigationItems: List<NavigationItem>,
        isWideScreen: State<Boolean>,
        selectedItem: State<NavigationItem>,
        sessionManager: SessionManager,
        paddingValues: PaddingValues
    ) {
        // The Row applies the caller's paddingValues once for both children; the content Box's
        // weight(1f) lets it take whatever width the rail leaves, or the full width when the rail
        // is hidden.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Navigation rail, shown only when enabled
            if (useNavigationRail) {
                // The transparent container lets the screen background show behind the rail, and
                // fillMaxHeight makes it span the full row height.
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    containerColor = Color.Transparent,
                    header = {
                        Box(
                            modifier = Modifier
                                .size(Dimens.branding_icon_navbar)
                                .clip(CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The image is sized to the clipping Box, and Crop scales it to fill
                            // that square, so the circle clip shows no empty edges.
                            Image(
                                painter = painterResource(R.drawable.splash_logo),
                                contentDescription = LocalStrings.current.keikoSystemsLogo,
                                modifier = Modifier.size(Dimens.branding_icon_navbar),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                ) {
                    // The rail content gets the State objects themselves rather than their values,
                    // so its own reads of selection and width drive its recomposition.
                    navigationRailContent(
                        visibleNavigationItems = visibleNavigationItems,
                        isWideScreen = isWideScreen,
                        selectedItem = selectedItem
                    )
                }
            }
            
            // Main content area
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .padding(horizontal = CommonUiDimens.spacingMd),
                contentAlignment = Alignment.TopStart
            ) {
                // Reading selectedItem.value here makes the content area recompose on each new
                // selection. The lambda renders targetItem rather than the current selection, so
                // the outgoing section keeps showing its own item while the transition runs.
                AnimatedContent(
                    targetState = selectedItem.value,
                    transitionSpec = {
                        sectionTransitionSpec()
                    },
                    label = "SectionTransition"
                ) { targetItem ->
                    sectionContent(
                        sessionManager = sessionManager,
                        targetItem = targetItem
                    )
                }
            }
        }
        
    }

}
