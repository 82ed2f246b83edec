/*
 * Holds the composable lambdas used for the payment screen's top bar and search icons as fixed
 * values, so a caller passes the same instance every time.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

/**
 * Holds composable lambdas as single shared instances, so every composition reuses the same object
 * instead of allocating a new lambda.
 */
internal object PembayaranHutangScreenSlots {
    /**
     * The RowScope receiver matches the actions slot of the top bar.
     */
    internal val helpButtonActions: @Composable RowScope.() -> Unit = {
        HelpButton("Pembayaran Hutang")
    }

    /**
     * Decorative icon: contentDescription is null, so accessibility services skip it.
     */
    internal val smallSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * This is the same decorative icon as smallSearchIcon, at the icon's default size.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }
}
