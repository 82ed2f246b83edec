/*
 * Builds the main point-of-sale shell screen. On entering composition it checks the session and
 * sends the user to login when the session id is blank, runs a version check, registers the
 * terminal, updates a clock every second, and computes plan-limit and license-expiry warnings. All
 * of this state is remembered in ContentWithTheme and passed down to ThemedMainContent.
 * ThemedMainContent uses the box constraints to choose between a navigation rail and a bottom bar,
 * shows the terminal-conflict, plan-limit, license and help overlays, and lays out a Scaffold from
 * the smaller top-bar, navigation and section composables. The selected section lives in AppState:
 * navigation clicks and section callbacks write to it, and the animated body and the header title
 * follow it.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.QRIS
import keikopos.composeapp.generated.resources.Res
import kotlin.text.isNotBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.BuildKonfig
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.help.HelpScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.sections.DashboardSection
import snr.keikopos.feature.sections.HomeSection
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.feature.sections.ToolsSection
import snr.keikopos.feature.sections.TransaksiSection
import snr.keikopos.getPlatform
import snr.keikopos.global.AppState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.global.getCurrentDateTimeString
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.ErrorSoft
import snr.keikopos.theme.NeonAqua
import snr.keikopos.theme.Night800
import snr.keikopos.theme.SuccessSoft
import snr.keikopos.util.BackHandler

/**
 * One point on a sales trend: the display label, the total as a Long, and the tanggal date text.
 */
data class SalesTrendPoint(
    val label: String,
    val total: Long,
    val tanggal: String
)

/**
 * Sales total for one category, with the color used to draw it.
 */
data class CategorySalesStat(
    val label: String,
    val total: Long,
    val color: Color
)

/**
 * Both lists default to empty, so a freshly built instance stands for "no insight data yet".
 */
data class SalesInsightUi(
    val trendPoints: List<SalesTrendPoint> = emptyList(),
    val categories: List<CategorySalesStat> = emptyList()
)

/**
 * Every field defaults to "-", so backup info that has not been loaded still renders a dash
 * instead of blank text.
 */
data class RemoteBackupInfoUi(
    val formattedSize: String = "-",
    val createdAt: String = "-",
    val fileName: String = "-"
)

/**
 * Voyager screen that hosts the whole main shell; it keeps no fields, and all per-screen state is
 * remembered inside ContentWithTheme.
 */
class MainScreen : Screen {
    @Composable
    override fun Content() {
        // Content only delegates, so the Material 3 experimental opt-in applies to
        // ContentWithTheme alone.
        ContentWithTheme()
    }

