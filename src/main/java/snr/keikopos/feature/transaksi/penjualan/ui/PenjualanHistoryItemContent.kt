/*
 * Renders one row of a sales-history lazy list. The top part summarises a transaction: its number,
 * customer, date, user, total and payment-status badges, plus action buttons. While that
 * transaction is the expanded one, an inline panel below lists its line items and payment figures.
 * An instance holds the whole transaction list, the shared expanded-id state, the already loaded
 * details and the callbacks, and is invoked with a LazyItemScope and an index into that list.
 * Clicks leave the row only through callbacks: expansion reports the transaction id, while print,
 * edit, delete and undelete report the list index. The row only reads the expanded id and the
 * screen-width flag, so changes made elsewhere to either state recompose it.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/**
 * Holds everything a row needs apart from its position: the transactions, one expanded id shared
 * by all rows, the details loaded so far keyed by transaction id, the wide-screen flag and the
 * action callbacks. The Int callbacks receive the position in items, so the caller must resolve
 * that index against the same list it passed here; onExpand gets the transaction id instead. A
 * null callback hides its button.
 */
class PenjualanHistoryItemContent(
    private val items: List<JualHeadModel>,
    private val expandedIdDelegate: MutableState<String?>,
    private val onEdit: ((Int) -> Unit)?,
    private val onExpand: (String) -> Unit,
    private val expandedDetails: Map<String, List<JualDetailModel>>,
    private val isWideScreenDelegate: State<Boolean>,
    private val onReprint: ((Int) -> Unit)?,
    private val onUndelete: ((Int) -> Unit)?,
    private val onDelete: ((Int) -> Unit)?
) {
    /**
     * Draws the row at index; an index outside items makes the list lookup throw. The header
     * layout is picked from isWideScreen, and the detail panel appears only while expandedId
     * equals this transaction's id.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Reading the delegate inside the composable subscribes this row to the shared state, so
        // changing the id collapses this row and expands the matching one on recomposition; only
        // one id is stored, so at most one transaction is expanded at a time.
        val expandedId by expandedIdDelegate
        // A null expandedId matches no transaction, leaving every row collapsed.
        val expanded = expandedId == item.id
        // Only the value 1 counts as deleted; every other value is treated as an active sale in
        // all the checks below.
        val is_deleted = item.isDeleted
        val isWideScreen by isWideScreenDelegate
        
        // Stacks the header and the optional detail panel; only the header column is clickable, so
        // taps inside the detail panel do not call onExpand.
        Column(
            modifier = Modifier
        ) {
            // Transaction Header Row (Clickable to expand)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onExpand(item.id) }
                    .padding(CommonUiDimens.spacingSm)
            ) {
                // The wide layout puts the transaction number and badges first, the total in its
                // own slot and 36 dp buttons on the same line; the narrow layout leads with the
                // customer and moves the number and buttons to a second line.
                if (isWideScreen) {
                    // Wide screen layout
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives this text column only the width left after the total
                        // and buttons are measured, so those stay at the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A deleted sale's number is drawn in the error colour and struck
                                // through.
                                Text(
                                    text = item.noTrx,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = if(is_deleted == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    textDecoration = if(is_deleted == 1) TextDecoration.LineThrough else null
                                )
                                if (is_deleted == 1) {
                                    // The DELETED badge sits next to the number, ahead of any
                                    // credit badge.
                                    BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                }
                                // A null sisa is taken as 0, so on its own it cannot raise the
                                // credit badge.
                                val sisa = item.sisa ?: 0.0
                                val lunas = item.lunas
                                // Both branches draw the same badge: lunas 0 or a positive sisa
                                // marks the sale as credit, e.g. lunas 1 with sisa 15,000 still
                                // shows PIUTANG. When neither holds, this layout draws no status
                                // badge.
                                when {
                                    lunas == 0 -> BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                    sisa > 0 -> BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                }
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null customer name is shown as UMUM.
                                Text(
                                    text = item.namaCustomer ?: "UMUM",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                                Text(
                                    text = " \u2022 ",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.outline
                                )
                                // The transaction date goes through formatDateTimeString, after
                                // the customer and a bullet separator.
                                Text(
                                    text = formatDateTimeString(item.tanggal),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The user id line is drawn only for non-blank text, so a null,
                                // empty or whitespace-only value leaves this row without content.
                                val onlineUserId = item.userId
                                if (!onlineUserId.isNullOrBlank()) {
                                    Text(
                                        text = onlineUserId,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Medium,
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                        // The total sits between the text column and the buttons, formatted with
                        // formatThousandSeparator.
                        Text(
                            text = formatThousandSeparator(item.total),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
                        // Action buttons on the right
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The Detail button calls the same onExpand as tapping the header; its
                            // icon switches to the hidden form while this row is expanded.
                            // Collapsing on a second tap depends on what onExpand does with the
                            // id.
                            CustomIconButton(
                                icon = if (expanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = { onExpand(item.id) },
                                contentDescription = "Detail",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 36.dp,
                                tooltip = "Detail"
                            )
                            // Print is offered for deleted and active sales alike whenever a
                            // callback is supplied.
                            if (onReprint != null) {
                                CustomIconButton(
                                    icon = Icons.Default.Print,
                                    onClick = { onReprint(index) },
                                    contentDescription = "Print",
                                    tint = MaterialTheme.colorScheme.secondary,
                                    size = 36.dp,
                                    tooltip = "Print"
                                )
                            }
                            // Edit is hidden for deleted sales even when a callback is supplied.
                            if (onEdit != null && is_deleted != 1) {
                                CustomIconButton(
                                    icon = Icons.Default.Edit,
                                    onClick = { onEdit(index) },
                                    contentDescription = "Edit",
                                    tint = MaterialTheme.colorScheme.tertiary,
                                    size = 36.dp,
                                    tooltip = "Edit"
                                )
                            }
                            // At most one of Restore and Delete appears: Restore for a deleted
                            // sale with onUndelete set, Delete for an active sale with onDelete
                            // set. If the matching callback is null, neither is shown.
                            if (is_deleted == 1 && onUndelete != null) {
                                CustomIconButton(
                                    icon = Icons.Default.Restore,
                                    onClick = { onUndelete(index) },
                                    contentDescription = "Undelete",
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 36.dp,
                                    tooltip = "Undelete"
                                )
                            } else if (is_deleted != 1 && onDelete != null) {
                                CustomIconButton(
                                    icon = Icons.Default.Delete,
                                    onClick = { onDelete(index) },
                                    contentDescription = "Hapus",
                                    tint = MaterialTheme.colorScheme.error,
                                    size = 36.dp,
                                    tooltip = "Hapus"
                                )
                            }
                        }
                    }
                } else {
                    // Mobile layout
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same weighting as the wide layout: the text column shrinks so the total
                        // keeps its place.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Here the customer name is the headline; when the sale is deleted
                                // it takes the error colour but no strike-through, which moves to
                                // the transaction number on the second line.
                                Text(
                                    text = item.namaCustomer ?: "UMUM",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = if(is_deleted == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                                )
                                if (is_deleted == 1) {
                                    BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                }
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Uses the same credit rule as the wide layout, but a sale meeting
                                // neither condition gets a LUNAS badge, so exactly one status
                                // badge is always shown here.
                                if (item.lunas == 0 || (item.sisa ?: 0.0) > 0) {
                                    BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                } else {
                                    // A fixed colour literal, not a theme colour, so it stays the
                                    // same across themes.
                                    BadgeBox("LUNAS", Color(0xFF4CAF50))
                                }
                                Text(
                                    text = formatDateTimeString(item.tanggal),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        // The total stays on the first line at the right edge.
                        Text(
                            text = formatThousandSeparator(item.total),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Second line: user id, transaction number, then the action buttons.
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shown under the same non-blank rule as in the wide layout.
                        val onlineUserId = item.userId
                        if (!onlineUserId.isNullOrBlank()) {
                            Text(
                                text = onlineUserId,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                        // weight(1f) with one line and ellipsis lets a long transaction number be
                        // cut short instead of pushing the buttons off the row; it is struck
                        // through when the sale is deleted.
                        Text(
                            text = item.noTrx,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                            textDecoration = if(is_deleted == 1) TextDecoration.LineThrough else null
                        )
                        // Action buttons on the right
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The buttons follow the same visibility rules as the wide layout, at
                            // 32 dp to fit the narrower line.
                            CustomIconButton(
                                icon = if (expanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = { onExpand(item.id) },
                                contentDescription = "Detail",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 32.dp,
                                tooltip = "Detail"
                            )
                            if (onReprint != null) {
                                CustomIconButton(
                                    icon = Icons.Default.Print,
                                    onClick = { onReprint(index) },
                                    contentDescription = "Print",
                                    tint = MaterialTheme.colorScheme.secondary,
                                    size = 32.dp,
                                    tooltip = "Print"
                                )
                            }
                            // As in the wide layout, no Edit for deleted sales.
                            if (onEdit != null && is_deleted != 1) {
                                CustomIconButton(
                                    icon = Icons.Default.Edit,
                                    onClick = { onEdit(index) },
                                    contentDescription = "Edit",
                                    tint = MaterialTheme.colorScheme.tertiary,
                                    size = 32.dp,
                                    tooltip = "Edit"
                                )
                            }
                            // Restore and Delete stay mutually exclusive, decided by is_deleted
                            // and the matching callback.
                            if (is_deleted == 1 && onUndelete != null) {
                                CustomIconButton(
                                    icon = Icons.Default.Restore,
                                    onClick = { onUndelete(index) },
                                    contentDescription = "Undelete",
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 32.dp,
                                    tooltip = "Undelete"
                                )
                            } else if (is_deleted != 1 && onDelete != null) {
                                CustomIconButton(
                                    icon = Icons.Default.Delete,
                                    onClick = { onDelete(index) },
                                    contentDescription = "Hapus",
                                    tint = MaterialTheme.colorScheme.error,
                                    size = 32.dp,
                                    tooltip = "Hapus"
                                )
                            }
                        }
                    }
                }
            } // End of wrapper Column

            // Expanded Item Details (Inline)
            if (expanded) {
                // Details are looked up by transaction id; a missing entry is treated as an empty
                // list.
                val details = expandedDetails[item.id] ?: emptyList()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 8.dp, top = 0.dp)
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                            shape = MaterialTheme.shapes.small
                        )
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // An empty list shows the loading text. This also happens when the map holds
                    // an empty list for this id, so a sale with no lines keeps showing it.
                    if (details.isEmpty()) {
                        Text(
                            text = "Memuat detail...",
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(8.dp)
                        )
                    } else {
                        // Each line item is numbered from 1 by its position, e.g. the third entry
                        // shows 3.
                        details.forEachIndexed { dIndex, d ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "${dIndex + 1}. ",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // A null item name shows as empty text; weight(1f) lets the
                                    // name use the rest of the row.
                                    Text(
                                        text = d.namaBarang ?: "",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                                // Second line of each item: the 16 dp spacer indents it under the
                                // number, the code and unit badges sit on the left, and the
                                // flexible spacer pushes quantity × price and the line subtotal to
                                // the right end.
                                Row(
                                    modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Spacer(Modifier.width(16.dp))
                                    // Null code or unit values show as empty badges rather than
                                    // being left out.
                                    BadgeBox(
                                        text = d.kodeBarang ?: "",
                                        color = MaterialTheme.colorScheme.outline
                                    )
                                    BadgeBox(
                                        text = d.satuan ?: "",
                                        color = MaterialTheme.colorScheme.secondary
                                    )
                                    // The discount badge appears only for a positive subDiscount;
                                    // null or zero hides it.
                                    if ((d.subDiscount ?: 0.0) > 0) {
                                        BadgeBox(
                                            text = "Disc: ${formatThousandSeparator(d.subDiscount)}",
                                            color = MaterialTheme.colorScheme.error
                                        )
                                    }
                                    Spacer(Modifier.weight(1f))
                                    // Quantity and unit price are formatted separately and joined
                                    // with " x ".
                                    BadgeBox(
                                        text = "${formatThousandSeparator(d.qty)} x ${formatThousandSeparator(d.harga)}",
                                        color = MaterialTheme.colorScheme.outline,
                                        fontSize = 12.sp
                                    )
                                    // The line subtotal is shown as stored in the detail, not
                                    // recomputed here from quantity and price.
                                    BadgeBox(
                                        text = formatThousandSeparator(d.subTotal),
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        // Separates the item list from the summary; it is drawn only when items
                        // exist.
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            thickness = 0.5.dp,
                            color = MaterialTheme.colorScheme.outlineVariant
                        )
                    }
                    
                    // Gross Subtotal Items (if we can calculate it manually from details if available)
                    val injectedSubtotal = if (details.isNotEmpty()) {
                        // With details loaded, the gross subtotal is the sum of line subtotals
                        // with nulls counted as 0, e.g. 60,000 + 40,000 = 100,000.
                        details.sumOf { it.subTotal ?: 0.0 }
                    } else {
                        // Fallback: total - charge + disc = gross
                        (item.total ?: 0.0) - (item.charge ?: 0.0) + (item.discAkhir ?: 0.0)
                    }
                    // Without details, the header figures stand in: total 95,000, charge 5,000 and
                    // discAkhir 10,000 give 95,000 − 5,000 + 10,000 = 100,000. If the header and
                    // the lines disagree, this figure changes once the details arrive.
                    HistorySummaryRow("Subtotal Item", injectedSubtotal)
                    
                    // Discount & Charge
                    if ((item.discAkhir ?: 0.0) > 0) {
                        // The final discount and the extra charge rows appear only for positive
                        // values; null or zero hides them.
                        HistorySummaryRow("Potongan Akhir", item.discAkhir ?: 0.0)
                    }
                    if ((item.charge ?: 0.0) > 0) {
                        HistorySummaryRow("Biaya Lain-lain", item.charge ?: 0.0)
                    }
                    
                    // The total row is always shown, with null as 0, and marked with isTotal.
                    HistorySummaryRow("Total Transaksi", item.total ?: 0.0, isTotal = true)
                    Spacer(Modifier.height(4.dp))
                    
                    // Payments
                    if ((item.tunai ?: 0.0) > 0) {
                        // Each payment row (cash, non-cash, points paid, points earned) appears
                        // only for a positive amount, so a sale paid fully in cash lists only
                        // Tunai.
                        HistorySummaryRow("Tunai", item.tunai ?: 0.0)
                    }
                    if ((item.nonTunai ?: 0.0) > 0) {
                        HistorySummaryRow("Kartu/Non-Tunai", item.nonTunai ?: 0.0)
                    }

                    if ((item.pointPay ?: 0.0) > 0) {
                        HistorySummaryRow("Bayar Pakai Point", item.pointPay ?: 0.0)
                    }
                    if ((item.pointGet ?: 0.0) > 0) {
                        HistorySummaryRow("Point Didapat", item.pointGet ?: 0.0)
                    }

                    // Change and outstanding balance exclude each other: a positive change shows
                    // Kembali and skips the debt row, even when lunas is 0. Otherwise a positive
                    // sisa or lunas 0 shows the debt row, which reads 0 when sisa is null or zero,
                    // e.g. lunas 0 with sisa null shows Sisa (Piutang) 0.
                    if ((item.change ?: 0.0) > 0) {
                        HistorySummaryRow("Kembali", item.change ?: 0.0)
                    } else if ((item.sisa ?: 0.0) > 0 || item.lunas == 0) {
                        HistorySummaryRow("Sisa (Piutang)", item.sisa ?: 0.0, isError = true)
                        // The due date appears only inside the debt branch and only when jTempo is
                        // non-null.
                        item.jTempo?.let { due ->
                            Text(
                                text = "Jatuh Tempo: ${formatDateTimeString(due)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }
        }
    }
}
