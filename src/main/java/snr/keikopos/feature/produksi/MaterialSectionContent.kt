/*
 * Shows the materials recorded for one production order, lets the user delete each one, and shows
 * the variant button and the selected unit used when adding a material. All state is kept in
 * MutableState holders that the caller owns. This code reads them to draw the section and writes
 * them when something is clicked. Once the section enters composition, setupAddMaterialBlock is
 * handed the same holders, including addMatTambahBlock.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.ToastLevel

/**
 * Holds no remembered state of its own, so every value it changes, such as the material list or
 * the variant picker flag, is seen by any other reader of the same holder.
 */
@Composable
internal fun AnimatedVisibilityScope.materialSectionContent(
    item: ProductionOrderEntity,
    scope: kotlinx.coroutines.CoroutineScope,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    addMatVarianList: MutableState<List<BarangVarianEntity>>,
    addMatVarianLabel: MutableState<String>,
    showMatVarian: MutableState<Boolean>,
    addMatUnitList: MutableState<List<BarangUnitEntity>>,
    addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    addMatQty: MutableState<String>,
    addMatKode: MutableState<String>,
    showMatUnitSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    focusQty: FocusRequester,
    addMatNoBatch: MutableState<String>,
    editMaterialItem: MutableState<ProductionOrderEntity?>,
    addMatVarianId: MutableState<String?>,
    addMatNamaBarang: MutableState<String>,
    addMatSatuanBarang: MutableState<String>,
    toastLevel: MutableState<ToastLevel>,
    addMatTambahBlock: MutableState<() -> Unit>
) {
    Column(Modifier.padding(start = 22.dp, top = 4.dp, bottom = 8.dp)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        Spacer(Modifier.height(4.dp))
        Text("Atur Bahan: ${item.noSpk}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))

        // Reading materialItems.value during composition subscribes to it, so replacing the list
        // after a delete recomposes this block.
        val mats = materialItems.value
        // The empty-list message is drawn alongside the forEach, which simply draws nothing when
        // the list is empty.
        if (mats.isEmpty()) Text("Belum ada bahan.", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        mats.forEach { m ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // For barangKode "ABCDEFGHIJKL", qty 5, batch "B1" and a non-null variant, this
                // shows "ABCDEFGHIJ x5 [B1] [v]". The code is cut to 10 characters, and each tag
                // is left out when its field is null.
                Text("${m.barangKode.take(10)} x${m.qty}${if(m.batchNo!=null) " [${m.batchNo}]" else ""}${if(m.barangVarianId!=null) " [v]" else ""}",
                    modifier = Modifier.weight(1f), fontSize = 11.sp)
                CustomIconButton(Icons.Default.Delete, contentDescription = "Hapus bahan",
                    tint = MaterialTheme.colorScheme.error, tooltip = "Hapus bahan",
                    onClick = {
                        scope.launch { BahanBakuUseCase.deleteProductionMaterialUse(m); materialItems.value = BahanBakuUseCase.getProductionMaterialUse(m.noSpk) }
                    })
            }
        }

        // Variant picker and selected unit
        Row(verticalAlignment = Alignment.CenterVertically) {
            val variList = addMatVarianList.value
            // The button appears only when the variant list is not empty. Its label falls back to
            // "Pilih Varian" when the current label is blank, and each click flips showMatVarian.
            if (variList.isNotEmpty()) CustomButton(addMatVarianLabel.value.ifBlank { "Pilih Varian" }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentDescription = "Pilih varian bahan baku", onClick = { showMatVarian.value = !showMatVarian.value })
            val ul = addMatUnitList.value
            if (ul.isNotEmpty()) { Spacer(Modifier.width(4.dp)); val su = addMatSelectedUnit.value
                // The unit is named by its name, then its barcode, then "Unit". With no unit
                // selected, "(pilih unit)" is shown in the error colour.
                Text(su?.let{it.nama?:it.barcode?:"Unit"}?:"(pilih unit)", color = if(su!=null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
        Spacer(Modifier.height(4.dp))
        // One-time setup of the material editor state
        LaunchedEffect(Unit) {
            // Because the key is the constant Unit, this runs only once for as long as the section
            // stays in composition. It runs again if the section leaves composition and comes
            // back.
            setupAddMaterialBlock(
                scope, addMatQty, addMatKode, addMatUnitList, addMatSelectedUnit,
                showMatUnitSheet, snackbarHostState, focusQty, addMatNoBatch,
                editMaterialItem, addMatVarianId, materialItems,
                addMatVarianLabel, addMatNamaBarang, addMatSatuanBarang,
                toastLevel, addMatTambahBlock
            )
        }
    }
}