    /**
     * Creates every piece of screen state, starts the session, terminal, clock, warning and
     * license effects, and then hands the state holders to ThemedMainContent inside a
     * BoxWithConstraints.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ContentWithTheme() {
        // currentOrThrow throws when no Navigator is present in the composition, so this screen
        // must always be shown from inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow // Get the current Navigator
        val platformName = getPlatform().name.lowercase()
        // The platform counts as desktop when its lowercased name contains "desktop" or "java".
        // This flag is one of the three inputs that switch the layout to a navigation rail.
        val isDesktop = platformName.contains("desktop") || platformName.contains("java")

        val sessionManager = SessionManager.getInstance()
        // This scope is tied to the composition and is cancelled when the screen leaves it. The
        // terminal dialog callbacks use it to launch their save and sync work.
        val scope = rememberCoroutineScope()
        // Login Effect
        LaunchedEffect(
            sessionManager.id,
            sessionManager.userId,
            sessionManager.currentHakAkses,
            sessionManager.muType,
            sessionManager.muExpired
        ) {
            // The effect is keyed on five session fields, so it runs again whenever any of them
            // changes. A blank id string sends the user to login; otherwise the version check
            // runs.
            if (sessionManager.id.toString().isBlank()) {
                // replaceAll clears the whole back stack, so pressing back from LoginScreen cannot
                // return to this screen.
                navigator.replaceAll(LoginScreen())
            } else {
                // Version Check
                sessionManager.runVersionCheck(
                    context = "Login",
                    updateUI = { resultMessage, messageType, _, versionInfo ->
                        if (messageType == MessageType.ERROR) {
                            // Only an ERROR result ends the session. Any other message type from
                            // the version check is ignored here, and navigation to login happens
                            // inside the logout callback.
                            sessionManager.logout {
                                navigator.replaceAll(LoginScreen())
                            }
                        }
                    }
                )
            }
        }

        // Navigation items allowed by the current access rights
        val hak = sessionManager.currentHakAkses
        // remember(hak) rebuilds the list only when the access-rights object changes, so changing
        // the permissions swaps the visible tabs without rebuilding them on every recomposition.
        var displayedNavigationItems = remember(hak) {
            // filter keeps the enum's declaration order, so the tabs always appear in the same
            // relative order however many of them are allowed.
            val allowedItems = NavigationItem.entries.filter { item ->
                when (item) {
                    NavigationItem.Home -> true // Always show Home
                    NavigationItem.Dashboard -> false // Always Hide Dashboard
                    // A group is shown when any one of its listed permissions is granted. When hak
                    // is null, hak?.hasPermission gives null, which is not == true, so every
                    // permission-gated group is hidden and only Home and Tools remain.
                    NavigationItem.MasterData -> listOf("Barang", "Jenis", "Customer", "Supplier", "Users", "Akses", "EDC", "Biaya", "Perusahaan", "Lokasi").any { hak?.hasPermission(it) == true }
                    NavigationItem.Transaksi -> listOf("Penjualan", "Pembelian", "ByOperasional", "KasKeluar", "KasMasuk", "ReturJual", "ReturBeli", "Piutang", "Hutang", "Penggunaan", "Penyesuaian").any { hak?.hasPermission(it) == true }
                    NavigationItem.Tools -> true // Always show Tools
                    NavigationItem.Laporan -> listOf("LPenjualan", "LPembelian", "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian", "LCustomer", "LSupplier", "LStock", "LaporanRekapKasir").any { hak?.hasPermission(it) == true }
                }
            }
            // The last expression of the remember block, so this filtered list becomes
            // displayedNavigationItems.
            allowedItems
        }

        // Navigation Items
        val selectedItem = AppState.selectedNavigationItemState
        // The handler is enabled only away from Home. Back first returns to Home; once Home is
        // selected the handler turns off and back falls through to the outer handling.
        BackHandler(selectedItem.value != NavigationItem.Home) {
            AppState.setSelectedNavigationItem(NavigationItem.Home)
        }

        // Perusahaan Effect
        val dataPerusahaan = sessionManager.currentPerusahaan
        // Keyed on the company object, so the flag is set once the company data arrives. Nothing
        // here ever sets it back to false.
        LaunchedEffect(dataPerusahaan) {
            // Mark the initial data as loaded once the company data is available
            if (dataPerusahaan != null) {
                sessionManager.isInitialDataLoaded = true
            }
        }
        // Falls back to the app name when no company record is loaded or its naPer is null.
        val perusahaan = dataPerusahaan?.naPer ?: "KeikoPOS"

        // remember without a key captures the session's user id and name only on the first
        // composition. Later session changes reach these holders only if something writes to them.
        val userId = remember { mutableStateOf(sessionManager.userId ?: "") }
        val userName = remember { mutableStateOf(sessionManager.userName ?: "") }

        // Terminal ID state
        val terminalId = remember { mutableStateOf(sessionManager.getTerminalId()) }

        // Terminal Collision Dialog
        val showTerminalIdDialog = remember { mutableStateOf(false) }
        // Filled by the onConflict callback below and shown as the body text of the conflict
        // dialog.
        val conflictMessage = remember { mutableStateOf("") }
        // Cleared on every conflict, so the dialog always opens with an empty field.
        val newTerminalIdInput = remember { mutableStateOf("") }

        // Keyed on the device id, so registration runs again only if that id changes. On a
        // conflict the shown id is reset from the session and the dialog is opened; on success the
        // returned id is shown.
        LaunchedEffect(sessionManager.getDeviceId()) {
            // The effect supplies two callbacks and relies on registerTerminal to call the one
            // that matches the outcome.
            sessionManager.registerTerminal(
                onConflict = { message ->
                    terminalId.value = sessionManager.getTerminalId()
                    conflictMessage.value = message
                    newTerminalIdInput.value = ""
                    showTerminalIdDialog.value = true
                },
                onSuccess = { id ->
                    terminalId.value = id
                }
            )
        }

        // Offline Sync Feature
        var isSyncing = BackgroundSyncManager.isSyncing.collectAsState()
        // The flow object is remembered so that recompositions keep collecting the same instance.
        // The initial value 0 keeps the Pending badge hidden until the first count is emitted.
        var unsyncedCount = remember {
            RepositoryHelper.syncRepository.unsyncedCountFlow
        }.collectAsState(initial = 0)

        // True only when operationMode is exactly "CLOUD_VPS". It is captured once and decides
        // both the text and the color of the mode badge.
        var apiCLOUDVPS = remember { mutableStateOf(sessionManager.operationMode == "CLOUD_VPS") }

        // App Version
        val version = BuildKonfig.APP_VERSION // Get version from BuildKonfig

        // Map lokasi code to label: TK -> Toko, Others -> code
        val lokasiKode = sessionManager.lokasi
        // Only the code "TK" is turned into a label ("Toko"); any other code is shown unchanged.
        val initialLocationLabel = if (lokasiKode == "TK") "Toko" else lokasiKode

        // Remembered once, so the location badge keeps this starting label unless the state is
        // written later.
        var lokasi = remember { mutableStateOf(initialLocationLabel) }

        // Get current date as a string
        val dateTime = remember { mutableStateOf(getCurrentDateTimeString()) }

        // Update the date every second
        LaunchedEffect(Unit) {
            // The loop never ends by itself. It stops when the effect leaves the composition and
            // its coroutine is cancelled at delay.
            while (true) {
                // The clock text is refreshed before each one-second wait, so the top-bar badge
                // changes about once per second.
                dateTime.value = getCurrentDateTimeString()
                delay(1000L) // Update every second
            }
        }
        // Muliteria Warning Effect
        // State management
        var showSmallWarning = remember { mutableStateOf(false) }
        // Set by the help button and cleared by either the sheet's dismiss or HelpScreen's onBack.
        var showHelp = remember { mutableStateOf(false) }
        // skipPartiallyExpanded makes the help sheet open fully instead of stopping halfway.
        val helpSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Each warn value holds the remaining headroom, limit minus current count, so a negative
        // number means the limit is exceeded. For example, a limit of 500 with 520 items gives
        // -20.
        var warnBarang = remember { mutableIntStateOf(0) }
        var warnTransaksi = remember { mutableIntStateOf(0) }
        var warnLokasi = remember { mutableIntStateOf(0) }

        // Restarts whenever muType changes. Only the value "4" runs the count checks; every other
        // value resets all three headroom values and hides the warning.
        LaunchedEffect(sessionManager.muType) {
            // Only check for muType 4
            if (sessionManager.muType == "4") {
                // Each check has its own try, so one failing count leaves that headroom at its
                // previous value while the other checks still run.
                try {
                    val multiTabelRepo = RepositoryHelper.multiTabelRepository
                    
                    // Check Barang vs master_barang_multi
                    try {
                        val barangCount = RepositoryHelper.barangRepository.getAllBarangCount()
                        val maxBarang = multiTabelRepo.getMmBrg()
                        // For example, getMmBrg returning 500 while 480 items exist gives 20, so
                        // this check does not trigger the warning.
                        warnBarang.value = maxBarang - barangCount
                    } catch (e: Exception) {
                        println("Error checking Barang count: ${e.message}")
                    }
                    
                    // Check Lokasi vs master_lokasi_multi
                    try {
                        val lokasiCount = RepositoryHelper.lokasiRepository.getAllLokasiCount()
                        val maxLokasi = multiTabelRepo.getMmLokasi()
                        // A result below zero means more locations exist than the limit allows.
                        warnLokasi.value = maxLokasi - lokasiCount
                    } catch (e: Exception) {
                        println("Error checking Lokasi count: ${e.message}")
                    }
                    
                    // Check Transaksi vs master_transaksi_multi
                    try {
                        val jualCount = RepositoryHelper.jualRepository.getAllJualCount()
                        val masukCount = RepositoryHelper.masukRepository.getAllMasukCount()
                        val moveCount = RepositoryHelper.moveRepository.getAllMoveCount()
                        val operCount = RepositoryHelper.operRepository.getAllOperCount()
                        // All four transaction kinds count against one shared limit. For example,
                        // 100 + 20 + 5 + 10 = 135 against a limit of 120 gives -15, which turns
                        // the warning on.
                        val totalTransaksi = jualCount + masukCount + moveCount + operCount
                        val maxTransaksi = multiTabelRepo.getMmTransaksi()
                        // Below, the warning is shown when any of the three headroom values is
                        // negative.
                        warnTransaksi.value = maxTransaksi - totalTransaksi
                    } catch (e: Exception) {
                        println("Error checking Transaksi count: ${e.message}")
                    }
                    
                    // Show the warning if any limit is exceeded
                    showSmallWarning.value = warnBarang.value < 0 || warnTransaksi.value < 0 || warnLokasi.value < 0
                    
                } catch (e: Exception) {
                    // Reached only if something outside the inner tries throws, such as reading
                    // multiTabelRepository. It then clears all three values and hides the warning.
                    println("Error initializing warning for muType 4: ${e.message}")
                    // Set warning to 0 on error
                    warnBarang.value = 0
                    warnTransaksi.value = 0
                    warnLokasi.value = 0
                    showSmallWarning.value = false
                }
            } else {
                // Not muType 4, set warning to 0
                warnBarang.value = 0
                warnTransaksi.value = 0
                warnLokasi.value = 0
                showSmallWarning.value = false
            }
        }

        // The "small" plan warns when a count comes near its limit.
        LaunchedEffect(sessionManager.muType) {
            // This effect uses the same key as the one above and receives the same state holders,
            // so checkSmallWarnings can overwrite the values that effect wrote.
            checkSmallWarnings(sessionManager, warnBarang, warnLokasi, warnTransaksi, showSmallWarning)
        }

        // License expiry warning state
        val showLicenseExpiryWarning = remember { mutableStateOf(false) }
        // Set only by the muExpired effect below; the license dialog shows it as days remaining.
        val licenseExpiryDays = remember { mutableIntStateOf(0) }
        
        // Check license expiry
        LaunchedEffect(Unit) {
            // Runs once each time this screen enters the composition, because the key is Unit.
            sessionManager.licenseManager.initialize()
        }

        // Keyed on the expiry text, so it runs again when the license expiry changes. Null expiry
        // hides the warning and leaves the user on this screen.
        LaunchedEffect(sessionManager.muExpired) {
            // Check if muExpired is after current date (not yet expired)
            if (sessionManager.muExpired != null) {
                // Today's calendar date in the device's default time zone, so the comparison is by
                // whole day rather than by instant.
                val currentDate = kotlin.time.Clock.System.now().toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).date
                // Instant.parse expects ISO-8601 text with a zone offset; other text makes it
                // throw inside this effect.
                val muExpiredInstant = kotlinx.datetime.Instant.parse(sessionManager.muExpired!!)
                // The instant is turned into a local date in the same zone as today, so both sides
                // of the comparison are plain dates.
                val muExpiredDate = muExpiredInstant.toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).date
                
                // If muExpired is after today, check if it's within 14 days
                if (muExpiredDate > currentDate) {
                    // The difference in epoch days is always at least 1 here. For example, expiry
                    // 10 days after today gives 10, which shows the warning; 20 days would hide
                    // it.
                    val daysUntilExpiry = (muExpiredDate.toEpochDays() - currentDate.toEpochDays()).toInt()
                    // Fourteen days is the inclusive threshold: 14 shows the warning and 15 does
                    // not.
                    if (daysUntilExpiry <= 14) {
                        showLicenseExpiryWarning.value = true
                        licenseExpiryDays.value = daysUntilExpiry
                    } else {
                        showLicenseExpiryWarning.value = false
                    }
                } else {
                    // muExpired is today or in the past, navigate to activation immediately
                    showLicenseExpiryWarning.value = false
                    // An expiry of today or earlier replaces the whole stack with the activation
                    // screen, so back cannot return here.
                    navigator.replaceAll(ActLicenseScreen())
                }
            } else {
                // No expiry date means no expiry warning.
                showLicenseExpiryWarning.value = false
            }
        }

        // BoxWithConstraints exposes maxWidth and maxHeight, which ThemedMainContent uses as its
        // receiver to decide landscape and rail layout.
        BoxWithConstraints {
            // Every state holder is passed as the holder itself, not its value, so the children
            // can both read and write the same state.
            ThemedMainContent(
                isDesktop = isDesktop,
                sessionManager = sessionManager,
                scope = scope,
                showTerminalIdDialog = showTerminalIdDialog,
                newTerminalIdInput = newTerminalIdInput,
                terminalId = terminalId,
                conflictMessage = conflictMessage,
                navigator = navigator,
                helpSheetState = helpSheetState,
                showSmallWarning = showSmallWarning,
                warnBarang = warnBarang,
                warnTransaksi = warnTransaksi,
                warnLokasi = warnLokasi,
                showLicenseExpiryWarning = showLicenseExpiryWarning,
                licenseExpiryDays = licenseExpiryDays,
                showHelp = showHelp,
                version = version,
                selectedItem = selectedItem,
                perusahaan = perusahaan,
                dateTime = dateTime,
                isSyncing = isSyncing,
                unsyncedCount = unsyncedCount,
                apiCLOUDVPS = apiCLOUDVPS,
                lokasi = lokasi,
                userId = userId,
                userName = userName,
                displayedNavigationItems = displayedNavigationItems,
                boxWithConstraintsScope = this
            )
        }
    }


    /**
     * The helpers below only read or write the state object they are given; the caller owns each State
     * and keeps it alive across recompositions.
     */
    // State read and write helpers used by the main screen's themed content.

