/*
 * Shows a grid of master-data menus filtered by the user's access rights, and opens the chosen
 * menu's editor either inline or as a separate screen. MasterMenuGrid builds the visible items
 * from the session and passes the tapped item's title to MasterDataSection. That title is the only
 * key the section's `when` branches match on, so grid titles and branch strings must stay
 * identical. On narrow screens most titles push a full-screen binding onto the Voyager navigator.
 * On wide screens the title is stored in `currentSubScreen`, and the inline screen's close
 * callback or the back handler resets it to null to return to the grid.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.coa.CoAFullScreenBinding
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountFullScreenBinding
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.master.BiayaFullScreenBinding
import snr.keikopos.feature.master.BiayaScreen
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.feature.master.EDCFullScreenBinding
import snr.keikopos.feature.master.EDCScreen
import snr.keikopos.feature.master.HakAksesFullScreenBinding
import snr.keikopos.feature.master.HakAksesScreen
import snr.keikopos.feature.master.JenisFullScreenBinding
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.master.LokasiFullScreenBinding
import snr.keikopos.feature.master.LokasiScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.PerusahaanScreen
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.feature.master.UserFullScreenBinding
import snr.keikopos.feature.master.UserScreen
import snr.keikopos.feature.produksi.BOMFullScreenBinding
import snr.keikopos.feature.produksi.BOMScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.RekananFullScreenBinding
import snr.keikopos.feature.produksi.RekananScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

/**
 * Switches between the menu grid (state null) and one inline editor (state holds that editor's
 * title). Every inline screen gets a lambda that sets the state back to null, so closing it
 * animates back to the grid.
 */
@Composable
fun MasterDataSection(
    sessionManager: SessionManager
) {
    // Null means the grid is shown. Any other value is a menu title such as "Customer". Plain
    // `remember` keeps it across recompositions only, not when the activity is recreated.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Enabled only while an inline editor is open, so a back press there returns to the grid
    // instead of being handled here while the grid is visible.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    // The company type may be null and is still passed to ProductionLabels. The resulting
    // `labels.bom` is used both as a menu title and as a `when` key below. It must therefore come
    // from the same session value MasterMenuGrid reads, which it does.
    val currentPerusahaan = sessionManager.currentPerusahaan
    val labels = ProductionLabels.get(currentPerusahaan?.tipeUsaha)

    // Read once at the top level so the grid's click lambda can push screens. `currentOrThrow`
    // throws if no navigator is provided above this composable.
    val navigator = LocalNavigator.currentOrThrow

    // The slide direction depends on the target state. Opening an editor (non-null target) slides
    // the new content up from below by its full height while the grid slides up and out. Returning
    // to null reverses both offsets.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically { it } + fadeIn() togetherWith
                        slideOutVertically { -it } + fadeOut())
            } else {
                // Mengembalikan cara masuk ke atas untuk tombol BACK
                (slideInVertically { -it } + fadeIn() togetherWith
                        slideOutVertically { it } + fadeOut())
            }
        },
        label = "MasterDataNav"
    ) { screenName ->
        when (screenName) {
            // Grid state. The callback receives the tapped item's title and decides between
            // pushing a screen and switching inline.
            null -> {
                MasterMenuGrid(sessionManager) { selected ->
                    val isWide = CommonUiDimens.isWideScreen()
                    // On a narrow screen, known titles push their full-screen binding and leave
                    // `currentSubScreen` null, so the grid stays underneath. For example, tapping
                    // "Customer" on a phone pushes CustomerFullScreenBinding. On a wide screen the
                    // same tap sets the state to "Customer" and AnimatedContent swaps in
                    // CustomerScreen.
                    if (!isWide) {
                        when (selected) {
                            "Barang" -> navigator.push(BarangFullScreenBinding())
                            "Jenis" -> navigator.push(JenisFullScreenBinding())
                            "Customer" -> navigator.push(CustomerFullScreenBinding())
                            "Supplier" -> navigator.push(SupplierFullScreenBinding())
                            "User" -> navigator.push(UserFullScreenBinding())
                            "Hak Akses" -> navigator.push(HakAksesFullScreenBinding())
                            "EDC" -> navigator.push(EDCFullScreenBinding())
                            "Biaya" -> navigator.push(BiayaFullScreenBinding())
                            "Perusahaan" -> navigator.push(PerusahaanFullScreenBinding())
                            "Lokasi" -> navigator.push(LokasiFullScreenBinding())
                            "CoA" -> navigator.push(CoAFullScreenBinding())
                            "Connected Account" -> navigator.push(ConnectedAccountFullScreenBinding())
                            // A runtime value used as a branch condition. The branches are tested
                            // in order, so if `labels.bom` ever equalled one of the literal titles
                            // above, that earlier branch would win. Titles matching no branch fall
                            // to `else` and open inline even on a narrow screen.
                            labels.bom -> navigator.push(BOMFullScreenBinding())
                            "Rekanan" -> navigator.push(RekananFullScreenBinding())
                            else -> currentSubScreen = selected
                        }
                    } else {
                        // Wide layouts always open the selection inline, whatever the title.
                        currentSubScreen = selected
                    }
                }
            }

            "Barang" -> BarangScreen({ currentSubScreen = null })
            "Jenis" -> JenisScreen({ currentSubScreen = null })

            "Customer" -> CustomerScreen({ currentSubScreen = null })
            "Supplier" -> SupplierScreen({ currentSubScreen = null })
            "User" -> UserScreen { currentSubScreen = null }
            "Hak Akses" -> HakAksesScreen { currentSubScreen = null }
            "EDC" -> EDCScreen { currentSubScreen = null }
            "Biaya" -> BiayaScreen { currentSubScreen = null }
            "Lokasi" -> LokasiScreen { currentSubScreen = null }
            "CoA" -> CoAScreen { currentSubScreen = null }
            "Connected Account" -> ConnectedAccountScreen { currentSubScreen = null }
            // Matches the grid item whose title is `labels.bom`, so this key changes with the
            // company type. This `when` is a statement with no `else`, so a state value matching
            // no branch renders nothing inside AnimatedContent.
            labels.bom -> BOMScreen({ currentSubScreen = null })
            "Rekanan" -> RekananScreen { currentSubScreen = null }
            "Perusahaan" -> {
                val navigator = LocalNavigator.currentOrThrow
                PerusahaanScreen({ currentSubScreen = null })
            }
        }
    }
}

