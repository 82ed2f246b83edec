/*
 * Two pickers, one for customers and one for suppliers, share the generic PickerList for the
 * search field and the rows. Each picker reads all non-deleted records from the local database
 * once, sorted by kode. A tap does not hand on the listed record directly. It launches a coroutine
 * that reads the record again by kode through the repository, and uses the listed one when that
 * lookup returns null. Each picker accepts several optional callback names and uses the first one
 * that is given.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.master.MasterListRow
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.util.BackHandler

/**
 * Customer picker: search by kode or nama; a tap hands the customer on, with its balance as
 * [CustomerRepository.getCustomerByKode] gives it. Other callers' names are aliases.
 */
@Composable
fun CariCustomer(
    onDismiss: (() -> Unit)? = null,
    onSelect: ((CustomerModel) -> Unit)? = null,
    onCustomerSelected: ((CustomerModel) -> Unit)? = null,
    onBackPress: (() -> Unit)? = null,
    onCustomerSelect: ((CustomerModel) -> Unit)? = null,
) {
    // Starts empty, so the first frames show no rows until the effect below has read the table.
    val list = remember { mutableStateOf(emptyList<CustomerModel>()) }
    // Keyed on Unit, so the table is read only once while the picker stays composed. Records added
    // in the meantime appear only when the picker is opened again.
    LaunchedEffect(Unit) {
        list.value = DatabaseHelper.database.customerDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }.map { it.toModel() }
    }
    // The first non-null of the three selection callbacks wins. With none given, a tap still does
    // the lookup but hands nothing on.
    val pick = onSelect ?: onCustomerSelected ?: onCustomerSelect
    val scope = rememberCoroutineScope()
    // The info line joins only the non-null alamat and tipeHarga. With alamat null and tipeHarga
    // "Grosir" it shows just Grosir, and with neither it is empty. When no dismiss callback is
    // given, closing does nothing.
    PickerList("Cari Customer", list.value, { it.kode }, { it.nama }, { listOfNotNull(it.alamat, it.tipeHarga).joinToString(" | ") },
        onDismiss ?: onBackPress ?: {}) { c -> scope.launch { pick?.invoke(CustomerRepository().getCustomerByKode(c.kode) ?: c) } }
}

/** Supplier picker: search by kode or nama; a tap hands the supplier on, with its balance as [SupplierRepository.getSupplierByKode] gives it. */
@Composable
fun CariSupplier(
    onDismiss: (() -> Unit)? = null,
    onSelect: ((SupplierModel) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onItemSelected: ((SupplierModel) -> Unit)? = null,
) {
    val list = remember { mutableStateOf(emptyList<SupplierModel>()) }
    LaunchedEffect(Unit) {
        list.value = DatabaseHelper.database.supplierDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }.map { it.toModel() }
    }
    val scope = rememberCoroutineScope()
    // Same order as for customers: onSelect wins over onItemSelected, onDismiss wins over onClose,
    // and the listed supplier is used when the repository lookup gives null.
    PickerList("Cari Supplier", list.value, { it.kode }, { it.nama }, { it.alamat }, onDismiss ?: onClose ?: {}) { s ->
        scope.launch { (onSelect ?: onItemSelected)?.invoke(SupplierRepository().getSupplierByKode(s.kode) ?: s) }
    }
}

@Composable
internal fun <T> PickerList(
    title: String, items: List<T>, kode: (T) -> String, nama: (T) -> String?, info: (T) -> String?,
    onClose: () -> Unit, onPick: (T) -> Unit,
) {
    // The search text lives here, so it starts empty each time the picker is composed anew.
    val search = remember { mutableStateOf("") }
    BackHandler(onBack = onClose)
    // Recomputed on every recomposition, matching case-insensitively on kode or nama. With nothing
    // typed, every row is kept, and a null nama is searched as empty.
    val shown = items.filter { kode(it).contains(search.value, true) || (nama(it) ?: "").contains(search.value, true) }
    Surface(shape = MaterialTheme.shapes.large) { Column(Modifier.padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        CustomInput(value = search.value, onValueChange = { search.value = it }, label = "Cari kode / nama", modifier = Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            items(shown) { MasterListRow("${kode(it)} - ${nama(it) ?: ""}", info(it)) { onPick(it) } }
        }
        CustomButton(text = "Tutup", onClick = onClose)
    } }
}
