/*
 * Builds MainScreen's outer frame. It holds the dialogs and help sheet that sit over the app, a
 * Scaffold whose bars change with the available space, and a nested Voyager Navigator that hosts
 * the feature screens. The caller owns all state and passes it in as holders. This composable
 * reads the holders to decide what to show and writes flags back when a dialog closes, so a
 * dismissal clears the caller's flag directly. Orientation and wide-screen mode choose between a
 * one-line info bar and a two-line header on top, and between a side rail and a bottom bar for
 * navigation. The content column limits its width and scrolls sideways when the space is narrower
 * than its minimum.
 */
package snr.keikopos.feature

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.FadeTransition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType

/**
 * ActLicenseScreen replaces the stack with a new MainScreen after a successful activation. The
 * BackgroundContent shown here is private, and it can only be called inside a BoxWithConstraints,
 * because it reads that scope's maxWidth and maxHeight.
 */
class MainScreen : Screen {

    /**
     * This is an extension on BoxWithConstraintsScope so that maxWidth and maxHeight are available
     * here. The flags and inputs arrive as state holders, so the dialogs here write their results
     * back to the caller's state.
     */
    @Composable
    private fun BoxWithConstraintsScope.BackgroundContent(
        isDesktop: Boolean, sessionManager: SessionManager, scope: CoroutineScope,
        showTerminalIdDialog: MutableState<Boolean>, newTerminalIdInput: MutableState<String>,
        terminalId: MutableState<String>, conflictMessage: MutableState<String>, navigator: Navigator,
        helpSheetState: SheetState, showSmallWarning: MutableState<Boolean>, warnBarang: MutableIntState,
        warnTransaksi: MutableIntState, warnLokasi: MutableIntState, showLicenseExpiryWarning: MutableState<Boolean>,
        licenseExpiryDays: MutableIntState, showHelp: MutableState<Boolean>, appVersion: String,
        selectedItem: State<NavigationItem>, perusahaanName: String, dateTime: MutableState<String>,
        isSyncing: State<Boolean>, unsyncedCount: State<Int>, apiCLOUDVPS: MutableState<String>,
        locationLabel: MutableState<String>, userId: MutableState<String>, userName: MutableState<String>,
        visibleNavigationItems: List<NavigationItem>
    ) {
        // maxWidth and maxHeight come from the enclosing BoxWithConstraints, so orientation
        // follows the space this box gets, not the device. A square box counts as portrait. For
        // example, 800×600 dp is landscape and 600×600 dp is not.
        val isLandscape = maxWidth > maxHeight
        // This is read by delegation, so a change in AppState recomposes the layout, the padding
        // and the width limit.
        val isWideScreen by AppState.isWideScreenState
        // Any one of the three flags is enough to choose the side rail. A portrait desktop window
        // therefore still gets a rail, even though the rail is placed in the bottomBar slot.
        val useNavigationRail = isLandscape || isDesktop || isWideScreen
        // Padding follows only isWideScreen and is independent of orientation.
        val horizontalPadding = if (isWideScreen) CommonUiDimens.spacingMd else CommonUiDimens.spacingXXs

        // Dialog konflik Terminal ID: minta ID baru lalu simpan
        if (showTerminalIdDialog.value) {
            // onDismiss is the only action handed to this dialog, so closing it saves whatever
            // was typed; blank input is ignored and the dialog stays open.
            CustomDialog(
                title = "Terminal ID Bentrok",
                onDismiss = {
                    if (newTerminalIdInput.value.isNotBlank()) scope.launch {
                        // Saving comes first. If saveTerminalId throws, the next two lines never
                        // run, so terminalId keeps its old value and the dialog stays open.
                        sessionManager.saveTerminalId(newTerminalIdInput.value)
                        // The input holder is read again here rather than through a captured copy.
                        // It is not cleared afterwards, so reopening the dialog shows the ID that
                        // was last typed.
                        terminalId.value = newTerminalIdInput.value
                        // The dialog is hidden only after the saved value is copied into
                        // terminalId. The header never shows the dialog closed with the old ID.
                        showTerminalIdDialog.value = false
                    }
                },
                confirmText = "Simpan",
                type = DialogType.WARNING
            ) {
                // Lays out the conflict explanation above the field for the new ID.
                Column {
                    // The caller fills conflictMessage; this dialog only displays it.
                    Text(conflictMessage.value, color = Color.DarkGray, fontSize = 14.sp)
                    // Each keystroke goes straight into the caller's newTerminalIdInput holder, so
                    // the text survives recomposition and is the value that onDismiss saves.
                    OutlinedTextField(
                        value = newTerminalIdInput.value,
                        onValueChange = { newTerminalIdInput.value = it },
                        singleLine = true
                    )
                }
            }
        }

        // --- LAYOUT STRUKTUR UTAMA ---
        CommonGradientBackground(Modifier.fillMaxSize()) {
            // The three counts are read through intValue during composition, so a change to any of
            // them updates the open warning. The dialog stays composed as long as showSmallWarning
            // is true.
            if (showSmallWarning.value) {
                // Both callbacks hide the warning. The second one also pushes LicenseActivate, and
                // hiding happens first.
                SmallPlanWarningDialog(
                    warnBarang.intValue,
                    warnTransaksi.intValue,
                    warnLokasi.intValue,
                    { showSmallWarning.value = false },
                    { showSmallWarning.value = false; navigator.push(LicenseActivate()) }
                )
            }
            // A value of zero or below counts as already expired. For example, 0 or -2 shows
            // "telah berakhir", while 3 shows "akan berakhir dalam 3 hari".
            if (showLicenseExpiryWarning.value) {
                // The dialog's only action clears showLicenseExpiryWarning. licenseExpiryDays is
                // left unchanged, so the dialog appears again only when the caller sets the flag.
                CustomDialog(
                    title = if (licenseExpiryDays.intValue < 1) "⚠️ Masa Aktif Berakhir" else "⚠️ Masa Aktif Akan Segera Berakhir",
                    onDismiss = { showLicenseExpiryWarning.value = false },
                    confirmText = "OK",
                    type = if (licenseExpiryDays.intValue < 1) DialogType.WARNING else DialogType.CRITICAL
                ) {
                    // This uses the same "< 1" threshold as the title, so the title and the body
                    // text always agree.
                    Text(
                        "Masa aktif kasir Anda ${if (licenseExpiryDays.intValue < 1) "telah berakhir" else "akan berakhir dalam ${licenseExpiryDays.intValue} hari"}.",
                        textAlign = TextAlign.Center,
                        color = Color.DarkGray,
                        fontSize = 16.sp
                    )
                }
            }
            // helpSheetState comes from the caller, so the sheet's expansion state is kept outside
            // this composable. The sheet fills at most 95 percent of the available height.
            if (showHelp.value) {
                // showSheet is fixed to true because the sheet is composed only while showHelp is
                // set. Dismissing clears showHelp, and that removes the sheet.
                CommonResponsiveSheet(
                    showSheet = true,
                    onDismiss = { showHelp.value = false },
                    centerModal = isWideScreen,
                    sheetState = helpSheetState,
                    expandedReferenceWidth = 1f,
                    modifier = Modifier.fillMaxHeight(0.95f)
                ) {
                    // Panduan is referenced by its fully qualified name because this file does not
                    // import it.
                    com.example.kikonspos.feature.components.Panduan()
                }
            }

            // The top bar depends only on isLandscape, while the navigation depends on
            // useNavigationRail. A portrait desktop shows the two-line AppHeader together with the
            // side rail. Content width is held between 320 dp and 960 dp, or 1600 dp on wide
            // screens, and scrolls horizontally beyond that.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    if (isLandscape) {
                        // Top bar horizontal 1 baris: info + tombol kanan
                        AppInfoBar(
                            appVersion = appVersion,
                            tanggalHariIni = selectedItem.value.days,
                            perusahaanName = perusahaanName,
                            sessionManager = sessionManager,
                            dateTime = dateTime.value,
                            navigator = navigator,
                            isSyncing = isSyncing,
                            unsyncedCount = unsyncedCount,
                            terminalId = terminalId.value,
                            onPanduanClick = { showHelp.value = true }
                        )
                    } else {
                        // Top bar vertikal 2 baris
                        AppHeader(
                            appName = "Kikon's Point-Of-Sales",
                            appVersion = appVersion,
                            sessionManager = sessionManager,
                            perusahaanName = sessionManager.perusahaanNama,
                            cabangName = sessionManager.cabangNama ?: "",
                            dateTime = dateTime.value,
                            isSyncing = isSyncing.value,
                            unsyncedCount = unsyncedCount.value,
                            navigator = navigator,
                            terminalId = terminalId.value ?: "",
                            apiCLOUDVPS = apiCLOUDVPS.value,
                            locationLabel = locationLabel.value,
                            userId = userId.value,
                            userName = userName.value,
                            onPanduanClick = { showHelp.value = true },
                        )                }
                },
                bottomBar = {
                    if (useNavigationRail) {
                        // NavigationRail di samping kiri
                        NavigationRail(
                            modifier = Modifier.fillMaxHeight(),
                            containerColor = NavyPrimary,
                            contentColor = Color.White
                        ) {
                            // Selection is matched on the days field, not on the item itself. Two
                            // items with equal days would both appear selected.
                            visibleNavigationItems.forEach {
                                // The item's onClick is empty, so the highlight changes only when
                                // the caller updates selectedItem. The icon content receives the
                                // same selected flag as the item, and the label shows the item's
                                // days text at 10 sp.
                                NavigationRailItem(
                                    selected = selectedItem.value.days == it.days,
                                    onClick = { },
                                    icon = { NavigationBarItemContent(it, selectedItem.value.days == it.days) },
                                    label = { Text(it.days, fontSize = 10.sp, color = Color.White) },
                                    colors = NavigationRailItemDefaults.colors(
                                        selectedIconColor = YellowAccent,
                                        unselectedIconColor = Color.White,
                                        selectedTextColor = YellowAccent,
                                        unselectedTextColor = Color.White,
                                        indicatorColor = NavyDark
                                    ),
                                )
                            }
                        }
                    } else {
                        // NavigationBar di bawah
                        NavigationBar(containerColor = NavyPrimary, contentColor = Color.White) {
                            // This uses the same days-based matching as the rail branch, so
                            // switching between the rail and the bar keeps the same item
                            // highlighted.
                            visibleNavigationItems.forEach {
                                // The bar items are set up the same way as the rail items, with
                                // NavigationBarItemDefaults. The colors pass YellowAccent for
                                // selected content, white for unselected content, and NavyDark as
                                // the indicator behind the selected item.
                                NavigationBarItem(
                                    selected = selectedItem.value.days == it.days,
                                    onClick = { },
                                    icon = { NavigationBarItemContent(it, selectedItem.value.days == it.days) },
                                    label = { Text(it.days, fontSize = 10.sp, color = Color.White) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = YellowAccent,
                                        unselectedIconColor = Color.White,
                                        selectedTextColor = YellowAccent,
                                        unselectedTextColor = Color.White,
                                        indicatorColor = NavyDark
                                    )
                                )
                            }
                        }
                    }
                },
                containerColor = Color.Transparent,
                content = { innerPadding ->
                    val targetMaxWidth = if (isWideScreen) 1600.dp else 960.dp
                    Column(
                        Modifier
                            .padding(innerPadding)
                            .fillMaxSize()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = horizontalPadding, vertical = 4.dp)
                            .widthIn(min = 320.dp, max = targetMaxWidth)
                            .align(Alignment.TopCenter),
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Navigation
                        Navigator(visibleNavigationItems.first().screen) {
                            // The Navigator above starts at the first visible item's screen.
                            // visibleNavigationItems must not be empty, or first() throws
                            // NoSuchElementException.
                            FadeTransition(it)
                        }
                    }
                }
            )
        }
    }
}
