/*
 * Draws one tappable category tile for the type string at a given position in `items`, showing a
 * tinted circular icon above a badge label. The type is matched case-insensitively to pick an
 * icon, colour and display label, and unknown types fall back to a generic offer icon and plain
 * capitalisation. Taps go to a `CariMopulPriceClick` handler built from the same `MutableState`
 * holders this class receives, so any changes it makes reach whatever else reads those holders.
 * The badge is highlighted only while `selectedTipe` holds exactly this tile's type.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalPostOffice
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import snr.keikopos.global.BadgeBox
import snr.keikopos.shared.repository.MopulPrepaidRepository

class CariMopulPriceItem(
    private val items: List<String>,
    private val scope: CoroutineScope,
    private val mopulRepo: MopulPrepaidRepository,
    private val selectedTipe: MutableState<String>,
    private val isRefreshing: MutableState<Boolean>,
    private val tipeList: MutableState<List<String>>,
    private val searchInput: MutableState<String>,
    private val operatorList: MutableState<List<String>>,
    private val selectedOperator: MutableState<String?>,
    private val mopulList: MutableState<List<FormattedPrepaid>>,
    private val selectedIndex: MutableIntState
) {
    /**
     * Declared as an operator extension on `LazyItemScope`, so it can only be called inside a lazy
     * list item block, with that item's index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // `index` must be within `items`, or this lookup throws. For example, "pascabayar" gets
        // the label "Pasca Bayar" but no icon case, so it shows the fallback offer icon in
        // `onSurfaceVariant`; "pulsa" gets the phone icon and the label "Pulsa".
        val tipe = items[index]
        // Remembered so the clickable modifier keeps the same interaction source across
        // recompositions of this item.
        val interactionSource = remember { MutableInteractionSource() }

        // Pemetaan Icon dan Warna Berdasarkan Tipe
        val (tipeIcon, tipeColor) = when (tipe.lowercase()) {
            "pulsa" -> Pair(Icons.Default.Phone, MaterialTheme.colorScheme.primary)
            "data" -> Pair(Icons.Default.Wifi, MaterialTheme.colorScheme.tertiary)
            "pln" -> Pair(Icons.Default.FlashOn, MaterialTheme.colorScheme.primary)
            "pgn" -> Pair(Icons.Default.LocalGasStation, MaterialTheme.colorScheme.tertiary)
            "voucher" -> Pair(Icons.Default.LocalOffer, MaterialTheme.colorScheme.primary)
            "game" -> Pair(Icons.Default.SportsEsports, MaterialTheme.colorScheme.primary)
            "ematerai" -> Pair(Icons.Default.LocalPostOffice, MaterialTheme.colorScheme.secondary)
            "etoll" -> Pair(Icons.Default.AccountBalanceWallet, MaterialTheme.colorScheme.tertiary)
            else -> Pair(Icons.Default.LocalOffer, MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Label Tampilan (Formatting khusus untuk kategori singkatan)
        val displayLabel = when (tipe.lowercase()) {
            "pln" -> "PLN"
            "pgn" -> "PGN"
            "pascabayar" -> "Pasca Bayar"
            "etoll" -> "e-Money"
            "ematerai" -> "e-Materai"
            else -> tipe.replaceFirstChar { it.uppercase() }
        }

        // Logika Klik
        val onItemClick = remember(tipe, scope, mopulRepo) {
            // Rebuilt only when `tipe`, `scope` or `mopulRepo` change. The state holders come from
            // this instance's fields and are captured as they are when the handler is first built.
            CariMopulPriceClick(
                tipe,
                selectedTipe,
                scope,
                mopulRepo,
                isRefreshing,
                tipeList,
                searchInput,
                operatorList,
                selectedOperator,
                mopulList,
                selectedIndex
            )
        }

        // A minimum width of 72dp keeps short labels from producing narrow tiles. `indication =
        // null` removes the press ripple, so a tap shows no visual feedback apart from what the
        // handler changes.
        Column(
            modifier = Modifier
                .widthIn(min = 72.dp) // Lebar minimum
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onItemClick
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bungkus Icon dengan Surface berbentuk lingkaran
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = tipeColor.copy(alpha = 0.15f) // Background tipis sesuai warna tipe
            ) {
                // The display label doubles as the accessibility description. The 10dp padding
                // inside the 40dp circle leaves a 20dp area for the glyph.
                Icon(
                    imageVector = tipeIcon,
                    contentDescription = displayLabel,
                    modifier = Modifier.padding(10.dp),
                    tint = tipeColor
                )
            }

            // Separates the icon circle from the badge below it.
            Spacer(modifier = Modifier.height(6.dp))

            // Compares the raw `tipe`, not the lowercased form, so the casing must match exactly.
            // Reading `.value` here makes this item recompose whenever the selection changes.
            val isSelected = selectedTipe.value == tipe
            // A selected tile uses the full type colour with `onPrimary` text. Otherwise the
            // colour is drawn at 60% alpha with `onSurface` text.
            BadgeBox(
                text = displayLabel,
                backgroundColor = if (isSelected) tipeColor else tipeColor.copy(alpha = 0.6f),
                textColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
