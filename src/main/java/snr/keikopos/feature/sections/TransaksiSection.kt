/*
 * Shows the transaction menu as a grid of cards and opens the screen for the card the user picks.
 * Each card carries the permission-filtered title from TransaksiMenuGrid, and TransaksiSection
 * uses that title string for two things. It picks where the screen opens: a separate window, a
 * pushed full screen on the Voyager navigator, or an inline screen in the same area. For the
 * inline case it also keys the animated content. The only shared state is currentSubScreen: null
 * shows the grid, a title shows that screen inline, and each inline screen's onBack sets it back
 * to null.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.SPKFullScreenBinding
import snr.keikopos.feature.produksi.SPKScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroFullScreenBinding
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroScreen
import snr.keikopos.feature.transaksi.expedisi.ExpedisiFullScreenBinding
import snr.keikopos.feature.transaksi.expedisi.ExpedisiScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanWindowLauncher
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierFullScreenBinding
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

@Composable
fun TransaksiSection(sessionManager: SessionManager) {
    // Null means the menu grid is showing; any other value is the title of the item shown inline
    // and must equal one of the titles built in TransaksiMenuGrid. Because it is held with
    // remember, the choice lasts only while this section stays in composition.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }
    // The flag is true only while an inline screen is open, so back handling is only active then;
    // the lambda clears the state, which brings the grid back with the reverse animation.
    BackHandler(currentSubScreen != null) { currentSubScreen = null }

    // The company may be null; it is still passed on, so ProductionLabels.get receives a null
    // business type in that case.
    val perusahaan = sessionManager.getCurrentPerusahaan()
    // labels.menuProduksi is the production item's title, which is not a fixed string, so both the
    // click dispatch and the content branch below compare against this same value.
    // TransaksiMenuGrid reads its own labels from the same session.
    val labels = ProductionLabels.get(perusahaan?.tipeUsaha)
    // currentOrThrow throws when no Voyager navigator is provided above this composable, so the
    // section must be hosted inside one.
    val navigator = LocalNavigator.currentOrThrow

    // Content is keyed on the nullable title string, so every change of currentSubScreen,
    // including going back to null, runs one transition.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                // Opening a screen: the new content slides in from a full height below while the
                // old content slides up by its full height, both fading.
                slideInVertically { it } + fadeIn() togetherWith slideOutVertically { -it } + fadeOut()
            } else {
                // Returning to the grid mirrors this: the grid comes down from above and the
                // inline screen slides down and out.
                slideInVertically { -it } + fadeIn() togetherWith slideOutVertically { it } + fadeOut()
            }
        },
        label = "TransaksiNav"
    ) { screenName ->
        when (screenName) {
            // The null branch is the only one that shows the grid, so clearing currentSubScreen
            // from any screen returns here.
            null -> {
                // The callback receives the tapped card's title; the string literals below must
                // match those titles exactly, or the tap falls through to the else branch.
                TransaksiMenuGrid(sessionManager) { selected ->
                    // Wide screens show the sub screen inline; narrow screens push a full screen
                    val isWide = CommonUiDimens.isWideScreen()
                    // Branches are tested in order, and labels.menuProduksi is a runtime value
                    // checked after every literal. If it ever equalled one of the literals above,
                    // that earlier branch would handle the tap instead.
                    when (selected) {
                        "Penjualan" -> {
                            // Sales never opens inline: it gets its own window when the launcher
                            // reports support, otherwise a full screen is pushed whatever the
                            // width. Pembelian, Retur Jual and Retur Beli likewise always push, so
                            // they have no inline branch below.
                            if (PenjualanWindowLauncher.isSupported()) {
                                PenjualanWindowLauncher.openWindow()
                            } else {
                                // On this path currentSubScreen stays null, so the grid remains
                                // underneath the pushed screen.
                                navigator.push(PenjualanFullScreenBinding())
                            }
                        }
                        "Pembelian" -> navigator.push(PembelianFullScreenBinding())
                        "Retur Jual" -> navigator.push(ReturJualFullScreenBinding())
                        "Retur Beli" -> navigator.push(ReturBeliFullScreenBinding())
                        "Uang Muka Supplier" -> {
                            // Every item from here on follows one rule: narrow layouts push the
                            // full-screen binding, wide ones store the title so the inline branch
                            // of the same name renders. A new item needs both a push target and a
                            // matching inline branch.
                            if (!isWide) navigator.push(UangMukaSupplierFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Expedisi" -> {
                            if (!isWide) navigator.push(ExpedisiFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Bilyet Giro" -> {
                            if (!isWide) navigator.push(BilyetGiroFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "By Operasional" -> {
                            if (!isWide) navigator.push(BiayaOperasionalFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Kas Keluar" -> {
                            if (!isWide) navigator.push(KasKeluarFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Kas Masuk" -> {
                            if (!isWide) navigator.push(KasMasukFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Piutang" -> {
                            if (!isWide) navigator.push(PenerimaanPiutangFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Hutang" -> {
                            if (!isWide) navigator.push(PembayaranHutangFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Transfer" -> {
                            if (!isWide) navigator.push(TransferStockFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Stock Opname" -> {
                            if (!isWide) navigator.push(StockOpnameFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Jurnal Umum" -> {
                            if (!isWide) navigator.push(JurnalUmumFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        "Proses Jurnal" -> {
                            if (!isWide) navigator.push(ProsesJurnalFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        // Production uses the label-derived title, so its item routes to SPK
                        // screens under whatever name the business type gives it.
                        labels.menuProduksi -> {
                            if (!isWide) navigator.push(SPKFullScreenBinding())
                            else currentSubScreen = selected
                        }
                        else -> currentSubScreen = selected
                    }
                }
            }
            "By Operasional" -> {
                // Each inline screen is wrapped in a full-size Box so it takes the whole animated
                // area, and its onBack only clears the state. Closing it does not touch the
                // navigator.
                Box(modifier = Modifier.fillMaxSize()) {
                    BiayaOperasionalScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Kas Keluar" -> {
                // Same pattern as above: fills the area and returns to the grid through onBack.
                Box(modifier = Modifier.fillMaxSize()) {
                    KasKeluarScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Kas Masuk" -> {
                // Same pattern; the screen's own onBack is the only way besides the back handler
                // to leave it.
                Box(modifier = Modifier.fillMaxSize()) {
                    KasMasukScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Piutang" -> {
                // Inline receivables screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    PenerimaanPiutangScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Hutang" -> {
                // Inline payables screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    PembayaranHutangScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Transfer" -> {
                // Inline stock transfer screen; its grid item is gated by the "Penggunaan"
                // permission, not by a permission named after the title.
                Box(modifier = Modifier.fillMaxSize()) {
                    TransferStockScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Stock Opname" -> {
                // Inline stock opname screen; gated by the "Penyesuaian" permission.
                Box(modifier = Modifier.fillMaxSize()) {
                    StockOpnameScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Jurnal Umum" -> {
                // Inline general journal screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    JurnalUmumScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Proses Jurnal" -> {
                // Inline journal processing screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    ProsesJurnalScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            // Must compare against the same labels value used in the dispatch above, or a
            // wide-screen tap on production would land in the placeholder branch.
            labels.menuProduksi -> {
                // Inline SPK screen, shown under the label-derived title.
                Box(modifier = Modifier.fillMaxSize()) {
                    SPKScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Uang Muka Supplier" -> {
                // Inline supplier down payment screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    UangMukaSupplierScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Bilyet Giro" -> {
                // Inline giro screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    BilyetGiroScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Expedisi" -> {
                // Inline expedition screen, reached only on wide layouts.
                Box(modifier = Modifier.fillMaxSize()) {
                    ExpedisiScreen(
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            else -> {
                // Reached by any stored title with no branch of its own. With the current item
                // list, each title routes to a branch above, so only a title added without one
                // ends here.
                Box(modifier = Modifier.fillMaxSize()) {
                    // The non-null assertion holds because null is matched by the first branch of
                    // this when.
                    PlaceholderTransaksiScreen(
                        title = screenName!!,
                        onBack = { currentSubScreen = null }
                    )
                }
            }
        }
    }
}

/**
 * Builds the list of transaction items the current user may open and lays them out as adaptive
 * cards. A tap on a card reports the card's title to onNavigate.
 */