    private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

    /**
     * Used by the navigation bar items and the title to read the currently selected section.
     */
    private fun readSelectedItem(selectedItem: State<NavigationItem>): NavigationItem = selectedItem.value

    private fun readUserId(userId: MutableState<String>): String = userId.value

    private fun writeUserId(userId: MutableState<String>, value: String) {
        userId.value = value
    }

    private fun readUserName(userName: MutableState<String>): String = userName.value

    private fun writeUserName(userName: MutableState<String>, value: String) {
        userName.value = value
    }

    private fun readTerminalId(terminalId: MutableState<String>): String = terminalId.value

    private fun writeTerminalId(terminalId: MutableState<String>, value: String) {
        terminalId.value = value
    }

    private fun readShowTerminalIdDialog(showTerminalIdDialog: MutableState<Boolean>): Boolean =
        showTerminalIdDialog.value

    private fun writeShowTerminalIdDialog(showTerminalIdDialog: MutableState<Boolean>, value: Boolean) {
        showTerminalIdDialog.value = value
    }

    private fun readConflictMessage(conflictMessage: MutableState<String>): String =
        conflictMessage.value

    private fun writeConflictMessage(conflictMessage: MutableState<String>, value: String) {
        conflictMessage.value = value
    }

    private fun readNewTerminalIdInput(newTerminalIdInput: MutableState<String>): String =
        newTerminalIdInput.value

