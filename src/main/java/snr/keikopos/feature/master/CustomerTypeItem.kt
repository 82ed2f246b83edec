/*
 * Draws one row of a customer-type list and connects its buttons to form and dialog state that the
 * caller owns. When invoked with an index, it takes that element from the list as a
 * CustomerTypeEntity. It shows the type's name, sort order and active status. Default types get a
 * badge; every other type gets Edit and Delete buttons that write into the shared MutableState
 * holders.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton

/**
 * The states are shared with the caller, so writing to them here changes what the caller's form
 * and dialog see.
 */
internal class CustomerTypeItem(
    private val items               : List<*>,
    private val editItem            : MutableState<CustomerTypeEntity?>,
    private val formNama            : MutableState<String>,
    private val formSortOrder       : MutableState<String>,
    private val showForm            : MutableState<Boolean>,
    private val showDeleteDialog    : MutableState<CustomerTypeEntity?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside the list. Any element that is not a CustomerTypeEntity makes
        // this cast throw.
        val type = items[index] as CustomerTypeEntity
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(type.nama, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // Only an isActive of exactly 1 shows Aktif; any other value, such as 0 or 2,
                // shows Nonaktif.
                Text("Urutan: ${type.sortOrder} | ${if (type.isActive == 1) "Aktif" else "Nonaktif"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // A type with isDefault equal to 1 shows only the badge, so this row offers no way to
            // edit or delete it.
            if (type.isDefault == 1) {
                BadgeBox("Default", MaterialTheme.colorScheme.primary)
            } else {
                // Edit copies the entity into the form state before showing the form, and turns
                // the sort order into text; for example, 3 becomes "3".
                CustomIconButton(
                    icon            = Icons.Default.Edit,
                    onDirect        = { editItem.value = type; formNama.value = type.nama; formSortOrder.value = type.sortOrder.toString(); showForm.value = true },
                    text            = "Edit",
                    buttonSize      = 32.dp,
                    iconPadding     = 4.dp,
                    contentDescription = "Edit tipe pelanggan"
                )
                // Delete only stores the entity in showDeleteDialog and deletes nothing itself.
                CustomIconButton(
                    icon            = Icons.Default.Delete,
                    onDirect        = { showDeleteDialog.value = type },
                    text            = "Hapus",
                    textColor       = MaterialTheme.colorScheme.error,
                    buttonSize      = 32.dp,
                    iconPadding     = 4.dp,
                    contentDescription = "Hapus tipe customer"
                )
            }
        }
        // Drawn after the row on every call, so the last item also gets a divider.
        HorizontalDivider()
    }
}
