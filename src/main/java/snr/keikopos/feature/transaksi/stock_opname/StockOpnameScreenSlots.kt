/*
 * Holds ready-made composable lambdas for the stock opname screen's top bar and search icons; as
 * object fields, each slot is one shared instance rather than a new lambda per use.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

// Stateless composable lambdas shared by the stock opname screen.
object StockOpnameScreenSlots {

    // Top app bar actions: help button for this screen.
    internal val topBarActions: @Composable RowScope.() -> Unit = {
        HelpButton("Stock Opname")
    }

    /**
     * Search icon fixed at 18 dp; the null description leaves it unannounced to screen readers.
     */
    internal val searchIconSmall: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    /**
     * Same icon at its default Material size, also without a content description.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }
}
