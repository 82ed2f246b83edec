/*
 * Renders one entry of a lazy list of UangMukaSupplierEntity records as a clickable card. The
 * caller's MutableState holders for edit mode, the edited item, form dialog visibility and pending
 * delete id are shared with this row, so the row click and the card change screen state directly.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.global.CommonSurfaceCard

class UangMukaSupplierItemContent(
    private val items: List<UangMukaSupplierEntity>,
    private val isEdit: androidx.compose.runtime.MutableState<Boolean>,
    private val editItem: androidx.compose.runtime.MutableState<UangMukaSupplierEntity?>,
    private val showFormDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showDeleteConfirmId: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on item, so the click handler is rebuilt only when this entry's entity changes.
        val onItemClick = remember(item) { UangMukaSupplierItemClick(item, isEdit, editItem, showFormDialog) }

        CommonSurfaceCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onItemClick)
        ) {
            // The card gets the same state holders plus showDeleteConfirmId, which the row click
            // does not receive.
            UangMukaSupplierItemCard(
                item = item,
                isEdit = isEdit,
                editItem = editItem,
                showFormDialog = showFormDialog,
                showDeleteConfirmId = showDeleteConfirmId
            )
        }
    }
}
