/*
 * Shows a grid of utility cards, filtered by the current user's permissions, and replaces the
 * whole area with an inline tool screen when a card is picked. The chosen tool is held as a string
 * key in currentToolScreen: the grid cards set it, AnimatedContent maps it to a screen, and each
 * inline screen's back callback and the BackHandler set it back to null to return to the grid.
 * Sync status comes from BackgroundSyncManager.isSyncing. It rebuilds the menu and drives a
 * LaunchedEffect that posts a success or failure snackbar when a sync finishes, and the toast
 * style for that snackbar is kept in lastSnackbarLevel. On narrow screens, Settings and Test
 * Printer push a Voyager screen instead of opening inline. Logout clears the session fields and
 * replaces the whole navigator stack with the login screen.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.LoginScreen
import snr.keikopos.feature.akuntansi.CrossCheckScreen
import snr.keikopos.feature.help.HelpScreen
import snr.keikopos.feature.tools.CekJurnalScreen
import snr.keikopos.feature.tools.ExportImportScreen
import snr.keikopos.feature.tools.JurnalPenutupScreen
import snr.keikopos.feature.tools.KelolaDatabaseScreen
import snr.keikopos.feature.tools.PrinterTestScreen
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.TutupBukuScreen
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.util.BackHandler

/**
 * Menu Utilities.
 * Pengaturan, Kelola Database, Sinkronisasi, Tutup Buku, Export/Import, dan Logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolsSection(
    sessionManager: SessionManager,
    isWideScreen: Boolean = false,
    onOpenSetting: (() -> Unit)? = null,
) {
    // hak is read on each composition. When it is null, every permission-gated item below is
    // denied. The five items built with hasAccess = true (Tutup Buku, Jurnal Penutup, Cek Jurnal,
    // Cross-Check and Logout) stay visible regardless.
    val hak = sessionManager.getCurrentHakAkses()
    // currentOrThrow throws when no Voyager Navigator is provided above this composable, so the
    // section must be composed inside one.
    val navigator = LocalNavigator.currentOrThrow
    // isSyncing is collected as Compose state, so every change recomposes the section, rebuilds
    // menuItems and restarts the LaunchedEffect keyed on it.
    val isSyncing by BackgroundSyncManager.isSyncing.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // wasSyncing records that a running sync was observed. This makes the completion snackbar fire
    // only on a true-to-false edge, and not on first composition when isSyncing is already false.
    var wasSyncing by remember { mutableStateOf(false) }
    // The level is held separately because SnackbarHostState carries only the message text. The
    // host below reads this value to choose the toast style for the snackbar it is showing.
    var lastSnackbarLevel by remember { mutableStateOf(ToastLevel.Info) }
    // The color is read here because MaterialTheme is composable, while the calculation block of
    // remember below may not call composables.
    val surfaceColor = MaterialTheme.colorScheme.onSurface

    // State untuk navigasi internal alat/utilitas (Desktop)
    var currentToolScreen by rememberSaveable { mutableStateOf<String?>(null) }

    // The handler is enabled only while a tool is open, so back presses on the grid fall through
    // to outer handlers. Inside a tool, back returns to the grid.
    BackHandler(enabled = currentToolScreen != null) {
        currentToolScreen = null
    }

    // The effect is keyed on isSyncing, so each change cancels it and runs it again with the new
    // value. Example: false to true sets wasSyncing. A later true to false clears it, reads the
    // failure flag, and queues "Sinkronisasi gagal" at Error level or "Sinkronisasi selesai" at
    // Success level.
    LaunchedEffect(isSyncing) {
        if (isSyncing) wasSyncing = true
        if (wasSyncing && !isSyncing) {
            wasSyncing = false
            // The failure flag is read only when a finished sync is detected, so it is checked
            // once per running-to-idle edge.
            val failed = BackgroundSyncManager.consumeLastSyncFailed()
            val msg = if (failed) "Sinkronisasi gagal" else "Sinkronisasi selesai"
            lastSnackbarLevel = if (failed) ToastLevel.Error else ToastLevel.Success
            // The snackbar is launched in the remembered composition scope instead of being
            // awaited inside the effect. A later isSyncing change restarts the effect, and this
            // way the restart does not cancel a snackbar that is still suspended in showSnackbar.
            coroutineScope.launch {
                snackbarHostState.showSnackbar(
                    message = msg,
                    duration = SnackbarDuration.Short
                )
            }
        }
    }

    // The list is rebuilt only when hak or isSyncing changes. The trailing filter drops every item
    // whose hasAccess is false, so the grid shows only permitted tools. The two sync items read
    // isSyncing for their description, glow color and loading indicator.
    val menuItems = remember(hak, isSyncing) {
        listOf(
            ToolsMenuItem(
                title = "Settings",
                description = "Pengaturan aplikasi dan toko.",
                icon = Icons.Default.Settings,
                tags = listOf("Cfg"),
                glowColor = surfaceColor,
                hasAccess = hak != null && hasPermission(hak, "Setting"),
                onClick = {
                    if (!CommonUiDimens.isWideScreen()) {
                        // On narrow screens, Settings is a full Voyager screen pushed onto the
                        // stack. On wide screens it is handed to the host through onOpenSetting
                        // when one is given, and otherwise opened inline.
                        navigator.push(SettingScreen())
                    } else {
                        if (onOpenSetting != null) {
                            onOpenSetting()
                        } else {
                            currentToolScreen = "Settings"
                        }
                    }
                }
            ),
            ToolsMenuItem(
                title = "Kelola Database",
                description = "Backup, restore, dan kelola database lokal.",
                icon = Icons.Default.Storage,
                tags = listOf("DB"),
                glowColor = neonAqua,
                hasAccess = hak != null && hasPermission(hak, "KelolaDB"),
                onClick = {
                    currentToolScreen = "KelolaDB"
                }
            ),
            ToolsMenuItem(
                title = "Export / Import",
                description = "Ekspor data ke Excel/CSV atau impor dari file.",
                icon = Icons.Default.FileDownload,
                tags = listOf("Data"),
                glowColor = successSoft,
                hasAccess = hak != null && hasPermission(hak, "ExportImport"),
                onClick = {
                    currentToolScreen = "ExportImport"
                }
            ),
            ToolsMenuItem(
                title = "Sync Data",
                description = if (isSyncing) "Sedang menyelaraskan data..." else "Sinkronisasi transaksi & master data.",
                icon = Icons.Default.Sync,
                tags = listOf("Cloud"),
                glowColor = if (isSyncing) neonAqua else primary,
                hasAccess = hak != null && hasPermission(hak, "SyncData"),
                isLoading = isSyncing,
                onClick = {
                    if (!isSyncing) {
                        // The click is ignored while a sync is running. The list is rebuilt on
                        // every isSyncing change, so the flag captured in this lambda follows the
                        // current sync state.
                        BackgroundSyncManager.triggerImmediateSync()
                    }
                }
            ),
            ToolsMenuItem(
                title = "Tarik Data Master",
                description = "Unduh ulang semua data master atau sinkron transaksi (pull/push).",
                icon = Icons.Default.CloudDownload,
                tags = listOf("Force"),
                glowColor = successSoft,
                hasAccess = hak != null && hasPermission(hak, "SyncData"),
                isLoading = isSyncing,
                onClick = {
                    if (!isSyncing) {
                        // This card does not sync directly. It opens the force-sync sheet, and the
                        // actual pull or push is chosen in the "ForceSyncChoices" branch.
                        currentToolScreen = "ForceSyncChoices"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Test Printer",
                description = "Uji koneksi dan cetak struk.",
                icon = Icons.Default.Print,
                tags = listOf("Print"),
                glowColor = successSoft,
                hasAccess = hak != null && hasPermission(hak, "PrinterTest"),
                onClick = {
                    if (!CommonUiDimens.isWideScreen()) {
                        // This uses the same narrow/wide split as Settings but has no host
                        // callback. Wide screens always render the printer test inline.
                        navigator.push(PrinterTestScreen())
                    } else {
                        currentToolScreen = "PrinterTest"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Tutup Buku",
                description = "Tutup periode akuntansi dan kunci transaksi.",
                icon = Icons.Default.Lock,
                tags = listOf("Akunting"),
                glowColor = orangeSoft,
                hasAccess = true,
                onClick = {
                    currentToolScreen = "TutupBuku"
                }
            ),
            ToolsMenuItem(
                title = "Jurnal Penutup",
                description = "Buat jurnal penutup akhir tahun.",
                icon = Icons.Default.AccountBalance,
                tags = listOf("Tahunan"),
                glowColor = orangeMaterial.copy(alpha = 0.8f),
                hasAccess = true,
                onClick = {
                    currentToolScreen = "JurnalPenutup"
                }
            ),
            ToolsMenuItem(
                title = "Cek Jurnal",
                description = "Diagnosa jurnal tidak balance & akun invalid.",
                icon = Icons.Default.Search,
                tags = listOf("Audit"),
                glowColor = orangeSoft.copy(alpha = 0.8f),
                hasAccess = true,
                onClick = {
                    currentToolScreen = "CekJurnal"
                }
            ),
            ToolsMenuItem(
                title = "Cross-Check",
                description = "Cek kesesuaian laporan keuangan dengan data system.",
                icon = Icons.AutoMirrored.Filled.FactCheck,
                tags = listOf("Audit"),
                glowColor = orangeMaterial,
                hasAccess = true,
                onClick = {
                    currentToolScreen = "CrossCheck"
                }
            ),
            ToolsMenuItem(
                title = "Logout",
                description = "Keluar dari sesi aplikasi.",
                icon = Icons.AutoMirrored.Filled.Logout,
                tags = listOf("Exit"),
                glowColor = errorSoft,
                hasAccess = true,
                onClick = {
                    sessionManager.userId = null
                    sessionManager.userName = null
                    sessionManager.level = null
                    sessionManager.keikoToken = null
                    sessionManager.rememberedUserName = null
                    sessionManager.rememberedPassword = null
                    sessionManager.rememberMeUser = false
                    val loginScreen = LoginScreen(sessionManager.getId() ?: "")
                    navigator.replaceAll(loginScreen)
                }
            )
        ).filter { it.hasAccess }
    }

    // Opening a tool (non-null target) slides the new content up from the bottom while the grid
    // slides out the top. Returning to the grid (null target) reverses both directions. The offset
    // lambdas use the full content height, so each slide covers the whole area.
    AnimatedContent(
        targetState = currentToolScreen,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically { it } + fadeIn()) togetherWith
                        (slideOutVertically { -it } + fadeOut())
            } else {
                (slideInVertically { -it } + fadeIn()) togetherWith
                        (slideOutVertically { it } + fadeOut())
            }
        },
        label = "ToolsSectionNav"
    ) { screen ->
        when (screen) {
            "ExportImport" -> Box(Modifier.fillMaxSize()) {
                // This branch clears the key through onBack, as every inline tool here does, which
                // brings the grid back with the reverse animation.
                ExportImportScreen(onBack = { currentToolScreen = null })
            }
            "TutupBuku" -> Box(Modifier.fillMaxSize()) {
                TutupBukuScreen(onBack = { currentToolScreen = null })
            }
            "JurnalPenutup" -> Box(Modifier.fillMaxSize()) {
                JurnalPenutupScreen(onBack = { currentToolScreen = null })
            }
            "Help" -> Box(Modifier.fillMaxSize()) {
                HelpScreen(onBack = { currentToolScreen = null })
            }
            "KelolaDB" -> Box(Modifier.fillMaxSize()) {
                KelolaDatabaseScreen(onBack = { currentToolScreen = null })
            }
            "Settings" -> Box(Modifier.fillMaxSize()) {
                // SettingScreen is a Voyager screen object. This branch creates a new instance on
                // each composition and draws only its content, so nothing is pushed onto the
                // navigator stack.
                val screen = SettingScreen()
                screen.ContentWithBack(onBack = { currentToolScreen = null })
            }
            "ForceSyncChoices" -> {
                // skipPartiallyExpanded makes the sheet open straight to its full height, with no
                // half-expanded step.
                val dialogSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                // show is always true because the branch itself controls visibility: dismissing
                // sets the key to null, which removes the sheet. The layout choice uses the
                // isWideScreen parameter rather than CommonUiDimens.
                CommonResponsiveSheet(
                    show = true,
                    onDismiss = { currentToolScreen = null },
                    sheetState = dialogSheetState,
                    isDesktop = isWideScreen,
                    dialogWidthFraction = 0.45f
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("Pilih tindakan Force", style = MaterialTheme.typography.titleLarge)
                        Text("Force Pull:")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Each force action checks isSyncing from the enclosing composition.
                            // The sheet closes only when the action was actually started, and a
                            // click during a sync leaves it open.
                            CustomButton(
                                text = "Master Data",
                                onClick = {
                                    if (!isSyncing) {
                                        BackgroundSyncManager.forcePullAllMasterData()
                                        currentToolScreen = null
                                    }
                                }
                            )
                            CustomButton(
                                text = "Transaksi (Pull)",
                                onClick = {
                                    if (!isSyncing) {
                                        BackgroundSyncManager.forcePullTransactions()
                                        currentToolScreen = null
                                    }
                                }
                            )
                        }
                        Text("Force Push:")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            CustomButton(
                                text = "Transaksi (Push)",
                                onClick = {
                                    if (!isSyncing) {
                                        BackgroundSyncManager.forcePushTransactions()
                                        currentToolScreen = null
                                    }
                                }
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Batal only clears the key, which has the same effect as dismissing
                            // the sheet and starts no sync action.
                            CustomButton(
                                text = "Batal",
                                onClick = { currentToolScreen = null },
                                containerColor = orangeMaterial
                            )
                        }
                    }
                }
            }
            "CekJurnal" -> Box(Modifier.fillMaxSize()) {
                CekJurnalScreen(onBack = { currentToolScreen = null })
            }
            "CrossCheck" -> Box(Modifier.fillMaxSize()) {
                CrossCheckScreen(onBack = { currentToolScreen = null })
            }
            "PrinterTest" -> Box(Modifier.fillMaxSize()) {
                // The printer test is also a Voyager screen instance drawn in place through
                // ContentBody, with onBack returning to the grid instead of popping a navigator.
                val screen = PrinterTestScreen()
                screen.ContentBody(onBack = { currentToolScreen = null })
            }
            null -> {
                Box(Modifier.fillMaxSize()) {
                    // Adaptive columns fit as many columns as allow each one its minimum width.
                    // For example, ignoring spacing, 800dp at the 240dp wide-screen minimum gives
                    // 3 columns, and 400dp at the 160dp minimum gives 2. The minimum is chosen
                    // from CommonUiDimens, not from the isWideScreen parameter.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp),
                        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // Only items that passed the permission filter reach here, so the number
                        // of cards depends on the current user's access.
                        items(menuItems) { item ->
                            ToolsMenuItemCard(item = item)
                        }
                    }

                    // The host is drawn over the grid at bottom center inside the same Box. Side
                    // insets of 24dp apply only when isWideScreen is true, and the 24dp bottom
                    // inset applies on every screen size.
                    SnackbarHost(
                        hostState = snackbarHostState,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                start = if (isWideScreen) 24.dp else 0.dp,
                                end = if (isWideScreen) 24.dp else 0.dp,
                                bottom = 24.dp
                            )
                    ) { snackbarData ->
                        CustomToastSnackbar(
                            data = snackbarData,
                            level = lastSnackbarLevel
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
