package snr.keikopos.feature

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.BuildKonfig
import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.AppState
import snr.keikopos.global.getCurrentDateTimeString
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.util.BackHandler

class MainScreen : Screen {
    @Composable
    override fun Content() {
        ContentWithTheme()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ContentWithTheme() {
        val navigator = LocalNavigator.currentOrThrow // Get the current Navigator
        val platformName = getPlatform().name.lowercase()
        // Desktop is detected only by the platform name containing "desktop" or "java", compared
        // in lower case.
        val isDesktop = platformName.contains("desktop") || platformName.contains("java")

        val sessionManager = SessionManager.getInstance()
        val scope = rememberCoroutineScope()
        // Login Effect
        LaunchedEffect(
            sessionManager.id,
            sessionManager.userId,
            sessionManager.currentHakAkses,
            sessionManager.muType,
            sessionManager.muExpired
        ) {
            // A blank id string means there is no session, so the whole back stack is replaced by
            // the login screen.
            if (sessionManager.id.toString().isBlank()) {
                navigator.replaceAll(LoginScreen())
            } else {
                // Version Check
                sessionManager.runVersionCheck(
                    context = "Login",
                    updateUI = { resultMessage, messageType, _, versionInfo ->
                        if (messageType == MessageType.ERROR) {
                            // An error from the version check ends the session, and login is shown
                            // only after logout finishes.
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
        // Keyed on the access rights, so the menu is rebuilt whenever they change.
        var displayedNavigationItems = remember(hak) {
            val allowedItems = NavigationItem.entries.filter { item ->
                when (item) {
                    NavigationItem.Home -> true // Always show Home
                    NavigationItem.Dashboard -> false // Always Hide Dashboard
                    // A section appears if at least one of its permissions is granted. Without
                    // access rights, only Home and Tools remain.
                    NavigationItem.MasterData -> listOf("Barang", "Jenis", "Customer", "Supplier", "Users", "Akses", "EDC", "Biaya", "Perusahaan", "Lokasi").any { hak?.hasPermission(it) == true }
                    NavigationItem.Transaksi -> listOf("Penjualan", "Pembelian", "ByOperasional", "KasKeluar", "KasMasuk", "ReturJual", "ReturBeli", "Piutang", "Hutang", "Penggunaan", "Penyesuaian").any { hak?.hasPermission(it) == true }
                    NavigationItem.Tools -> true // Always show Tools
                    NavigationItem.Laporan -> listOf("LPenjualan", "LPembelian", "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian", "LCustomer", "LSupplier", "LStock", "LaporanRekapKasir").any { hak?.hasPermission(it) == true }
                }
            }
            allowedItems
        }

        // Navigation Items
        val selectedItem = AppState.selectedNavigationItemState
        // The handler is active only away from Home. On Home the back press passes through to the
        // system.
        BackHandler(selectedItem.value != NavigationItem.Home) {
            AppState.setSelectedNavigationItem(NavigationItem.Home)
        }

        // Perusahaan Effect
        val dataPerusahaan = sessionManager.currentPerusahaan
        LaunchedEffect(dataPerusahaan) {
            // Mark the initial data as loaded once the company data is available
            if (dataPerusahaan != null) {
                // This is only ever set to true here. It never goes back to false when the company
                // data disappears.
                sessionManager.isInitialDataLoaded = true
            }
        }
        val perusahaan = dataPerusahaan?.naPer ?: "KeikoPOS"

        // Read once when first composed. Later changes to the session user are not reflected here.
        val userId = remember { mutableStateOf(sessionManager.userId ?: "") }
        val userName = remember { mutableStateOf(sessionManager.userName ?: "") }

        // Terminal ID state
        val terminalId = remember { mutableStateOf(sessionManager.getTerminalId()) }

        // Terminal Collision Dialog
        val showTerminalIdDialog = remember { mutableStateOf(false) }
        val conflictMessage = remember { mutableStateOf("") }
        val newTerminalIdInput = remember { mutableStateOf("") }

        // Registration runs again only when the device id changes. On a conflict the stored
        // terminal id is reloaded and the dialog opens with an empty input.
        LaunchedEffect(sessionManager.getDeviceId()) {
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
        // The flow is remembered so recomposition does not restart collection. The count reads 0
        // until the first value arrives.
        var unsyncedCount = remember {
            RepositoryHelper.syncRepository.unsyncedCountFlow
        }.collectAsState(initial = 0)

        // The operation mode is captured once. Changing it later needs a fresh composition to
        // show.
        var apiCLOUDVPS = remember { mutableStateOf(sessionManager.operationMode == "CLOUD_VPS") }

        // App Version
        val version = BuildKonfig.APP_VERSION // Get version from BuildKonfig

        // Map lokasi code to label: TK -> Toko, Others -> code
        val lokasiKode = sessionManager.lokasi
        // Only the code "TK" gets a label; any other code is shown as it is.
        val initialLocationLabel = if (lokasiKode == "TK") "Toko" else lokasiKode

        var lokasi = remember { mutableStateOf(initialLocationLabel) }

        // Get current date as a string
        val dateTime = remember { mutableStateOf(getCurrentDateTimeString()) }

        // Update the date every second
        LaunchedEffect(Unit) {
            // This loop ends only when the effect is cancelled as the screen leaves composition.
            while (true) {
                dateTime.value = getCurrentDateTimeString()
                delay(1000L) // Update every second
            }
        }
        // Muliteria Warning Effect
        // State management
        var showSmallWarning = remember { mutableStateOf(false) }
        var showHelp = remember { mutableStateOf(false) }
        // Skipping the partial state makes the help sheet open fully or not at all.
        val helpSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        var warnBarang = remember { mutableIntStateOf(0) }
        var warnTransaksi = remember { mutableIntStateOf(0) }
        var warnLokasi = remember { mutableIntStateOf(0) }

        // Limit checks run only for muType "4"; any other value zeroes the three counters and
        // hides the warning. Each counter holds remaining capacity (limit minus current rows), so
        // a limit of 100 with 105 rows gives -5, and any negative counter shows the small warning.
        // One failing check keeps that counter at its previous value while the other checks still
        // run.
        LaunchedEffect(sessionManager.muType) {
            // Only check for muType 4
            if (sessionManager.muType == "4") {
                try {
                    val multiTabelRepo = RepositoryHelper.multiTabelRepository
                    
                    // Check Barang vs master_barang_multi
                    try {
                        val barangCount = RepositoryHelper.barangRepository.getAllBarangCount()
                        val maxBarang = multiTabelRepo.getMmBrg()
                        warnBarang.value = maxBarang - barangCount
                    } catch (e: Exception) {
                        println("Error checking Barang count: ${e.message}")
                    }
                    
                    // Check Lokasi vs master_lokasi_multi
                    try {
                        val lokasiCount = RepositoryHelper.lokasiRepository.getAllLokasiCount()
                        val maxLokasi = multiTabelRepo.getMmLokasi()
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
                        // The transaction limit covers the combined rows of all four tables. For
                        // example, 40 + 30 + 20 + 15 counts as 105 against the single limit.
                        val totalTransaksi = jualCount + masukCount + moveCount + operCount
                        val maxTransaksi = multiTabelRepo.getMmTransaksi()
                        warnTransaksi.value = maxTransaksi - totalTransaksi
                    } catch (e: Exception) {
                        println("Error checking Transaksi count: ${e.message}")
                    }
                    
                    // Show the warning if any limit is exceeded
                    showSmallWarning.value = warnBarang.value < 0 || warnTransaksi.value < 0 || warnLokasi.value < 0
                    
                } catch (e: Exception) {
                    // Any failure outside the individual checks resets all counters to 0 and hides
                    // the warning, so stale negatives are not shown.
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

        // License expiry warning state
        val showLicenseExpiryWarning = remember { mutableStateOf(false) }
        val licenseExpiryDays = remember { mutableIntStateOf(0) }
        
        // Check license expiry
        LaunchedEffect(Unit) {
            // The license manager is initialized once per entry into composition.
            sessionManager.licenseManager.initialize()
        }

        // The warning shows only when expiry is 1 to 14 days after today, using local calendar
        // dates. For example, expiry on epoch day 20010 with today at 20000 gives 10 days and
        // shows it, while 20015 gives 15 and hides it. Expiry today or earlier replaces the stack
        // with the activation screen.
        LaunchedEffect(sessionManager.muExpired) {
            // Check if muExpired is after current date (not yet expired)
            if (sessionManager.muExpired != null) {
                val currentDate = kotlinx.datetime.Clock.System.now().toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).date
                val muExpiredInstant = kotlinx.datetime.Instant.parse(sessionManager.muExpired!!)
                val muExpiredDate = muExpiredInstant.toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).date
                
                // If muExpired is after today, check if it's within 14 days
                if (muExpiredDate > currentDate) {
                    val daysUntilExpiry = (muExpiredDate.toEpochDays() - currentDate.toEpochDays())
                    if (daysUntilExpiry <= 14) {
                        showLicenseExpiryWarning.value = true
                        licenseExpiryDays.value = daysUntilExpiry
                    } else {
                        showLicenseExpiryWarning.value = false
                    }
                } else {
                    // muExpired is today or in the past, navigate to activation immediately
                    showLicenseExpiryWarning.value = false
                    navigator.replaceAll(ActLicenseScreen())
                }
            } else {
                showLicenseExpiryWarning.value = false
            }
        }

        // The constraints scope is passed on so the layout can adapt to the available size.
        BoxWithConstraints {
            contentWithThemeLambda59(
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
}
