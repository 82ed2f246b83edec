/*
 * Builds the sales screen's top-bar controls: a Back button, and an action row with help, cash-in
 * and cash-out, plus pending, history and PPOB in portrait. Each button's lambda is wrapped in
 * remember with the state and view model as keys, so the handler is rebuilt when the state changes
 * and never acts on an old snapshot. Cash-in and cash-out follow one rule. With items in the cart,
 * the request goes to requestKasNavigation, which records the target and opens the cancel
 * confirmation. With an empty cart, the cash screen is pushed onto the navigator directly.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.global.CustomIconButton

/**
 * The state is a remember key below so Back reacts to the latest showHistory.
 */
@Composable
internal fun PenjualanScreenBackButton(state: PenjualanState, viewModel: PenjualanViewModel) {
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = remember(state, viewModel) {
            {
                // Back closes the history view first, otherwise asks to cancel the sale
                if (state.showHistory == true) {
                    toggleHistory(viewModel)
                } else {
                    confirmCancel(viewModel, true)
                }
            }
        },
        contentDescription = "Kembali",
        tooltipText = "Kembali",
        iconSize = 60.dp,
        padding = 12.dp,
    )
}

/**
 * Lays out the action row. The focus requesters go only to the landscape actions, while the PPOB
 * panel flag and the sheet state go only to the portrait ones.
 */
@Composable
internal fun RowScope.PenjualanScreenTopBarActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator?,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        HelpButton("Penjualan")
        // Reading the value here recomposes the bar when the width class changes. Only the
        // portrait branch gets history, pending and PPOB callbacks.
        if (isWideScreen.value) {
            PenjualanLandscapeActions(
                state = state,
                viewModel = viewModel,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                onKasKeluar = remember(state, viewModel, navigator) {
                    {
                        // A non-empty cart routes the cash screen through the view model instead
                        // of pushing it, so the open sale is not left behind without its handling.
                        // The string keys must match what requestKasNavigation expects.
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.requestKasNavigation("kas_keluar")
                        } else {
                            // An empty cart pushes the screen directly. With a null navigator the
                            // tap does nothing.
                            navigator?.push(KasKeluarFullScreenBinding())
                        }
                    }
                },
                onKasMasuk = remember(state, viewModel, navigator) {
                    {
                        // Same rule as the cash-out handler. An open cart goes through the view
                        // model, so the cancel confirmation comes first; an empty cart pushes the
                        // cash-in screen.
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.requestKasNavigation("kas_masuk")
                        } else {
                            navigator?.push(KasMasukFullScreenBinding())
                        }
                    }
                },
            )
        } else {
            // Portrait gets the extra buttons. showHistory is passed down alongside the toggle.
            PenjualanPortraitActions(
                showPpobPanel = showPpobPanel,
                onShowPpobSheet = remember {
                    {
                        // Only sets the caller-owned sheet flag to true. Nothing in this file sets
                        // it back to false.
                        showPpobSheet.value = true
                    }
                },
                onOpenPending = remember(viewModel) {
                    {
                        // Keyed on the view model only, because opening the pending list reads no
                        // cart or history data from the current state.
                        openPendingList(viewModel)
                    }
                },
                onToggleHistory = remember(viewModel) {
                    {
                        // The same toggle the Back button uses while history is open.
                        toggleHistory(viewModel)
                    }
                },
                showHistory = state.showHistory == true,
                onKasKeluar = remember(state, viewModel, navigator) {
                    {
                        // Repeats the landscape cash-out handler so both layouts route an open
                        // cart the same way. A change to one of these handlers must be made to its
                        // twin as well.
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.requestKasNavigation("kas_keluar")
                        } else {
                            navigator?.push(KasKeluarFullScreenBinding())
                        }
                    }
                },
                onKasMasuk = remember(state, viewModel, navigator) {
                    {
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.requestKasNavigation("kas_masuk")
                        } else {
                            navigator?.push(KasMasukFullScreenBinding())
                        }
                    }
                },
            )
        }
    }
}