@Composable
private fun TransaksiMenuGrid(sessionManager: SessionManager, onNavigate: (String) -> Unit) {
    // The access rights may be null. Every check below then falls back to false, so the filter
    // removes every item and the grid is empty.
    val hak = sessionManager.getCurrentHakAkses()
    val perusahaan = sessionManager.getCurrentPerusahaan()
    val labels = ProductionLabels.get(perusahaan?.tipeUsaha)
    // Keyed only on hak, so the list is rebuilt when the access rights change; a change in labels
    // alone keeps the earlier production title and subtitle.
    val allProsesMenuItems = remember(hak) {
        // List order is the display order. Each item's last argument is its permission check, and
        // the permission keys do not always match the titles (for example "Transfer" uses
        // "Penggunaan" and the production item uses "SPK").
        listOf(
            TransaksiMenuItem(
                "Penjualan", "Transaksi penjualan barang ke pelanggan.", 
                Icons.Default.PointOfSale, listOf("POS", "Kasir"), 
                primary, hak?.hasPermission("Penjualan") ?: false
            ),
            TransaksiMenuItem(
                "Pembelian", "Penerimaan barang dari supplier.", 
                Icons.Default.ShoppingCart, listOf("PO", "Stok"), 
                successSoft, hak?.hasPermission("Pembelian") ?: false
            ),
            TransaksiMenuItem(
                "Retur Jual", "Pengembalian barang dari customer.", 
                Icons.AutoMirrored.Outlined.Undo, listOf("RJL"), 
                errorSoft, hak?.hasPermission("ReturJual") ?: false
            ),
            TransaksiMenuItem(
                "Retur Beli", "Pengembalian barang ke supplier.", 
                Icons.AutoMirrored.Outlined.Redo, listOf("RBL"), 
                orangeMaterial, hak?.hasPermission("ReturBeli") ?: false
            ),
            TransaksiMenuItem(
                "Uang Muka Supplier", "DP / Termin ke supplier.", 
                Icons.Default.Payments, listOf("DP", "Termin"), 
                violet, hak?.hasPermission("UangMukaSupplier") ?: false
            ),
            TransaksiMenuItem(
                "Expedisi", "Kelola data expedisi & ongkir.", 
                Icons.Default.LocalShipping, listOf("EXP"), 
                neonAqua, hak?.hasPermission("Expedisi") ?: false
            ),
            TransaksiMenuItem(
                "Bilyet Giro", "Kelola data Bilyet Giro.", 
                Icons.Outlined.Receipt, listOf("BG"), 
                orangeMaterial, hak?.hasPermission("BilyetGiro") ?: false
            ),
            TransaksiMenuItem(
                "Piutang", "Monitoring tagihan piutang customer.", 
                Icons.AutoMirrored.Outlined.ReceiptLong, listOf("A/R"), 
                successSoft, hak?.hasPermission("Piutang") ?: false
            ),
            TransaksiMenuItem(
                "Hutang", "Kelola kewajiban hutang ke supplier.", 
                Icons.Outlined.RequestQuote, listOf("A/P"), 
                primary, hak?.hasPermission("Hutang") ?: false
            ),
            TransaksiMenuItem(
                "Transfer", "Mutasi stok antar gudang/cabang.", 
                Icons.Default.SwapHoriz, listOf("WHS"), 
                orangeSoft, hak?.hasPermission("Penggunaan") ?: false
            ),
            TransaksiMenuItem(
                "Stock Opname", "Penyesuaian stok fisik vs sistem.", 
                Icons.Default.Inventory, listOf("Adj"), 
                neonAqua, hak?.hasPermission("Penyesuaian") ?: false
            ),
            TransaksiMenuItem(
                "By Operasional", "Catat pengeluaran rutin operasional.", 
                Icons.Outlined.Receipt, listOf("Ops"), 
                neonAqua, hak?.hasPermission("ByOperasional") ?: false
            ),
            TransaksiMenuItem(
                "Kas Keluar", "Pencatatan pengeluaran kas.", 
                Icons.Outlined.AttachMoney, listOf("KK"), 
                errorSoft, hak?.hasPermission("KasKeluar") ?: false
            ),
            TransaksiMenuItem(
                "Kas Masuk", "Pencatatan penerimaan kas.", 
                Icons.Outlined.Wallet, listOf("KM"), 
                successSoft, hak?.hasPermission("KasMasuk") ?: false
            ),
            TransaksiMenuItem(
                "Jurnal Umum", "Pencatatan jurnal manual (double-entry).", 
                Icons.AutoMirrored.Filled.NoteAdd, listOf("Acc", "Jurnal"), 
                neonAqua, hak?.hasPermission("JurnalUmum") ?: false
            ),
            TransaksiMenuItem(
                "Proses Jurnal", "Jalankan auto-jurnal batch processing.", 
                Icons.AutoMirrored.Filled.NoteAdd, listOf("Acc", "Auto"), 
                violet, hak?.hasPermission("ProsesJurnal") ?: false
            ),
            TransaksiMenuItem(
                labels.menuProduksi, labels.subtitle, 
                Icons.Default.PrecisionManufacturing, listOf("Prod"), 
                neonAqua.copy(alpha = 0.8f), hak?.hasPermission("SPK") ?: false
            )
        ).filter { it.hasAccess }
    }

    // Adaptive columns fit as many cells as the width allows at the given minimum; ignoring
    // spacing, a 1000 dp wide area gives 4 columns at 240 dp (1000/240 ≈ 4.2) or 6 at 160 dp
    // (1000/160 ≈ 6.3).
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // The title passed on is the key TransaksiSection dispatches on, so renaming an item here
        // requires renaming its branches there.
        items(allProsesMenuItems) { item ->
            CompactTransaksiMenuCard(item) { onNavigate(item.title) }
        }
    }
}

/**
 * Fallback screen for a stored title that has no dedicated screen; it shows only a header with a
 * back button and a notice card.
 */
@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back button calls the supplied onBack, which in TransaksiSection clears
            // currentSubScreen and returns to the grid.
            CustomIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
                onClick = onBack,
                contentDescription = "Kembali",
                tint = MaterialTheme.colorScheme.primary,
                tooltip = "Kembali ke menu sebelumnya"
            )
            // The title shown is the raw menu title that selected this screen.
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        // The notice repeats the same title inside a full-width card.
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "Fitur $title sedang dalam proses implementasi.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
