/*
 * Renders one journal detail line as a row: account code above a one-line account name, then debit
 * and credit amounts right-aligned, then a one-line note. The four columns split the row width by
 * weight.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp


import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.successSoft

/** Draws one journal detail row per lazy-list index. */
@Composable
internal fun JurnalDetailItemContent(items: List<JurnalDetailEntity>, index: Int) {
        // Reads items[index] directly, so index must lie within the list or the call throws
        // IndexOutOfBoundsException.
        val detail = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = CommonUiDimens.spacingSm, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Weights 0.3, 0.25, 0.25 and 0.2 sum to 1, so the columns share the padded width
            // exactly; on a 300dp content width the account column gets 90dp and each amount
            // column 75dp.
            Column(
                modifier = Modifier.weight(0.3f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = detail.kodeAkun,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Long names are cut to one line with an ellipsis so every row keeps the same
                // height.
                Text(
                    text = detail.namaAkun,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // A debit of zero or less shows as blank instead of 0, yet the empty Text still takes
            // its weight, keeping the credit and note columns aligned across rows.
            Text(
                text = if (detail.debet > 0.0) formatThousandSeparator(detail.debet) else "",
                modifier = Modifier.weight(0.25f),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
            // Credit follows the same blank-when-not-positive rule, drawn in successSoft against
            // the error colour used for debit.
            Text(
                text = if (detail.kredit > 0.0) formatThousandSeparator(detail.kredit) else "",
                modifier = Modifier.weight(0.25f),
                color = successSoft,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
            // The note is clipped to one line like the account name.
            Text(
                text = detail.keterangan,
                modifier = Modifier.weight(0.2f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
