/*
 * Holds prebuilt composable lambdas for the Rekanan screen's slots. They are created once in an
 * object, so every use receives the same lambda instances.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

internal object RekananScreenSlots {
    /**
     * The null contentDescription marks the 18dp search icon as decorative for accessibility
     * services.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 top app bar
     * actions, and passes the fixed key "Rekanan".
     */
    val helpAction: @Composable RowScope.() -> Unit = {
        HelpButton("Rekanan")
    }
}
