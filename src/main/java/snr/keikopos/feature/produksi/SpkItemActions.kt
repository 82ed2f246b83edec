/*
 * Renders one production order as a card: a header with status, order number, an optional TITIP
 * badge and action buttons; rows of code, partner and quantity badges; collapsible material and
 * overhead lists; and inline add forms. Every button and toggle handler is built by a helper
 * function from this item and the state holders it is given. The dialog, form and list states come
 * from the caller and are shared by all cards. Each card therefore compares the order number in
 * editMaterialItem or editOverheadItem with its own before showing a form. The section's local
 * expand flags and lists are remembered per order number.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomButton
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.ProductionOrderRepository

/**
 * The MutableState parameters belong to the caller. This function reads only showAddBahan,
 * editMaterialItem, showAddOverhead and editOverheadItem to decide form visibility, and passes the
 * rest unchanged to the action builders and form composables. loadData and spkRepo are only
 * forwarded to the overhead form.
 */
@Composable
internal fun SpkItemActions(
    item: ProductionOrderEntity,
    scope: CoroutineScope,
    overheadDao: ProductionOverheadCostDao,
    statusColor: Color,
    startItem: MutableState<ProductionOrderEntity?>,
    showStartDialog: MutableState<Boolean>,
    cancelItem: MutableState<ProductionOrderEntity?>,
    showCancelDialog: MutableState<Boolean>,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    editMaterialItem: MutableState<ProductionOrderEntity?>,
    addMatKode: MutableState<String>,
    addMatQty: MutableState<String>,
    addMatNoBatch: MutableState<String>,
    addMatVarianId: MutableState<String?>,
    addMatVarianLabel: MutableState<String>,
    addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    addMatHasBatchStock: MutableState<Boolean>,
    showAddBahan: MutableState<Boolean>,
    showAddOverhead: MutableState<Boolean>,
    overheadItems: MutableState<List<OverheadItem>>,
    editOverheadItem: MutableState<ProductionOrderEntity?>,
    completeItem: MutableState<ProductionOrderEntity?>,
    showCompleteDialog: MutableState<Boolean>,
    addMatVarianList: MutableState<List<BarangVarianEntity>>,
    showMatVarian: MutableState<Boolean>,
    addMatUnitList: MutableState<List<BarangUnitEntity>>,
    showMatUnitSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    focusQty: FocusRequester,
    addMatNamaBarang: MutableState<String>,
    addMatSatuanBarang: MutableState<String>,
    toastLevel: MutableState<ToastLevel>,
    addMatTambahBlock: MutableState<() -> Unit>,
    lastAddedOverhead: MutableState<String>,
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The status text is shown as given, coloured with statusColor chosen by the caller,
            // so the colour mapping lives outside this function.
            BadgeBox(item.status, statusColor, fontSize = 10.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                text = item.noSpk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The match is an exact, case-sensitive string comparison, so a value such as "titip"
            // shows no badge here and no partner row further down.
            if (item.tipeProduksi == "TITIP") {
                Spacer(Modifier.width(6.dp))
                BadgeBox("TITIP", MaterialTheme.colorScheme.tertiary, fontSize = 10.sp)
            }
            // The weighted spacer takes up the leftover width, which pushes the action buttons to
            // the right end of the header row.
            Spacer(Modifier.weight(1f))

            // Only OPEN and IN_PROGRESS get buttons. Any other status, including COMPLETED, leaves
            // the right side of the header empty.
            when (item.status) {
                "OPEN" -> {
                    // The click handler is built from the item and the start dialog's two state
                    // holders. The dialog itself is shown by the caller through those states.
                    CustomButton(
                        "Mulai", startSpkAction(
                            item, startItem, showStartDialog
                        ), icon = Icons.Default.PlayArrow, containerColor = MaterialTheme.colorScheme.tertiary,
                        tooltip = "Mulai produksi SPK ini"
                    )
                    Spacer(Modifier.width(4.dp))
                    // Both the OPEN and IN_PROGRESS branches use the same cancel handler with the
                    // same two states, so cancelling behaves alike in both.
                    CustomButton(
                        "Batal", CancelItemAction(item, cancelItem, showCancelDialog),
                        icon = Icons.Default.Cancel, containerColor = MaterialTheme.colorScheme.error,
                        tooltip = "Batalkan SPK ini"
                    )
                }

                "IN_PROGRESS" -> {
                    // The material opener receives every add-material field and the overhead
                    // form's flag as well as its own. It gets the coroutine scope but no DAO,
                    // unlike the overhead opener below.
                    CustomButton(
                        "Bahan", OpenAddBahanAction(
                            scope, item, materialItems, editMaterialItem,
                            addMatKode, addMatQty, addMatNoBatch, addMatVarianId, addMatVarianLabel,
                            addMatSelectedUnit, addMatHasBatchStock, showAddBahan, showAddOverhead
                        ), icon = Icons.Default.Inventory, containerColor = MaterialTheme.colorScheme.primary,
                        tooltip = "Kelola bahan baku untuk SPK ini"
                    )
                    Spacer(Modifier.width(4.dp))
                    // The overhead opener gets the overhead DAO plus the material form's flag,
                    // which mirrors the material opener's parameters.
                    CustomButton(
                        "Overhead", OpenAddOverheadAction(
                            scope, overheadDao, item, overheadItems, editOverheadItem, showAddOverhead, showAddBahan
                        ), icon = Icons.Default.AttachMoney, containerColor = MaterialTheme.colorScheme.tertiary,
                        tooltip = "Kelola biaya overhead untuk SPK ini"
                    )
                    Spacer(Modifier.width(4.dp))
                    // Completion only appears while IN_PROGRESS, so an order has to go through the
                    // start step before it can be marked finished.
                    CustomButton(
                        "Selesai", CompleteItemAction(item, completeItem, showCompleteDialog),
                        icon = Icons.Default.CheckCircle, containerColor = MaterialTheme.colorScheme.secondary,
                        tooltip = "Tandai SPK ini selesai diproduksi"
                    )
                    Spacer(Modifier.width(4.dp))
                    CustomButton(
                        "Batal", CancelItemAction(item, cancelItem, showCancelDialog),
                        icon = Icons.Default.Cancel, containerColor = MaterialTheme.colorScheme.error,
                        tooltip = "Batalkan SPK ini"
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The item code is always shown. The partner badge next to it needs both the TITIP
            // type and a non-blank partner id.
            BadgeBox(item.kode, MaterialTheme.colorScheme.outline, fontSize = 10.sp)
            if (item.tipeProduksi == "TITIP" && !item.rekananId.isNullOrBlank()) {
                // The map starts empty and the effect below fills it from the partners.
                val rekananMapState = remember { mutableStateOf(emptyMap<String, String>()) }
                val rekananMap by rekananMapState
                // With the key Unit the load runs once when this branch enters composition. It
                // does not run again if rekananId later changes while the branch stays shown.
                LaunchedEffect(Unit) {
                    loadRekananMap(rekananMapState)
                }
                // Until the map is filled, or if the id is not in it, the raw partner id is shown,
                // e.g. "Rek: R01" instead of the partner's name.
                val rekananNama = rekananMap[item.rekananId] ?: item.rekananId
                BadgeBox("Rek: $rekananNama", MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f), fontSize = 10.sp)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The planned quantity is printed as stored, with no unit or formatting.
            BadgeBox("Rencana: ${item.qtyRencana}", MaterialTheme.colorScheme.outline, fontSize = 10.sp)
            // The finished count always shows but is bold only when above zero, e.g. 0 is plain
            // and 3 is bold.
            BadgeBox(
                "Selesai: ${item.qtyHasil}",
                MaterialTheme.colorScheme.secondary,
                fontSize = 10.sp,
                fontWeight = if (item.qtyHasil > 0) FontWeight.Bold else null
            )
            // The failed badge is left out entirely when qtyGagal is zero or less.
            if (item.qtyGagal > 0) BadgeBox(
                "Gagal: ${item.qtyGagal}",
                MaterialTheme.colorScheme.error,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Bahan & Overhead expandable — hanya untuk status IN_PROGRESS/COMPLETED
        if (item.status == "IN_PROGRESS" || item.status == "COMPLETED") {
            // Keying remember on noSpk resets the flag and list to collapsed and empty whenever
            // this composable is reused for a different order number.
            val bahanExpanded = remember(item.noSpk) { mutableStateOf(false) }
            // The list stays empty until BahanToggleAction fills it, so the count next to the
            // heading only shows after the section has been opened at least once.
            val bahanItems = remember(item.noSpk) { mutableStateOf(emptyList<ProductionMaterialUseEntity>()) }

            // The overhead list works like the material list: it starts empty and only gets values
            // when OverheadToggleClick runs.
            val overheadExpanded = remember(item.noSpk) { mutableStateOf(false) }
            val overheadDisplayItems = remember(item.noSpk) { mutableStateOf(emptyList<OverheadItem>()) }

            Spacer(Modifier.height(6.dp))
            // The divider separates the always-visible summary rows from the collapsible sections
            // below.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Spacer(Modifier.height(4.dp))

            // Daftar Bahan — toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = BahanToggleAction(scope, bahanExpanded, bahanItems, item))
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrow tracks the same flag that AnimatedVisibility reads, so the icon and
                // the list open and close together.
                Icon(
                    if (bahanExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null, modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(4.dp))
                Text("Daftar Bahan", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The count is hidden while the list is empty, so an opened section with no
                // materials shows only the heading.
                if (bahanItems.value.isNotEmpty()) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "(${bahanItems.value.size})",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            }
            AnimatedVisibility(visible = bahanExpanded.value) {
                // The content reads the same bahanItems state as the heading, so it shows whatever
                // BahanToggleAction last loaded.
                BahanListContent(bahanItems).run { invoke() }
            }

            // Biaya Overhead — toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = OverheadToggleClick(
                            scope,
                            overheadExpanded,
                            overheadDisplayItems,
                            overheadDao,
                            item
                        )
                    )
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same pattern as the material heading: the icon follows overheadExpanded, which
                // the toggle handler changes.
                Icon(
                    if (overheadExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null, modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(4.dp))
                Text("Biaya Overhead", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The count and total only appear once the toggle has loaded at least one overhead
                // entry.
                if (overheadDisplayItems.value.isNotEmpty()) {
                    Spacer(Modifier.width(4.dp))
                    // biaya is a string, and every "." is removed before parsing, so "1.500.000"
                    // counts as 1500000.0. A value that still fails to parse adds 0.0 rather than
                    // stopping the sum.
                    val totalOvh = overheadDisplayItems.value.sumOf { it.biaya.replace(".", "").toDoubleOrNull() ?: 0.0 }
                    Text(
                        "(${overheadDisplayItems.value.size} - ${formatCurrency(totalOvh)})",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                    )
                }
            }
            AnimatedVisibility(visible = overheadExpanded.value) {
                // The content function's result is called with the AnimatedVisibility scope as its
                // argument.
                OverheadCostsContent(overheadDisplayItems)(this)
            }

            // Form input bahan
            AnimatedVisibility(visible = showAddBahan.value && editMaterialItem.value?.noSpk == item.noSpk) {
                // Visibility needs both the shared flag and a matching order number. Without the
                // match, one open form would appear on every IN_PROGRESS or COMPLETED card at
                // once.
                materialSectionContent(
                    item, scope, materialItems, addMatVarianList, addMatVarianLabel,
                    showMatVarian, addMatUnitList, addMatSelectedUnit, addMatQty, addMatKode,
                    showMatUnitSheet, snackbarHostState, focusQty, addMatNoBatch,
                    editMaterialItem, addMatVarianId, addMatNamaBarang, addMatSatuanBarang,
                    toastLevel, addMatTambahBlock
                )
            }

            // Overhead Add Mode
            AnimatedVisibility(visible = showAddOverhead.value && editOverheadItem.value?.noSpk == item.noSpk) {
                // The overhead form gets loadData and the repository along with the shared states,
                // and uses the same order-number match as the material form to limit it to one
                // card.
                OverheadAddForm(
                    item, overheadItems, lastAddedOverhead, scope, overheadDao, spkRepo,
                    loadData, snackbarHostState, editOverheadItem, showAddOverhead, toastLevel
                )
            }
        }
    }
}