/**
 * Builds the permission-filtered item list and lays it out in an adaptive grid. Each click reports
 * only the item's title through `onNavigate`.
 */
@Composable
private fun MasterMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit
) {
    // When there is no access object, every `hak?.hasPermission(...) == true` check is false. The
    // filtered list is then empty and the grid shows no items.
    val hak = sessionManager.currentHakAkses
    val currentPerusahaan = sessionManager.currentPerusahaan
    val labels = ProductionLabels.get(currentPerusahaan?.tipeUsaha)

    // Daftar menu dihitung ulang hanya saat hak akses atau warna berubah, lalu disaring sesuai hak akses
    val surfaceColor = MaterialTheme.colorScheme.onSurface
    // The permission keys do not always match the titles. "User" checks "Users", "Hak Akses"
    // checks "Akses", "Connected Account" checks "ConnectedAccount", and the BOM item checks "BOM"
    // whatever its displayed label.
    val menuItems = remember(hak, surfaceColor) {
        // List order is grid order, and `filter` keeps that order. Removing an item the user lacks
        // access to shifts later items forward instead of leaving a gap.
        listOf(
            MasterMenuItem(
                "Barang",
                "Kelola data produk/barang.",
                Icons.Default.Inventory2,
                listOf("Inv", "Stok"),
                primary,
                hak?.hasPermission("Barang") == true
            ),
            MasterMenuItem(
                "Jenis",
                "Kategori kelompok barang.",
                Icons.Default.Category,
                listOf("Kat"),
                successSoft,
                hak?.hasPermission("Jenis") == true
            ),
            MasterMenuItem(
                labels.bom,
                "Kelola ${labels.bom}.",
                Icons.AutoMirrored.Filled.ListAlt,
                listOf("Prod"),
                surfaceColor,
                hak?.hasPermission("BOM") == true
            ),
            MasterMenuItem(
                "Customer",
                "Manajemen data pelanggan.",
                Icons.Outlined.People,
                listOf("Mbr"),
                neonAqua,
                hak?.hasPermission("Customer") == true
            ),
            MasterMenuItem(
                "Supplier",
                "Manajemen data pemasok.",
                Icons.Outlined.LocalShipping,
                listOf("Log"),
                violet,
                hak?.hasPermission("Supplier") == true
            ),
            MasterMenuItem(
                "Rekanan",
                "Kelola ${labels.rekanan}.",
                Icons.Outlined.Handshake,
                listOf("Rek", "Partner"),
                neonAqua,
                hak?.hasPermission("Rekanan") == true
            ),
            MasterMenuItem(
                "Perusahaan",
                "Profil identitas.",
                Icons.Default.Business,
                listOf("Id"),
                surfaceColor,
                hak?.hasPermission("Perusahaan") == true
            ),
            MasterMenuItem(
                "Lokasi",
                "Cabang outlet.",
                Icons.Default.Storefront,
                listOf("Out"),
                errorSoft,
                hak?.hasPermission("Lokasi") == true
            ),
            MasterMenuItem(
                "User",
                "Pengaturan akun pengguna.",
                Icons.Outlined.Person,
                listOf("Acc"),
                errorSoft,
                hak?.hasPermission("Users") == true
            ),
            MasterMenuItem(
                "Hak Akses",
                "Atur peran pengguna.",
                Icons.Default.Security,
                listOf("Sec"),
                surfaceColor,
                hak?.hasPermission("Akses") == true
            ),
            MasterMenuItem(
                "EDC",
                "Kelola mesin EDC.",
                Icons.Default.CreditCard,
                listOf("Pay", "Non-Tunai"),
                primary,
                hak?.hasPermission("EDC") == true
            ),
            MasterMenuItem(
                "Biaya",
                "Pengaturan biaya tambahan.",
                Icons.Outlined.Receipt,
                listOf("Ops"),
                successSoft,
                hak?.hasPermission("Biaya") == true
            ),
            MasterMenuItem(
                "CoA",
                "Daftar Akun",
                Icons.Default.AccountBalance,
                listOf("Acc", "Akun"),
                neonAqua,
                hak?.hasPermission("CoA") == true
            ),
            MasterMenuItem(
                "Connected Account",
                "Akun Default Transaksi",
                Icons.Default.Link,
                listOf("Acc", "Link"),
                violet,
                hak?.hasPermission("ConnectedAccount") == true
            )
        ).filter { it.hasAccess }
    }

    // Adaptive columns fit as many cells as the width allows at the given minimum, then stretch
    // them to fill the row. Ignoring spacing, a 720dp width gives 3 columns at 240dp (wide layout)
    // and 4 columns at 160dp (narrow layout).
    LazyVerticalGrid(
        columns = GridCells.Adaptive(
            minSize = if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp
        ),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // Only `item.title` is passed on. Description, tags, icon and color are display-only and
        // play no part in choosing the screen.
        items(menuItems) { item ->
            MasterMenuItemContent(
                item = item,
                onClick = { onNavigate(item.title) }
            )
        }
    }
}
