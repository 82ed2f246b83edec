/*
 * Lists the main screen's six tabs, each pairing the title shown to the user with its drawable
 * from the generated Res.
 */
package snr.keikopos.feature

import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_dashboard
import keikopos.composeapp.generated.resources.ic_home
import keikopos.composeapp.generated.resources.ic_laporan
import keikopos.composeapp.generated.resources.ic_master_data
import keikopos.composeapp.generated.resources.ic_tools
import keikopos.composeapp.generated.resources.ic_transaksi
import org.jetbrains.compose.resources.DrawableResource

/** The main screen's tabs, in the order the bar and rail show them. */
enum class NavigationItem(val title: String, val icon: DrawableResource) {
    /**
     * Home is declared first, so its ordinal is 0 and it is entries.first(); moving entries moves
     * the tabs.
     */
    Home("Home", Res.drawable.ic_home),
    Dashboard("Dashboard", Res.drawable.ic_dashboard),
    MasterData("Master Data", Res.drawable.ic_master_data),
    Transaksi("Transaksi", Res.drawable.ic_transaksi),
    Tools("Tools", Res.drawable.ic_tools),
    Laporan("Laporan", Res.drawable.ic_laporan)
}