    private fun writeNewTerminalIdInput(newTerminalIdInput: MutableState<String>, value: String) {
        newTerminalIdInput.value = value
    }

    private fun readIsSyncing(isSyncing: State<Boolean>): Boolean = isSyncing.value

    private fun readUnsyncedCount(unsyncedCount: State<Int>): Int = unsyncedCount.value

    private fun readApiCloudVps(apiCloudVps: MutableState<Boolean>): Boolean = apiCloudVps.value

    private fun writeApiCloudVps(apiCloudVps: MutableState<Boolean>, value: Boolean) {
        apiCloudVps.value = value
    }

    private fun readLocationLabel(locationLabel: MutableState<String>): String =
        locationLabel.value

    private fun writeLocationLabel(locationLabel: MutableState<String>, value: String) {
        locationLabel.value = value
    }

    private fun readShowSmallWarning(showSmallWarning: MutableState<Boolean>): Boolean =
        showSmallWarning.value

    private fun writeShowSmallWarning(showSmallWarning: MutableState<Boolean>, value: Boolean) {
        showSmallWarning.value = value
    }

    private fun readShowHelp(showHelp: MutableState<Boolean>): Boolean = showHelp.value

    private fun writeShowHelp(showHelp: MutableState<Boolean>, value: Boolean) {
        showHelp.value = value
    }

    private fun readWarnBarang(warnBarang: MutableIntState): Int = warnBarang.intValue

    private fun writeWarnBarang(warnBarang: MutableIntState, value: Int) {
        warnBarang.intValue = value
    }

    private fun readWarnTransaksi(warnTransaksi: MutableIntState): Int = warnTransaksi.intValue

    private fun writeWarnTransaksi(warnTransaksi: MutableIntState, value: Int) {
        warnTransaksi.intValue = value
    }

    private fun readWarnLokasi(warnLokasi: MutableIntState): Int = warnLokasi.intValue

    private fun writeWarnLokasi(warnLokasi: MutableIntState, value: Int) {
        warnLokasi.intValue = value
    }

    /**
     * The cast only narrows the type to State for the read; the result is the same value the
     * mutable holder holds.
     */
    private fun readShowLicenseExpiryWarning(showLicenseExpiryWarning: MutableState<Boolean>): Boolean =
        (showLicenseExpiryWarning as State<Boolean>).value

    private fun writeShowLicenseExpiryWarning(showLicenseExpiryWarning: MutableState<Boolean>, value: Boolean) {
        showLicenseExpiryWarning.value = value
    }

    /**
     * Same pattern as the license flag read, through the IntState view of the holder.
     */
    private fun readLicenseExpiryDays(licenseExpiryDays: MutableIntState): Int =
        (licenseExpiryDays as IntState).intValue

    private fun writeLicenseExpiryDays(licenseExpiryDays: MutableIntState, value: Int) {
        licenseExpiryDays.intValue = value
    }

    /**
     * Does nothing for blank input. Otherwise it stores the new id in the session, updates the
     * shown id, closes the dialog, and then launches a direct "UPDATE" sync on the cabang table
     * with isEditTerminal set.
     */
    private fun confirmTerminalId(
        sessionManager: SessionManager,
        scope: CoroutineScope,
        newTerminalIdInput: MutableState<String>,
        terminalId: MutableState<String>,
        showTerminalIdDialog: MutableState<Boolean>
    ) {
        // The input is read again at each use rather than saved once, so every step sees whatever
        // the holder contains at that moment.
        if (readNewTerminalIdInput(newTerminalIdInput).isNotBlank() ) {
            sessionManager.setTerminalId(readNewTerminalIdInput(newTerminalIdInput))
            writeTerminalId(terminalId, readNewTerminalIdInput(newTerminalIdInput))
            writeShowTerminalIdDialog(showTerminalIdDialog, false)
            // The sync runs after the dialog is closed. It reads newTerminalIdInput when the
            // coroutine runs, not when it is launched.
            scope.launch {
                sessionManager.requestDirectSync(
                    tableName = "cabang",
                    operation = "UPDATE",
                    data = SyncCabangRequest(
                        terminalId = readNewTerminalIdInput(newTerminalIdInput),
                        isEditTerminal = true
                    )
                )
            }
        }
    }

    // Dialog body shown when the terminal ID conflicts: the message plus an input for a new ID.
    @Composable
    private fun TerminalIdConflictContent(
        conflictMessage: MutableState<String>,
        newTerminalIdInput: MutableState<String>
    ) {
        // The label and placeholder text are passed straight to CustomInput; each keystroke writes
        // into the shared input state.
        Column {
            Text(readConflictMessage(conflictMessage))
            Spacer(Modifier.height(12.dp))
            // The arguments are positional: value, change callback, label and modifier, followed
            // by a named placeholder.
            CustomInput(
                readNewTerminalIdInput(newTerminalIdInput),
                { writeNewTerminalIdInput(newTerminalIdInput, it) },
                "Terminal ID Baru",
                Modifier.fillMaxWidth(),
                placeholder = "Masukkan ID terminal baru untuk mengatasi konflik"
            )
        }
    }

