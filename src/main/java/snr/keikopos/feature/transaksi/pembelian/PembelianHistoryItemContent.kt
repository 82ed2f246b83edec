/*
 * Draws one purchase-history row inside a lazy list: a header that sums up the purchase head
 * (supplier, status badges, transaction number, date, total and action buttons) and, while
 * expanded, a panel with its detail lines and payment summary. Expansion is shared through
 * expandedIdState, which holds one key at a time, so opening a row closes whichever row was open
 * before. onExpand is called only when a row opens, and the lines it brings back are read from
 * expandedDetails under the same key. isWideScreenState picks a one-line wide header or a two-line
 * narrow header. Both forms offer the same actions, with edit and delete replaced by restore when
 * the head is flagged deleted.
 */
package snr.keikopos.feature.transaksi.pembelian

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
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.theme.KeikoTheme

/**
 * Requires index to be within items, since items[index] is read directly with no bounds check. All
 * callbacks receive the whole head, not the key.
 */
@Composable
fun LazyItemScope.PembelianHistoryItemContent(
    index: Int,
    items: List<BeliHeadModel>,
    expandedIdState: MutableState<String?>,
    onExpand: (BeliHeadModel) -> Unit,
    expandedDetails: Map<String, List<BeliDetailModel>>,
    isWideScreenState: State<Boolean>,
    onEdit: (BeliHeadModel) -> Unit,
    onDelete: (BeliHeadModel) -> Unit,
    onUndelete: (BeliHeadModel) -> Unit
) {
    val head: BeliHeadModel = items[index]
    // The row key prefers id and falls back to noTrx only when id is blank, with a null noTrx
    // becoming an empty string. For example, id "" with noTrx "B-12" gives key "B-12". Rows that
    // resolve to the same key open and close together and share one entry in expandedDetails.
    val id: String = head.id.ifBlank { head.noTrx.orEmpty() }
    val key = id
    // A row is open only when the shared state holds exactly its key, so setting any other key
    // closes it on the next recomposition.
    val isExpanded = expandedIdState.value == key
    val offlineId = head.offlineId
    // Only the value 1 counts as deleted; every other value, including null, is treated as an
    // active purchase.
    val isDeleted = head.isDeleted == 1
    // Reading .value during composition subscribes this row to the state, so a screen-width change
    // recomposes it into the other layout.
    val wideScreen = isWideScreenState.value

    // Collapses the row when already open, otherwise opens it and loads its details
    val rowClickAction: () -> Unit = {
        if (isExpanded) {
            // Collapsing only clears the shared key and leaves expandedDetails alone, so reopening
            // can show the cached lines straight away while onExpand runs again.
            expandedIdState.value = null
        } else {
            // The key is stored before onExpand runs, so the panel opens at once and shows the
            // loading text until details for this key arrive.
            expandedIdState.value = key
            onExpand(head)
        }
    }
    // The row tap and the eye button share this same lambda, so both toggle in exactly the same
    // way.
    val toggleAction = rowClickAction
    val editAction = { onEdit(head) }
    val deleteAction = { onDelete(head) }
    val undeleteAction: () -> Unit = { onUndelete(head) }

    // The outer column stacks the clickable header above the optional detail panel, which keeps
    // the panel outside the header's click area.
    Column {
        // clickable comes before padding in the modifier chain, so the padded margin also responds
        // to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { rowClickAction() }
                .padding(CommonUiDimens.spacingSm)
        ) {
            // Wide form: the texts take the remaining width on the left, and the total badge and
            // icons sit at their natural width on the right.
            if (wideScreen) {
                    // Wide screen: 1 line - Supplier + id: + Date + Total + Actions
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Left: Supplier + id: + Date
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null supplier name falls back to a fixed label. Deleted heads
                                // are drawn in the error colour so they stand out alongside the
                                // DELETED badge.
                                Text(
                                    text = head.namaSupplier ?: "Tanpa Supplier",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold
                                )
                                if (isDeleted) BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                // Badge Hutang / Lunas
                                if ((head.sisa ?: 0.0) > 0.0) {
                                    // A null sisa counts as 0.0, so null, zero or negative
                                    // balances all show LUNAS. For example, sisa 0.0 shows LUNAS
                                    // and sisa 1500.0 shows HUTANG.
                                    BadgeBox("HUTANG", MaterialTheme.colorScheme.error)
                                } else {
                                    BadgeBox("LUNAS", Color(0xFF4CAF50))
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The label prefers noTrx and falls back to id, which is the
                                // reverse of the key's order. With id "X" and noTrx "T1", the key
                                // is "X" but the label reads "T1". A blank but non-null noTrx is
                                // shown as it is.
                                Text(
                                    text = head.noTrx ?: head.id,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    textDecoration = if (isDeleted) TextDecoration.LineThrough else null
                                )
                                Text(
                                    text = formatDateTimeString(head.tanggal),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                if (offlineId != null) {
                                    // Every occurrence of the user id is removed from the offline
                                    // id, then surrounding spaces are trimmed. For example,
                                    // offlineId "u7 0003" with userId "u7" displays "0003".
                                    val displayId = offlineId.replace(head.userId ?: "", "").trim()
                                    // If nothing is left after stripping, the line is skipped, and
                                    // the surrounding row stays empty.
                                    if (displayId.isNotEmpty()) {
                                        Text(
                                            text = "id: $displayId",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.outline
                                        )
                                    }
                                }
                            }
                        }
                        // Right: Total + Action Icons
                        BadgeBox(
                            text = formatCurrency(head.total),
                            containerColor = MaterialTheme.colorScheme.primary,
                            textColor = KeikoTheme.extraColors.textDefault,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // This action group appears in both layouts with the same callbacks; only
                        // its position in the header changes.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CustomIconButton(
                                icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = toggleAction,
                                contentDescription = "Detail",
                                tint = MaterialTheme.colorScheme.primary,
                                tooltip = "Detail"
                            )
                            // A deleted head cannot be edited or deleted again. Its only actions
                            // are viewing detail and restoring through onUndelete.
                            if (!isDeleted) {
                                CustomIconButton(
                                    icon = Icons.Default.Edit,
                                    onClick = editAction,
                                    contentDescription = "Edit",
                                    tint = MaterialTheme.colorScheme.secondary,
                                    tooltip = "Edit"
                                )
                                CustomIconButton(
                                    icon = Icons.Default.Delete,
                                    onClick = deleteAction,
                                    contentDescription = "Hapus",
                                    tint = MaterialTheme.colorScheme.error,
                                    tooltip = "Hapus"
                                )
                            } else {
                                CustomIconButton(
                                    icon = Icons.Default.Restore,
                                    onClick = undeleteAction,
                                    contentDescription = "Undelete",
                                    tint = MaterialTheme.colorScheme.primary,
                                    tooltip = "Undelete"
                                )
                            }
                        }
                    }
            } else {
                    // Narrow screen: 2 lines - Line1: Supplier + Total, Line2: HUTANG/LUNAS + Date + id: | No Trx + Icons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted column takes whatever width remains after the total text,
                        // so a long supplier name wraps instead of pushing the amount off screen.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = head.namaSupplier ?: "Tanpa Supplier",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold
                                )
                                if (isDeleted) BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The same HUTANG/LUNAS rule as the wide form applies here, but
                                // the badge moves down to the second line next to the date.
                                if ((head.sisa ?: 0.0) > 0.0) {
                                    BadgeBox("HUTANG", MaterialTheme.colorScheme.error)
                                } else {
                                    BadgeBox("LUNAS", Color(0xFF4CAF50))
                                }
                                Text(
                                    text = formatDateTimeString(head.tanggal),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                if (offlineId != null) {
                                    val displayId = offlineId.replace(head.userId ?: "", "").trim()
                                    if (displayId.isNotEmpty()) {
                                        // The narrow form shows the stripped offline id in
                                        // parentheses rather than with the "id:" prefix, to save
                                        // width.
                                        Text(
                                            text = "($displayId)",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.outline
                                        )
                                    }
                                }
                            }
                        }
                        Text(
                            text = formatCurrency(head.total),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // This gap separates the supplier/total block from the transaction-number and
                    // action line below it.
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight plus a single ellipsized line lets a long transaction number
                        // shrink while the icon row keeps its full width.
                        Text(
                            text = head.noTrx ?: head.id,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f)
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CustomIconButton(
                                icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = toggleAction,
                                contentDescription = "Detail",
                                tint = MaterialTheme.colorScheme.primary,
                                tooltip = "Detail"
                            )
                            if (!isDeleted) {
                                CustomIconButton(
                                    icon = Icons.Default.Edit,
                                    onClick = editAction,
                                    contentDescription = "Edit",
                                    tint = MaterialTheme.colorScheme.secondary,
                                    tooltip = "Edit"
                                )
                                CustomIconButton(
                                    icon = Icons.Default.Delete,
                                    onClick = deleteAction,
                                    contentDescription = "Hapus",
                                    tint = MaterialTheme.colorScheme.error,
                                    tooltip = "Hapus"
                                )
                            } else {
                                CustomIconButton(
                                    icon = Icons.Default.Restore,
                                    onClick = undeleteAction,
                                    contentDescription = "Undelete",
                                    tint = MaterialTheme.colorScheme.primary,
                                    tooltip = "Undelete"
                                )
                            }
                        }
                    }
                }
        }
        // The panel is composed only while this row's key is the expanded one, so collapsed rows
        // build none of the detail content.
        if (isExpanded) {
            // A missing key falls back to an empty list. The loading text therefore shows whenever
            // the list is empty, whether the key is absent or mapped to an empty list.
            val details = expandedDetails[key] ?: emptyList()
            // The first padding sets the outer margin, the background is drawn inside it with a
            // half-transparent tint, and the second padding spaces the content within that tinted
            // shape.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        MaterialTheme.shapes.small
                    )
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                if (details.isEmpty()) {
                    Text("Memuat detail...", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(8.dp))
                } else {
                    // Lines are drawn in the order the list holds them. dIndex is used only to
                    // number them.
                    details.forEachIndexed { dIndex, detail ->
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)) {
                            // Line 1: seq, nama
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Numbering is one-based for display, so the first element, with
                                // dIndex 0, shows as "1. ".
                                Text("${dIndex + 1}. ", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                                // A null item name renders as an empty, weighted text, so the
                                // numbering still lines up.
                                Text(detail.namaBarang ?: "", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            }
                            // Line 2: kode | satuan, discount badge, qty x hpp = subtotal
                            Row(
                                modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Spacer(modifier = Modifier.width(16.dp))
                                // Null code or unit values still produce a badge, just an empty
                                // one, so the badge positions stay consistent across lines.
                                BadgeBox(detail.kodeBarang ?: "", MaterialTheme.colorScheme.outline)
                                BadgeBox(detail.satuan2 ?: "", MaterialTheme.colorScheme.secondary)
                                // The discount badge appears only for a positive subDiscount; null
                                // is treated as 0.0 and hidden.
                                if ((detail.subDiscount ?: 0.0) > 0.0) {
                                    BadgeBox("Disc: ${formatCurrency(detail.subDiscount)}", MaterialTheme.colorScheme.error)
                                }
                                // The weighted spacer pushes the quantity and subtotal badges to
                                // the right edge whatever the badges before them contain.
                                Spacer(modifier = Modifier.weight(1f))
                                // Quantity and unit cost are shown side by side, but the subtotal
                                // badge next to them shows the stored subTotal and is not computed
                                // from them here. For example, qty 3 and hpp 2000 appear as "3 x"
                                // the formatted 2000, beside whatever subTotal holds.
                                BadgeBox("${formatNumber(detail.qty)} x ${formatCurrency(detail.hpp)}", MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                                BadgeBox(formatCurrency(detail.subTotal), MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // The divider is drawn only after real lines, not under the loading text.
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                }
                // Summary per faktur: Total Pembelian, Potongan Akhir, Total Bayar, Sisa
                PembelianHistorySummaryRow("Total Pembelian", head.total ?: 0.0, isBold = true)
                // The closing discount row appears only when discAkhir is above zero; null and
                // zero hide it.
                if ((head.discAkhir ?: 0.0) > 0.0) {
                    PembelianHistorySummaryRow("Potongan Akhir", head.discAkhir ?: 0.0)
                }
                // Cash and non-cash payments are added, each null counted as zero. For example,
                // tunai 50000.0 plus a null nonTunai gives 50000.0.
                val totalBayar = (head.tunai ?: 0.0) + (head.nonTunai ?: 0.0)
                PembelianHistorySummaryRow("Total Bayar", totalBayar)
                // The outstanding balance row and any due date appear only while sisa is positive,
                // matching the HUTANG badge in the header.
                if ((head.sisa ?: 0.0) > 0.0) {
                    PembelianHistorySummaryRow("Sisa (Hutang)", head.sisa ?: 0.0, isHighlight = true)
                    // The due date line is added only when jTempo is non-null, so a debt with no
                    // due date shows just the balance.
                    head.jTempo?.let { jTempo ->
                        Text("Jatuh Tempo: ${formatDateTimeString(jTempo)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
                }
}
