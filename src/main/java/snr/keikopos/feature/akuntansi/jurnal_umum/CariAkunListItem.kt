/*
 * Draws one tappable entry for the account at a given position in a list, and reports that
 * account's code and name through a callback when tapped. The entry is a translucent surface
 * holding a row. The row has a weighted column with the code above the name, and a normal post
 * label on the right whose color depends on whether it equals "Debet".
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.successSoft

// Row of the account search list: code, name and normal post of one account.
@Composable
internal fun CariAkunListItem(items: List<AkunEntity>, onSelect: (String, String) -> Unit, index: Int) {
        // The caller must pass an index between 0 and items.size minus 1, or this lookup throws.
        val akun = items[index]
        // The remember keyed on onSelect and akun keeps the same click lambda across
        // recompositions until either one changes; the callback gets kodeAkun first, then nama.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onSelect, akun) { { onSelect(akun.kodeAkun, akun.nama) } },
            shape = RoundedCornerShape(4.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
            border = null,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CommonUiDimens.spacingXs, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives this column all the width the post label leaves over, so a long
                // name shrinks instead of pushing the label out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = akun.kodeAkun,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // One line with an ellipsis, so every row keeps the same height however long
                    // the account name is.
                    Text(
                        text = akun.nama,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = 12.sp,
                    )
                }
                // Only the exact text "Debet" gets the error color; any other value, including
                // other casing, gets successSoft.
                Text(
                    text = akun.normalPost,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (akun.normalPost == "Debet")
                        MaterialTheme.colorScheme.error
                    else
                        successSoft
                )
            }
        }
    }