    /**
     * Hides the plan warning before opening the company binding screen. push keeps MainScreen on
     * the stack, so back returns here.
     */
    private fun openPerusahaanBinding(
        navigator: cafe.adriel.voyager.navigator.Navigator,
        showSmallWarning: MutableState<Boolean>
    ) {
        showSmallWarning.value = false
        // Pushed rather than replaced, unlike the login and activation redirects elsewhere in this
        // screen.
        navigator.push(PerusahaanFullScreenBinding())
    }

    /**
     * Payment instructions shown inside the license dialog. The column scrolls because the 300 dp
     * QR image plus the text can be taller than the dialog.
     */
    @Composable
    internal fun licenseExpiryContent(
        daysRemaining: MutableIntState
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Reads intValue from the holder, so the day count shown here follows later writes to
            // licenseExpiryDays.
            Text(
                "Masa aktif aplikasi Anda tersisa ${daysRemaining.intValue} hari lagi.",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )

            Text(
                "Silakan segera transfer ke rekening berikut untuk perpanjangan:",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // A lightly tinted panel (surfaceVariant at 30% alpha) that groups the transfer
            // details as label-value rows.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // SpaceBetween pushes each label to the left edge and its value to the right
                    // edge of the full-width row.
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Bank:", fontSize = 12.ssp())
                        Text("BCA", fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                    }
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Nomor Rekening:", fontSize = 12.ssp())
                        Text("0000000000", fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                    }
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Atas Nama:", fontSize = 12.ssp())
                        Text("NAMA PEMILIK", fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                    }
                }
            }

