package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AssignmentReturn
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.laporan.ReportFilterDialog
import snr.keikopos.feature.laporan.ReportFilterState
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirFullScreenBinding
import snr.keikopos.global.MenuCard
import snr.keikopos.feature.NavigationItem
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.ReportViewer
import snr.keikopos.util.BackHandler

/** A group of the reports menu, shown to users holding [permission]. */
private data class LaporanGroup(val title: String, val permission: String, val icon: ImageVector, val reports: List<String>)

private val laporanGroups = listOf(
    LaporanGroup("Penjualan", "LPenjualan", Icons.Default.PointOfSale, listOf("Group By Barang", "Group By Nota",
        "Group By Customer", "Group By User", "Sales Users", "Sales & Stock", "Top Sales", "Cara Bayar",
        "Penjualan per Tipe Customer", "Sales Sumaries", "Sales Sumaries NoDetail", "Sales Sumaries BKP/NonBKP",
        "Sales Sumaries With Detail", "Sales Sumaries WIth More Detail", "Diskon Override", "PPN Keluaran")),
    LaporanGroup("Kasir", "LaporanRekapKasir", Icons.Default.AccountBalanceWallet, listOf("Rekap Kasir")),
    LaporanGroup("Pembelian", "LPembelian", Icons.Default.ShoppingCart, listOf("By Nota", "By Barang", "By Supplier",
        "Head Detail", "Biaya Operasional", "PPN Masukan")),
    LaporanGroup("Retur Jual", "LReturJual", Icons.Default.AssignmentReturn, listOf("Retur Jual")),
    LaporanGroup("Retur Beli", "LReturBeli", Icons.Default.AssignmentReturn, listOf("Retur Beli")),
    LaporanGroup("Piutang", "LPiutang", Icons.Default.People, listOf("Daftar Piutang", "Piutang Jatuh Tempo", "Penerimaan Piutang")),
    LaporanGroup("Hutang", "LHutang", Icons.Default.People, listOf("Daftar Hutang", "Hutang Jatuh Tempo", "Pembayaran Hutang")),
    LaporanGroup("Customer", "LCustomer", Icons.Default.People, listOf("Daftar Customer")),
    LaporanGroup("Supplier", "LSupplier", Icons.Default.People, listOf("Daftar Supplier")),
    LaporanGroup("Stock", "LStock", Icons.Default.Inventory, listOf("Stock", "Nilai Stock", "Perhitungan Stok",
        "Mutasi Stock", "Mutasi Stock Detail", "Kartu Stock", "Daftar Produk")),
    LaporanGroup("Penyesuaian", "LPenyesuaian", Icons.Default.Inventory, listOf("Opname")),
    LaporanGroup("Produksi", "LStock", Icons.Default.Factory, listOf("SPK", "Daftar BOM", "Biaya Produksi", "HPP Produk Jadi")),
    LaporanGroup("Unit & Varian", "LStock", Icons.Default.Inventory, listOf("Kartu Unit", "Mutasi Unit",
        "Stok Unit per Kode Produksi", "Penjualan Unit", "Stok per Varian", "Unit WIP")),
    LaporanGroup("Akuntansi", "ProsesJurnal", Icons.Default.AccountBalance, listOf("Laba Rugi HTML", "Laba Rugi Multi-Bulan",
        "Neraca - Skontro", "Neraca - Staffel", "Neraca - Mutasi", "Arus Kas", "Perubahan Modal", "Buku Besar HTML")),
)

/** Reports shown as their own screen rather than through the filter dialog. */
private val screenReports = setOf("Rekap Kasir", "Diskon Override", "PPN Keluaran", "PPN Masukan")

/** Whether [name] can be made here: a local generator or screen, or a server route in CLOUD_VPS mode. */
internal fun isReportOffered(name: String, cloud: Boolean): Boolean =
    name in screenReports || salesGroupOf(name) != null || name == "Daftar Produk" || name in listReportNames ||
        (cloud && buildReportRoute(name) != null)

/**
 * The reports tab: the report names grouped by the permission that opens them; a report opens the
 * filter dialog, then runs and shows its result in the viewer (or opens the workbook for Excel).
 */
@Composable
fun LaporanSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    val hak = sessionManager.getCurrentHakAkses()
    val navigator = LocalNavigator.currentOrThrow
    val repositorySwitcher = LocalRepositorySwitcher.current
    val scope = rememberCoroutineScope()
    val fileDownloader = remember { FileDownloader() }
    val selectedReport = remember { mutableStateOf("") }
    // A new report starts from empty filters: fields it hides must not carry another report's choice.
    val filter = remember(selectedReport.value) { ReportFilterState() }
    val showFilter = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val reportUrl = remember { mutableStateOf("") }
    val showViewer = remember { mutableStateOf(false) }
    val currentSubScreen = remember { mutableStateOf<String?>(null) }
    val cloud = sessionManager.operationMode == "CLOUD_VPS"

    BackHandler(enabled = showViewer.value || currentSubScreen.value != null) {
        showViewer.value = false
        currentSubScreen.value = null
    }

    val open: (String) -> Unit = { name ->
        selectedReport.value = name
        when (name) {
            "Rekap Kasir" -> navigator.push(RekapKasirFullScreenBinding())
            "PPN Keluaran" -> scope.launch { pushPpnKeluaranScreen(navigator, currentSubScreen) }
            "PPN Masukan" -> scope.launch { pushPpnMasukanScreen(navigator, currentSubScreen) }
            "Diskon Override" -> currentSubScreen.value = name
            else -> showFilter.value = true
        }
    }

    when {
        showViewer.value -> ReportViewer(reportUrl.value) { showViewer.value = false }
        currentSubScreen.value == "Diskon Override" -> DiskonOverrideScreen(onBack = { currentSubScreen.value = null })
        else -> Box(Modifier.fillMaxSize()) {
            val groups = laporanGroups.filter { hak != null && hasPermission(hak, it.permission) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(240.dp),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                groups.forEach { g ->
                    val names = g.reports.filter { isReportOffered(it, cloud) }
                    if (names.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(g.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 8.dp))
                        }
                        items(names) { name ->
                            MenuCard(title = name, description = "Laporan ${g.title}", icon = g.icon, maxLines = 1, onClick = { open(name) })
                        }
                    }
                }
            }
            if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }

    if (showFilter.value) {
        ReportFilterDialog(selectedReport.value, filter, onDismiss = { showFilter.value = false }, onExport = { type ->
            showFilter.value = false
            isLoading.value = true
            scope.launch {
                withContext(Dispatchers.IO) {
                    generateLaporanByName(selectedReport.value, type, filter, repositorySwitcher, fileDownloader,
                        sessionManager.getCurrentPerusahaan()?.tipeUsaha, selectedReport, reportUrl, showViewer)
                }
                isLoading.value = false
            }
        })
    }
}
