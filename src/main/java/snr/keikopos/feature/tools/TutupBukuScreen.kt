/*
 * Runs the accounting period close for the book. On first composition, loadData reads the last
 * closed period, every period status row and the balance sheet as of now, and sets isBalanced when
 * total AKTIVA and total PASSIVA agree. From these the screen works out which months can be
 * closed, starting from the month after the last closed one. Closing takes two steps: the action
 * card's button stores the chosen period in periodToClose and opens a confirm sheet. The sheet's
 * button calls doClosePeriod, which checks the balance again, calls tutupBuku, and then reloads
 * everything through loadData. All state lives in remembered holders at the top of the function,
 * and every message sets toastLevel before it calls showSnackbar.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.SaldoAkunRepository
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft

/**
 * Screen Tutup Buku — proses akhir per periode akuntansi.
 *
 * Validasi saldo balance (Aktiva = Passiva) wajib sebelum tutup buku.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TutupBukuScreen(
    onBack: () -> Unit
) {
    // Both loadData and doClosePeriod launch into this scope. It is tied to the composition, so
    // their work is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The snackbar host reads this at display time. Every message path sets it just before
    // showSnackbar so the toast colour fits that message.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }

    // Remembered, so the database handle and SaldoAkunRepository are created once for the lifetime
    // of this composition, not on every recomposition.
    val db = remember { DatabaseHelper.database }
    val saldoAkunRepo = remember { SaldoAkunRepository(db) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Not remembered. It is read from the composition local on each recomposition, so it follows
    // whatever repository the switcher currently provides.
    val laporanRepo = repositorySwitcher.laporanAkuntansiRepository

    val isWide by AppState.isWideScreenState()

    // Holds (bulan, tahun) of the last closed period, or null when the repository reports none.
    // nextToClose below is derived from it.
    val lastClosed = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val periodStatus = remember { mutableStateOf<List<PeriodStatusEntity>>(emptyList()) }
    // Starts true, but only the spinner shows while isLoading is true. loadData overwrites it, and
    // a failed load sets it false so both close buttons stay disabled.
    val isBalanced = remember { mutableStateOf(true) }
    val balanceMsg = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(true) }
    val isClosing = remember { mutableStateOf(false) }

    // The sheet opens only when both showConfirmDialog is true and periodToClose is set. The
    // action card's button sets both together.
    val showConfirmDialog = remember { mutableStateOf(false) }
    val periodToClose = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Launches a coroutine and returns at once, so callers do not wait for the reload. All
    // repository reads happen inside one try block, so any failure leaves the fields that were
    // already read updated and the rest stale.
    fun loadData() {
        scope.launch {
            isLoading.value = true
            try {
                lastClosed.value = saldoAkunRepo.getLastClosedPeriod()
                periodStatus.value = db.periodStatusDao().selectAll()

                // Cek balance
                val nowMillis = Clock.System.now().toEpochMilliseconds()
                // The balance sheet is taken as of the current instant, not as of the end of the
                // period being closed.
                val neracaItems = laporanRepo.getNeraca(nowMillis)
                // Rows are split by the exact category strings AKTIVA and PASSIVA. A row with any
                // other category counts in neither total.
                val totalAktiva = neracaItems.filter { it.namaCategory == "AKTIVA" }.sumOf { it.saldo }
                val totalPassiva = neracaItems.filter { it.namaCategory == "PASSIVA" }.sumOf { it.saldo }
                // A tolerance absorbs floating-point sums. For example, 1000.004 against 1000.0
                // counts as balanced, while 1000.02 against 1000.0 does not.
                isBalanced.value = kotlin.math.abs(totalAktiva - totalPassiva) < 0.01
                balanceMsg.value = "Aktiva = ${formatReportNumber(totalAktiva)} | " +
                    "Passiva = ${formatReportNumber(totalPassiva)} | " +
                    "Selisih = ${formatReportNumber(totalAktiva - totalPassiva)}"
            } catch (e: Exception) {
                // A failed load counts as unbalanced, which keeps the close buttons disabled.
                isBalanced.value = false
                toastLevel.value = ToastLevel.Danger
                // The snackbar is started in its own coroutine because showSnackbar suspends until
                // the message is dismissed. This lets isLoading drop to false right away.
                scope.launch { snackbarHostState.showSnackbar("Gagal memuat data: ${e.message}") }
            }
            // Runs on both the success and the failure path, so the spinner always clears.
            isLoading.value = false
        }
    }

    // The Unit key makes this run once, when the screen first enters composition. Later reloads
    // happen only from doClosePeriod.
    LaunchedEffect(Unit) { loadData() }

    // Called only from the confirm sheet. isClosing disables both close buttons while it runs, so
    // the close is not started twice.
    fun doClosePeriod(bulan: Int, tahun: Int) {
        scope.launch {
            isClosing.value = true
            try {
                // The balance is checked again here, in addition to the button's enabled flag, so
                // a stale sheet cannot close an unbalanced period.
                if (!isBalanced.value) {
                    toastLevel.value = ToastLevel.Danger
                    snackbarHostState.showSnackbar("Neraca belum balance. Tidak bisa tutup buku.")
                    // return@launch skips the shared isClosing reset at the end, so this path
                    // resets the flag and closes the sheet itself.
                    isClosing.value = false
                    showConfirmDialog.value = false
                    return@launch
                }

                val nowMillis = Clock.System.now().toEpochMilliseconds()
                // Receives the chosen month and year plus the current time in epoch milliseconds.
                saldoAkunRepo.tutupBuku(bulan, tahun, nowMillis)

                toastLevel.value = ToastLevel.Success
                snackbarHostState.showSnackbar("Periode $bulan/$tahun berhasil ditutup!")
                // The sheet closes before the reload, and loadData only launches a coroutine. As a
                // result, isClosing is cleared below without waiting for the refreshed data.
                showConfirmDialog.value = false
                loadData()
            } catch (e: Exception) {
                // On failure, showConfirmDialog stays true, so the sheet remains open with the
                // error toast.
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Gagal tutup buku: ${e.message}")
            }
            isClosing.value = false
        }
    }

    // Sheet konfirmasi
    if (showConfirmDialog.value && periodToClose.value != null) {
        // The null check in the surrounding condition guarantees a value here.
        val (bulan, tahun) = periodToClose.value!!
        // Skipping the partial state makes the sheet open fully expanded or not at all.
        val confirmSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            true,
            onDismissRequest = { showConfirmDialog.value = false },
            sheetState = confirmSheetState,
            isWideScreen = isWide,
            sheetWidthFraction = if (isWide) 0.4f else 0.9f
        ) {
            Column(
                modifier = Modifier.padding(CommonUiDimens.spacingLg),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
            ) {
                Text("Konfirmasi Tutup Buku", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Tutup periode $bulan/$tahun?")

                // The sheet shows the same Aktiva/Passiva/Selisih line as the status card,
                // coloured by the current balance result.
                if (!isBalanced.value) {
                    Text(balanceMsg.value, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                    Text(
                        "NERACA TIDAK BALANCE! Tidak bisa tutup buku.",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Medium
                    )
                } else {
                    Text(balanceMsg.value, color = successSoft)
                    Text(
                        "Setelah ditutup, transaksi di periode ini tidak bisa diedit/dihapus.",
                        fontWeight = FontWeight.Medium
                    )
                }

                Spacer(Modifier.height(CommonUiDimens.spacingSm))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.Top
                ) {
                    // Disabled while unbalanced or while a close is running. doClosePeriod repeats
                    // the balance check in any case.
                    CustomButton(
                        text = "Tutup Buku",
                        onClick = { doClosePeriod(bulan, tahun) },
                        enabled = isBalanced.value && !isClosing.value,
                        color = if (isBalanced.value) primary else errorSoft,
                        tooltip = "Tutup buku periode ini"
                    )
                    CustomButton(
                        text = "Batal",
                        onClick = { showConfirmDialog.value = false },
                        tooltip = "Batalkan tutup buku"
                    , color = orangeSoft)
                }
            }
        }
    }

    // On wide screens the content column takes 60% of the width and is centred at the top.
    // Otherwise it fills the screen.
    Box(
        modifier = Modifier.fillMaxSize().then(
            if (isWide) Modifier.padding(
                horizontal = CommonUiDimens.spacingXXs
            ) else Modifier
        ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .then(if (isWide) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxSize())
                .align(Alignment.TopCenter)
        ) {
            CommonTopAppBar(
                title = "Tutup Buku",
                null,
                onBackClick = onBack
            )

            // The spinner replaces the whole list, so no card shows values from before the first
            // load completes.
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    // Status neraca
                    item {
                        CommonSurfaceCard {
                            Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                                Text(
                                    "Status Neraca",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                                Text(balanceMsg.value, fontSize = 12.sp)
                                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                                Text(
                                    if (isBalanced.value) "Balance" else "Tidak Balance",
                                    color = if (isBalanced.value) successSoft else errorSoft,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Periode terakhir ditutup
                    item {
                        CommonSurfaceCard {
                            Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                                Text(
                                    "Periode Terakhir Ditutup",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                                if (lastClosed.value != null) {
                                    val (lb, lt) = lastClosed.value!!
                                    Text("$lb/$lt", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                } else {
                                    Text("Belum ada periode yang ditutup", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }

                    // Pilih periode & tutup buku
                    item {
                        // Current date and time in the device's default time zone. It is used both
                        // for the default period and as the upper bound of closable months.
                        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                        // This is the month after the last closed one, rolling over the year. (12,
                        // t) becomes (1, t + 1), and (5, t) becomes (6, t). With no closed period
                        // yet, it defaults to the current month.
                        val nextToClose = if (lastClosed.value != null) {
                            val (lb, lt) = lastClosed.value!!
                            val nb = if (lb >= 12) 1 else lb + 1
                            val nt = if (lb >= 12) lt + 1 else lt
                            nb to nt
                        } else {
                            // kotlinx Month ordinals run from 0 for January, so adding 1 gives a
                            // month number from 1 to 12.
                            now.month.ordinal + 1 to now.year
                        }

                        // Buat daftar periode yang bisa ditutup (dari nextToClose sampai bulan ini)
                        val availablePeriods = buildList {
                            var (b, t) = nextToClose
                            while (t < now.year || (t == now.year && b <= now.month.ordinal + 1)) {
                                add(b to t)
                                if (b >= 12) { b = 1; t++ } else b++
                            }
                        }

                        // Starts at nextToClose and is then changed only through the dropdown.
                        // When availablePeriods has one entry or none, the button shows
                        // nextToClose.
                        val selectedPeriode = remember { mutableStateOf(nextToClose) }

                        CommonSurfaceCard {
                            Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                                Text(
                                    "Aksi",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(CommonUiDimens.spacingSm))

                                // Dropdown pilih periode (hanya muncul kalau ada lebih dari 1)
                                if (availablePeriods.size > 1) {
                                    Text(
                                        "Pilih Periode yang akan Ditutup:",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 12.sp
                                    )
                                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                                    // Items are built as "b/t" strings from availablePeriods, so
                                    // splitting on the slash always gives the month and year back
                                    // as integers.
                                    CustomExposedDropdown(
                                        selectedItem = "${selectedPeriode.value.first}/${selectedPeriode.value.second}",
                                        label = "Periode",
                                        items = availablePeriods.map { (b, t) -> "$b/$t" },
                                        onValueChange = { selected: String ->
                                            val parts = selected.split("/")
                                            selectedPeriode.value = parts[0].toInt() to parts[1].toInt()
                                        },
                                    fillMaxWidth = true
                                    )
                                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                                }

                                val (pBulan, pTahun) = selectedPeriode.value
                                // Gregorian month lengths. February has 29 days when the year is
                                // divisible by 4, except for century years not divisible by 400:
                                // 1900 gives 28 and 2000 gives 29. An out-of-range month falls
                                // back to 30.
                                val daysInMonth = when (pBulan) {
                                    1, 3, 5, 7, 8, 10, 12 -> 31
                                    4, 6, 9, 11 -> 30
                                    2 -> if (pTahun % 4 == 0 && (pTahun % 100 != 0 || pTahun % 400 == 0)) 29 else 28
                                    else -> 30
                                }
                                Text(
                                    "Periode: 1/$pBulan/$pTahun s/d $daysInMonth/$pBulan/$pTahun",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )

                                Spacer(Modifier.height(CommonUiDimens.spacingXs))

                                val buttonLabel = "Tutup Periode $pBulan/$pTahun"
                                // The click copies the current selection into periodToClose. Later
                                // dropdown changes therefore do not alter the period the open
                                // sheet will close.
                                CustomButton(
                                    text = buttonLabel,
                                    onClick = {
                                        periodToClose.value = selectedPeriode.value
                                        showConfirmDialog.value = true
                                    },
                                    enabled = isBalanced.value && !isClosing.value,
                                    color = if (isBalanced.value) primary else errorSoft,
                                    tooltip = "Tutup buku periode ini"
                                )
                                if (!isBalanced.value) {
                                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                                    Text(
                                        "Neraca harus balance sebelum tutup buku",
                                        color = errorSoft,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }

                    // Riwayat status periode
                    item {
                        Text(
                            "Riwayat Status Periode",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    // Only the header and this placeholder show when the DAO returns no rows.
                    if (periodStatus.value.isEmpty()) {
                        item {
                            Text(
                                "Belum ada riwayat periode",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    } else {
                        // The key tahun * 100 + bulan orders by year first and then by month,
                        // since bulan stays below 100. For example, 3/y gives y*100+3 and sorts
                        // after 12/(y-1).
                        items(periodStatus.value.sortedByDescending { it.tahun * 100 + it.bulan }) { status ->
                            CommonSurfaceCard {
                                Row(
                                    modifier = Modifier.padding(CommonUiDimens.spacingSm),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                                ) {
                                    Text(
                                        "${status.bulan}/${status.tahun}",
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // The chip is display only, with a no-op click. A
                                    // statusTerbuka of 1 reads Terbuka, and any other value reads
                                    // Ditutup.
                                    SuggestionChip(
                                        onClick = {},
                                        label = {
                                            Text(if (status.statusTerbuka == 1) "Terbuka" else "Ditutup")
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Placed in the outer Box so toasts overlay the bottom centre above the list. Each toast
        // is drawn with the toastLevel current at display time.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)
        ) { data ->
            CustomToastSnackbar(data, toastLevel = toastLevel.value)
        }
    }
}