            Text(
                "Atau scan QRIS:",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Loads the generated drawable resource through Compose resources, shown at a
                // fixed 300 dp square with rounded corners.
                Image(
                    painter = painterResource(Res.drawable.QRIS),
                    contentDescription = "QRIS Payment",
                    modifier = Modifier
                        .size(300.dp)
                        .clip(RoundedCornerShape(8.dp))
                )
            }
        }
    }

    /**
     * Runs HelpScreen with the sheet's ColumnScope as receiver. Its back action closes the sheet
     * by clearing showHelp.
     */
    @Composable
    private fun helpSheetContent(
        showHelp: MutableState<Boolean>,
        columnScope: ColumnScope
    ) {
        with(columnScope) {
            HelpScreen(
                onBack = { showHelp.value = false }
            )
        }
    }


    /**
     * Two rows: the app name, version and current section title on the first, and the company name
     * with optional plan and expiry badges on the second.
     */
    @Composable
    private fun HeaderContent(
        appVersion: String,
        selectedItem: NavigationItem,
        isWideScreen: Boolean,
        perusahaanName: String,
        sessionManager: SessionManager
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically // Ensures vertical alignment
            ) {
                Text(
                    text = "KeikoPOS",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The smaller version text gets 8 dp of top padding so that it sits lower, level
                // with the bold title beside it.
                Text(
                    text = " v$appVersion", // The version string
                    modifier = Modifier
                        .padding(start = 4.dp, top = 8.dp) // Adjusts position slightly down and adds space
                    ,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), // Adjusts color slightly
                    style = MaterialTheme.typography.labelSmall // Smaller style for version text
                )
                // Follows the selected navigation item, so the header title changes with each
                // section switch.
                Text(
                    text = " : ${selectedItem.title}", // Title of the selected navigation item
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Narrow layouts add a 4 dp gap between the two header rows.
            if (!isWideScreen) {
                Spacer(modifier = Modifier.height(4.dp))
            }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start, // Align items to the left
                verticalAlignment = Alignment.CenterVertically // Ensures vertical alignment
            ) {
                Text(
                    text = perusahaanName,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // takeIf turns a blank muType into null, so neither a null nor a blank plan type
                // produces a badge or its spacer.
                sessionManager.muType?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(8.dp))
                    BadgeBox(it, MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.onSurface)
                }
                // The expiry badge shows the date reformatted for the region; like the plan badge,
                // it is skipped when the text is null or blank.
                sessionManager.muExpired?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(4.dp))
                    BadgeBox(formatDateStringRegional(it), MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }

    /**
     * Receives plain values that were already read from state. It extends RowScope so it can sit
     * in a TopAppBar actions slot.
     */
    @Composable
    private fun RowScope.TopBarActions(
        dateTime: String,
        isSyncing: Boolean,
        unsyncedCount: Int,
        isWideScreen: Boolean,
        terminalId: String,
        isApiCloudVps: Boolean,
        locationLabel: String,
        userId: String,
        userName: String,
        sessionManager: SessionManager,
        navigator: Navigator,
        onOpenHelp: () -> Unit
    ) {
        // The logout button near the end clears user id, name, level, token, remembered
        // credentials, the remember-me flag and access rights through separate setters, then
        // passes sessionManager.id to a fresh LoginScreen.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While syncing, a label and a 16 dp spinner appear ahead of the other badges.
            if (isSyncing) {
                Text("Syncing...", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(4.dp))
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            // Shown only when at least one record waits to sync; for example, 3 gives "3 Pending".
            if (unsyncedCount > 0) {
                BadgeBox(
                    text = "$unsyncedCount Pending",
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                )
                Spacer(Modifier.width(6.dp))
            }
            // The terminal, mode, location, user and clock badges appear only on wide screens;
            // narrow screens keep just the status badges and the two buttons.
            if (isWideScreen) {
                // A blank terminal id hides its badge together with its spacer.
                if (terminalId.isNotBlank()) {
                    BadgeBox(
                        text = "TID: $terminalId",
                        containerColor = NeonAqua,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // The mode badge is green-toned for cloud mode and error-toned for stand-alone.
                BadgeBox(
                    text = "${if (isApiCloudVps) "CLOUD_VPS" else "STAND_ALONE"}",
                    containerColor = if (isApiCloudVps) SuccessSoft else ErrorSoft,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(6.dp))
                BadgeBox(
                    text = " $locationLabel",
                    containerColor = Night800,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(6.dp))
                // Chooses the user text. For example, id "01" with name "KASIR" gives "01 -
                // KASIR", a name alone gives just the name, and neither gives "-".
                val userDisplay = when {
                    userId.isNotBlank() && userName.isNotBlank() -> "$userId - $userName"
                    userName.isNotBlank() -> userName
                    userId.isNotBlank() -> userId
                    else -> "-"
                }
                BadgeBox(
                    text = "User: $userDisplay",
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(6.dp))
                BadgeBox(
                    text = " $dateTime",
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(15.dp))
            }
            // onOpenHelp comes from topAppBarActions and sets showHelp, which opens the help sheet
            // in ThemedMainContent.
            CustomIconButton(
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                onClick = onOpenHelp,
                contentDescription = "Bantuan",
                tintColor = MaterialTheme.colorScheme.onSurfaceVariant,
                tooltip = "Buka Halaman Bantuan Aplikasi"
            )
            // KONTROL (Logout): hapus data sesi lalu kembali ke layar login
            CustomIconButton(
                imageVector = Icons.AutoMirrored.Filled.Logout,
                onClick = {
                    sessionManager.setUserId(null)
                    sessionManager.setUserName(null)
                    sessionManager.setLevel(null)
                    sessionManager.setKeikoToken(null)
                    sessionManager.setRememberedUserName(null)
                    sessionManager.setRememberedPassword(null)
                    sessionManager.setRememberMeUser(false)
                    sessionManager.setCurrentHakAkses(null)
                    navigator.replaceAll(LoginScreen(sessionManager.id))
                },
                contentDescription = "Logout",
                tintColor = MaterialTheme.colorScheme.error,
                tooltip = "Keluar dari sesi pengguna saat ini"
            )
        }
    }


    /**
     * Builds the TopAppBar with a transparent container, so the gradient from commonTopBar shows
     * through behind it.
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
        apiCLOUDVPSState: MutableState<Boolean>,
        locationLabelState: MutableState<String>,
        userIdState: MutableState<String>,
        userNameState: MutableState<String>,
        showHelpState: MutableState<Boolean>
    ) {
        // Title and actions are delegated to helpers that unwrap the state holders into the plain
        // values HeaderContent and TopBarActions take.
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
                // Only a wide screen in landscape keeps the bar's default height.
                Modifier // Default height
            } else {
                // Every other layout forces 120 dp, which leaves room for the two-row header on
                // smaller screens.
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
     * Wraps the app bar in a gradient that uses the same height rule, so the gradient and the bar
     * it contains always have the same size.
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
        apiCLOUDVPSState: MutableState<Boolean>,
        locationLabelState: MutableState<String>,
        userIdState: MutableState<String>,
        userNameState: MutableState<String>,
        showHelpState: MutableState<Boolean>
    ) {
        // Matches the 120 dp rule in topAppBarContent; changing one without the other would make
        // the gradient and the bar differ in height.
        CommonTopBarGradient(
            modifier = if (isWideScreenState.value && isLandscape) Modifier else Modifier.height(120.dp)
        ) {
            // The arguments are positional and must stay in the exact order of topAppBarContent's
            // parameters, because several neighbors share a type.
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
     * Emits one NavigationBarItem per visible item. Each click lambda is remembered by the item's
     * ordinal so it stays the same object across recompositions.
     */
    @Composable
    private fun RowScope.navigationBarItems(
        visibleNavigationItems: List<NavigationItem>,
        selectedItemState: State<NavigationItem>
    ) {
        // The list has already been filtered by access rights, so the bar shows only the allowed
        // sections.
        visibleNavigationItems.forEach { item ->
            // Treat Dashboard as part of Laporan for bottom navigation
            val isSelected = when (item) {
                // Dashboard is always left out of the visible list, so when a section navigates to
                // it, Laporan stays highlighted instead of no tab at all.
                NavigationItem.Laporan -> readSelectedItem(selectedItemState) == item || readSelectedItem(selectedItemState) == NavigationItem.Dashboard
                else -> readSelectedItem(selectedItemState) == item
            }
            // Selected items use a faint primary indicator at 10% alpha; icons keep their own
            // colors because of the Unspecified tint.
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

    /**
     * Renders the bottom navigation bar when navigation rail mode is disabled.
     */
    @Composable
    private fun navigationBarSection(
        useNavigationRail: Boolean,
        horizontalPadding: Dp,
        visibleNavigationItems: List<NavigationItem>,
        selectedItem: State<NavigationItem>,
    ) {
        // Draws the bottom bar only when the rail is off. The Box applies the navigation-bar
        // padding, so the bar itself is given zero insets to avoid doubling it.
        if (!useNavigationRail) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = horizontalPadding, vertical = CommonUiDimens.spacingXXs),
                contentAlignment = Alignment.Center,
            ) {
                // The transparent container lets the shared gradient background show behind the
                // bar.
                NavigationBar(
                    containerColor = Color.Transparent,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    content = {
                        navigationBarItems(
                            visibleNavigationItems = visibleNavigationItems,
                            selectedItemState = selectedItem,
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
        selectedItem: State<NavigationItem>,
    ) {
        // The rail items are centered vertically in the full rail height.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            visibleNavigationItems.forEach { item ->
                val railItemModifier = if (isWideScreen.value) {
                    // Wide screens add 8 dp above and below each rail item to spread them out.
                    Modifier.padding(vertical = 8.dp)
                } else {
                    Modifier
                }
                // The report item also counts as selected while the dashboard is shown
                val isSelected = if (item == NavigationItem.Laporan) {
                    // The same Dashboard-to-Laporan mapping as the bottom bar, so both navigation
                    // styles highlight the same item.
                    selectedItem.value == item ||
                        selectedItem.value == NavigationItem.Dashboard
                } else {
                    selectedItem.value == item
                }
                // Unlike the bottom bar, the rail indicator uses the full primary color.
                val railItemColors = NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    indicatorColor = MaterialTheme.colorScheme.primary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Keyed on the ordinal, so each item keeps the same click lambda across
                // recompositions.
                val onItemClick = remember(item.ordinal) {
                    { AppState.setSelectedNavigationItem(item) }
                }
                // Icon and label come from the shared helpers, so the rail and the bar could show
                // the same icon and title.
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
        // Color.Unspecified draws the icon resource in its own colors instead of tinting it.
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
        // The label is the item's title, the same text the header shows for the selected section.
        Text(text = item.title)
    }

    /**
     * Integer division truncates toward zero; for example, 1001 gives 250.
     */
    private fun Int.quarterHeight(): Int {
        return this / 4
    }

    /**
     * The negation happens before the division; for example, 1001 gives -1001 / 4 = -250.
     */
    private fun Int.negativeQuarterHeight(): Int {
        return -this / 4
    }

    /**
     * Same truncation as quarterHeight, for widths.
     */
    private fun Int.quarterWidth(): Int {
        return this / 4
    }

    /**
     * For example, 802 gives -200.
     */
    private fun Int.negativeQuarterWidth(): Int {
        return -this / 4
    }


    // Wide screens slide sections vertically, narrow ones horizontally; both cross-fade.
    private fun AnimatedContentTransitionScope<*>.contentWithThemeTransition(): ContentTransform {
        // Reads the wide-screen flag when the transition starts, so a flag change affects only the
        // next section switch.
        val isWideScreen = AppState.isWideScreen()
        // Every part lasts 400 ms. On wide screens new content starts one full height below (for
        // example 800 px) and the old content leaves upward; narrow screens do the same from right
        // to left.
        return if (isWideScreen) (slideInVertically(animationSpec = tween(durationMillis = 400), initialOffsetY = { height: Int -> height }) + fadeIn(animationSpec = tween(durationMillis = 400))) togetherWith (slideOutVertically(animationSpec = tween(durationMillis = 400), targetOffsetY = { height: Int -> -height }) + fadeOut(animationSpec = tween(durationMillis = 400)))
        else (slideInHorizontally(animationSpec = tween(durationMillis = 400), initialOffsetX = { width: Int -> width }) + fadeIn(animationSpec = tween(durationMillis = 400))) togetherWith (slideOutHorizontally(animationSpec = tween(durationMillis = 400), targetOffsetX = { width: Int -> -width }) + fadeOut(animationSpec = tween(durationMillis = 400)))
    }

    // Section shown for the selected navigation item; navigation requests update the app state.
    @Composable
    private fun NavigationItem.hoist(
        sessionManager: SessionManager
    ) = when (this) {
        // Home, Dashboard and Laporan get an onNavigate callback that writes the selected item to
        // AppState, which is how those sections switch to another section.
        NavigationItem.Home -> HomeSection(sessionManager = sessionManager, onNavigate = { AppState.setSelectedNavigationItem(it) })
        // Dashboard is reachable only this way, because it is always filtered out of the
        // navigation items.
        NavigationItem.Dashboard -> DashboardSection(onNavigate = { AppState.setSelectedNavigationItem(it) })
        // MasterData, Transaksi and Tools receive only the session and do no section switching
        // through this code.
        NavigationItem.MasterData -> MasterDataSection(sessionManager)
        NavigationItem.Transaksi -> TransaksiSection(sessionManager)
        NavigationItem.Tools -> ToolsSection(sessionManager)
        // When Laporan navigates to Dashboard, the navigation item highlighting keeps Laporan
        // marked as selected.
        NavigationItem.Laporan -> LaporanSection(sessionManager, onNavigate = { AppState.setSelectedNavigationItem(it) })
    }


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
        // Applies the Scaffold's inner padding, so the rail and the content sit between the top
        // bar and any bottom bar.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Navigation rail, shown only when enabled
            if (useNavigationRail) {
                // When shown, the rail fills the row's height and the content box takes the
                // remaining width through weight(1f).
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    containerColor = Color.Transparent
                ) {
                    // Called from the rail's ColumnScope content, which navigationRailContent
                    // needs as its receiver.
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
                // Each change of the selected item runs the transition. The lambda uses targetItem
                // rather than the live state, so the outgoing content keeps rendering its own
                // section while it animates out.
                AnimatedContent(
                    targetState = selectedItem.value,
                    transitionSpec = {
                        contentWithThemeTransition()
                    },
                    label = "SectionTransition"
                ) { targetItem ->
                    targetItem.hoist(sessionManager)
                }
            }
        }
        
    }

    /**
     * Unwraps the selected item and wide-screen states into plain values for HeaderContent.
     */
    @Composable
    private fun topAppBarTitle(
        appVersion: String,
        selectedItemState: State<NavigationItem>,
        isWideScreenState: State<Boolean>,
        perusahaanName: String,
        sessionManager: SessionManager
    ) = HeaderContent(appVersion, readSelectedItem(selectedItemState), readIsWideScreen(isWideScreenState), perusahaanName, sessionManager)

    /**
     * Reads every state holder while composing the actions slot, so changes to any of them
     * recompose the badges. The help callback writes true into showHelp.
     */
    @Composable
    private fun RowScope.topAppBarActions(
        dateTimeState: MutableState<String>, sessionManager: SessionManager, navigator: Navigator,
        isSyncingState: State<Boolean>, unsyncedCountState: State<Int>, isWideScreenState: State<Boolean>,
        terminalIdState: MutableState<String>, apiCLOUDVPSState: MutableState<Boolean>,
        locationLabelState: MutableState<String>, userIdState: MutableState<String>,
        userNameState: MutableState<String>, showHelpState: MutableState<Boolean>
    ) = TopBarActions(
        dateTimeState.value, readIsSyncing(isSyncingState), readUnsyncedCount(unsyncedCountState),
        readIsWideScreen(isWideScreenState), readTerminalId(terminalIdState), readApiCloudVps(apiCLOUDVPSState),
        readLocationLabel(locationLabelState), readUserId(userIdState), readUserName(userNameState),
        sessionManager, navigator, onOpenHelp = { writeShowHelp(showHelpState, true) }
    )


    /**
     * Runs in the BoxWithConstraints scope so it can compare maxWidth and maxHeight. It stacks the
     * dialogs and help sheet, followed by the Scaffold, over one gradient background.
     */
    @Composable
    private fun ThemedMainContent(
        isDesktop: Boolean, sessionManager: SessionManager, scope: CoroutineScope,
        showTerminalIdDialog: MutableState<Boolean>, newTerminalIdInput: MutableState<String>,
        terminalId: MutableState<String>, conflictMessage: MutableState<String>, navigator: Navigator,
        helpSheetState: SheetState, showSmallWarning: MutableState<Boolean>, warnBarang: MutableIntState,
        warnTransaksi: MutableIntState, warnLokasi: MutableIntState, showLicenseExpiryWarning: MutableState<Boolean>,
        licenseExpiryDays: MutableIntState, showHelp: MutableState<Boolean>, version: String,
        selectedItem: State<NavigationItem>, perusahaan: String, dateTime: MutableState<String>,
        isSyncing: State<Boolean>, unsyncedCount: State<Int>, apiCLOUDVPS: MutableState<Boolean>,
        lokasi: MutableState<String>, userId: MutableState<String>, userName: MutableState<String>,
        displayedNavigationItems: List<NavigationItem>, boxWithConstraintsScope: BoxWithConstraintsScope
    ) = with(boxWithConstraintsScope) {
        // Landscape means strictly wider than tall; for example, 1280 by 800 is landscape and a
        // square box is not.
        val isLandscape = maxWidth > maxHeight
        // Delegated read, so this composable recomposes when AppState's wide-screen state changes.
        val isWideScreen by AppState.isWideScreenState
        // Any one of landscape, desktop or wide screen selects the rail; for example, a portrait
        // phone that is not wide gets the bottom bar.
        val useNavigationRail = isLandscape || isDesktop || isWideScreen
        // Wide screens use the medium spacing around the bottom bar, and other screens use the
        // smallest spacing.
        val horizontalPadding = if (isWideScreen) CommonUiDimens.spacingMd else CommonUiDimens.spacingXXs

        // Dialog konflik Terminal ID: minta ID baru lalu simpan
        if (showTerminalIdDialog.value) {
            // onDismiss is the only action handed to this dialog, so closing it saves whatever
            // was typed; blank input is ignored and the dialog stays open.
            CustomDialog(
                title = "Terminal ID Bentrok",
                onDismiss = {
                    if (newTerminalIdInput.value.isNotBlank()) scope.launch {
                        // Runs in the composition scope: the id is saved first, then shown, and
                        // only then is the dialog closed.
                        sessionManager.saveTerminalId(newTerminalIdInput.value)
                        terminalId.value = newTerminalIdInput.value
                        showTerminalIdDialog.value = false
                    }
                },
                confirmText = "Simpan",
                type = DialogType.WARNING
            ) {
                // A plain OutlinedTextField bound to the same input state that is read on dismiss.
                Column {
                    Text(conflictMessage.value, color = Color.DarkGray, fontSize = 14.sp)
                    // singleLine keeps the terminal id on one line.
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
            // Both callbacks hide the plan warning; the second one also pushes the license
            // activation screen.
            if (showSmallWarning.value) {
                // Receives the three current headroom values, whose negatives mark the limits that
                // were exceeded.
                SmallPlanWarningDialog(
                    warnBarang.intValue,
                    warnTransaksi.intValue,
                    warnLokasi.intValue,
                    { showSmallWarning.value = false },
                    { showSmallWarning.value = false; navigator.push(LicenseActivate()) }
                )
            }
            // The title and dialog type switch on whether fewer than one day remains; dismissing
            // the dialog only hides it.
            if (showLicenseExpiryWarning.value) {
                CustomDialog(
                    title = if (licenseExpiryDays.intValue < 1) "⚠️ Masa Aktif Berakhir" else "⚠️ Masa Aktif Akan Segera Berakhir",
                    onDismiss = { showLicenseExpiryWarning.value = false },
                    confirmText = "OK",
                    type = if (licenseExpiryDays.intValue < 1) DialogType.WARNING else DialogType.CRITICAL
                ) {
                    // The sentence chooses between "ended" and "ends in N days" text using the
                    // same below-one test as the title.
                    Text(
                        "Masa aktif kasir Anda ${if (licenseExpiryDays.intValue < 1) "telah berakhir" else "akan berakhir dalam ${licenseExpiryDays.intValue} hari"}.",
                        textAlign = TextAlign.Center,
                        color = Color.DarkGray,
                        fontSize = 16.sp
                    )
                    // Appends the payment details and QR code below the expiry sentence.
                    licenseExpiryContent(licenseExpiryDays)
                }
            }
            // On wide screens the sheet is shown as a centered modal, at up to 95% of the height.
            if (showHelp.value) {
                // showSheet is passed as a constant true, because the surrounding if already
                // decides whether the sheet exists.
                CommonResponsiveSheet(
                    showSheet = true,
                    onDismiss = { showHelp.value = false },
                    centerModal = isWideScreen,
                    sheetState = helpSheetState,
                    expandedReferenceWidth = 1f,
                    modifier = Modifier.fillMaxHeight(0.95f)
                ) {
                    // this is the sheet's ColumnScope, passed on to helpSheetContent.
                    helpSheetContent(showHelp, this)
                }
            }

            // The transparent Scaffold lets the gradient show through. It always gets a top bar;
            // the bottom bar appears only when the rail is off, and the body receives the inner
            // padding.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    commonTopBar(
                        isLandscape, AppState.isWideScreenState, version, selectedItem, perusahaan, sessionManager,
                        dateTime, navigator, isSyncing, unsyncedCount, terminalId, apiCLOUDVPS, lokasi, userId,
                        userName, showHelp
                    )
                },
                bottomBar = {
                    navigationBarSection(useNavigationRail, horizontalPadding, displayedNavigationItems, selectedItem)
                },
                containerColor = Color.Transparent,
                content = { innerPadding ->
                    mainContent(
                        useNavigationRail, displayedNavigationItems, AppState.isWideScreenState, selectedItem,
                        sessionManager, innerPadding
                    )
                }
            )
        }
    }
}
