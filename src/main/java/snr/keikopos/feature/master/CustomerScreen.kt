/*
 * Maintains customers and, on the same screen, the customer types whose names fill the price-type
 * dropdown. Customer save and delete run the Outcome-returning functions at the bottom through
 * launchAction, followed by reset; type save and delete are followed by typeDone. Both follow-ups
 * reload customers and types together, so the list and dropdown stay in step with the database.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ItemKeyFunction
import snr.keikopos.global.NullContentType
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.DateTimeUtils

/**
 * Master Customer with its price type (customer types, managed here too). [isFullScreen] is false
 * when the screen sits in a sheet of the sales till: the list then opens with F5 only.
 */
@Composable
fun CustomerScreen(onBack: () -> Unit, isFullScreen: Boolean = true) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val customer = remember { mutableStateOf(CustomerEntity("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val listCustomer = remember { mutableStateOf(emptyList<CustomerEntity>()) }
    val customerTypes = remember { mutableStateOf(emptyList<CustomerTypeEntity>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val editType = remember { mutableStateOf<CustomerTypeEntity?>(null) }
    val formNama = remember { mutableStateOf("") }
    val formSortOrder = remember { mutableStateOf("") }
    val showTypeForm = remember { mutableStateOf(false) }
    val deleteType = remember { mutableStateOf<CustomerTypeEntity?>(null) }
    val reload: suspend () -> Unit = { listCustomer.value = loadCustomer(); customerTypes.value = loadCustomerTypes() }
    // After a customer save or delete, the form is cleared to a new, empty customer.
    val reset: suspend () -> Unit = { customer.value = CustomerEntity("", ""); isEdit.value = false; reload() }
    // After a type save or delete, the type form closes and both the edit and delete selections
    // are cleared, which also dismisses the delete dialog.
    val typeDone: suspend () -> Unit = { showTypeForm.value = false; editType.value = null; deleteType.value = null; reload() }
    LaunchedEffect(Unit) { reload() }
    // Filters by kode or nama ignoring case; a blank search shows everyone.
    val shown = listCustomer.value.filter { it.kode.contains(search.value, true) || (it.nama ?: "").contains(search.value, true) }

    // The side-by-side list is used only on a wide screen when the screen is also full screen.
    // Each row's subtitle joins price type and address with ' | ', skipping whichever is null.
    MasterScaffold(
        title = "Master Customer", onBack = onBack, isWideScreen = isWideScreen.value && isFullScreen,
        showListDialog = showListDialog, search = search, snackbarHostState = snackbarHostState,
        toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launchAction(snackbarHostState, toastLevel, { saveCustomer(customer.value, isEdit.value) }, reset) },
        onDelete = { scope.launchAction(snackbarHostState, toastLevel, { deleteCustomer(customer.value) }, reset) },
        onNew = { customer.value = CustomerEntity("", ""); isEdit.value = false },
        onKey = ShowListDialogKeyHandler(showListDialog),
        list = {
            items(shown.size, ItemKeyFunction({ (it as CustomerEntity).kode }, shown), { NullContentType(it) }) { i ->
                MasterListRow(shown[i].kode + " - " + (shown[i].nama ?: ""), listOfNotNull(shown[i].tipeHarga, shown[i].alamat).joinToString(" | ")) {
                    // Tapping a row loads that entity into the form in edit mode. On a narrow
                    // screen the list dialog closes so the form is visible.
                    customer.value = shown[i]; isEdit.value = true
                    if (!isWideScreen.value) showListDialog.value = false
                }
            }
        }
    ) {
        // The kode is upper-cased on every change, so cst0001 is stored as CST0001. Done runs
        // checkCustomer, which fills in a new code or loads the existing customer.
        CustomInput(value = customer.value.kode, onValueChange = { customer.value = customer.value.copy(kode = it.uppercase()) },
            label = "Kode Customer", modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { scope.launchAction(snackbarHostState, toastLevel, { checkCustomer(customer, isEdit); warn("") }) }))
        SupplierField("Nama", customer.value.nama) { customer.value = customer.value.copy(nama = it) }
        SupplierField("Alamat", customer.value.alamat) { customer.value = customer.value.copy(alamat = it) }
        SupplierField("Telepon", customer.value.telepon) { customer.value = customer.value.copy(telepon = it) }
        SupplierField("HP", customer.value.hp) { customer.value = customer.value.copy(hp = it) }
        SupplierField("NPWP", customer.value.npwp) { customer.value = customer.value.copy(npwp = it) }
        // The customer stores the chosen type's name text, not its id.
        CustomExposedDropdown(value = customer.value.tipeHarga ?: "", label = "Tipe Harga",
            options = customerTypes.value.map { it.nama }, onValueChange = { customer.value = customer.value.copy(tipeHarga = it) },
            modifier = Modifier.fillMaxWidth())

        Text("Tipe Customer", style = MaterialTheme.typography.titleSmall)
        Column {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                items(customerTypes.value.size) { i ->
                    CustomerTypeItem(customerTypes.value, editType, formNama, formSortOrder, showTypeForm, deleteType)(this, i)
                }
            }
            // While the type form is closed, the add button opens an empty form with the order
            // prefilled as the highest sortOrder plus one: orders 1, 2 and 5 give 6, and no types
            // give 1.
            if (showTypeForm.value) {
                CustomInput(value = formNama.value, onValueChange = { formNama.value = it }, label = "Nama Tipe", modifier = Modifier.fillMaxWidth())
                // Only digits are accepted, so the order parses unless the field is left empty.
                CustomInput(value = formSortOrder.value, onValueChange = { formSortOrder.value = it.filter(Char::isDigit) },
                    label = "Urutan", modifier = Modifier.fillMaxWidth())
                CustomButton(text = "Simpan Tipe", onClick = {
                    scope.launchAction(snackbarHostState, toastLevel, { saveCustomerType(editType.value, formNama.value, formSortOrder.value) }, typeDone)
                })
            } else CustomButton(text = "Tambah Tipe", onClick = {
                editType.value = null; formNama.value = ""
                formSortOrder.value = ((customerTypes.value.maxOfOrNull { it.sortOrder } ?: 0) + 1).toString(); showTypeForm.value = true
            })
        }
    }
    // Shown while a type is selected for deletion; deny only clears that selection.
    deleteType.value?.let { type ->
        CustomDialog(title = "Hapus Tipe", message = "Hapus tipe customer '${type.nama}'?",
            onConfirm = { scope.launchAction(snackbarHostState, toastLevel, { deleteCustomerType(type) }, typeDone) },
            onDeny = { deleteType.value = null }, buttonCount = 2)
    }
}

/**
 * Rows flagged deleted are removed and the rest are sorted by kode text.
 */
internal suspend fun loadCustomer(): List<CustomerEntity> =
    DatabaseHelper.database.customerDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.kode }

internal suspend fun loadCustomerTypes(): List<CustomerTypeEntity> = DatabaseHelper.database.customerTypeDao().selectAllActive()

/** Empty kode: the next CSTnnnn; otherwise an existing customer with that kode is loaded for editing. */
internal suspend fun checkCustomer(customer: MutableState<CustomerEntity>, isEdit: MutableState<Boolean>) {
    // The code list given to nextKode comes from selectAllList unfiltered, so codes of deleted
    // customers are included. A typed code that matches no stored customer changes nothing, and
    // the entry stays new.
    val dao = DatabaseHelper.database.customerDao()
    if (customer.value.kode.isBlank()) {
        customer.value = customer.value.copy(kode = nextKode("CST", dao.selectAllList().map { it.kode }))
        isEdit.value = false
    } else dao.selectByKode(customer.value.kode)?.let { customer.value = it; isEdit.value = true }
}

internal suspend fun saveCustomer(item: CustomerEntity, isEdit: Boolean): Outcome {
    if (item.kode.isBlank()) return warn("Kode tidak boleh kosong")
    if (item.nama.isNullOrBlank()) return warn("Nama tidak boleh kosong")
    val dao = DatabaseHelper.database.customerDao()
    // A new entry may not reuse a kode that is already found. An edit may keep its own kode but
    // may not take one held by a different id.
    val existing = dao.selectByKode(item.kode)
    if (existing != null && (!isEdit || existing.id != item.id)) return warn("Kode ${item.kode} sudah digunakan")
    val now = DateTimeUtils.getCurrentDateTimeString()
    // original decides where id and createdAt come from. Normally it is the found row. When an
    // edit moved to an unused kode it is the item itself, so the same row is updated. For a new
    // customer it is nothing, and the id becomes the kode, e.g. CST0007.
    val original = if (isEdit && existing == null) item else existing
    // updatedAt is the formatted date-time string while changedAt is epoch milliseconds, and
    // isSynced is reset to 0 on every save.
    dao.upsert(item.copy(id = original?.id ?: item.kode, createdAt = original?.createdAt ?: now, updatedAt = now,
        changedAt = System.currentTimeMillis(), isSynced = 0))
    return done(if (isEdit) "Berhasil Memperbarui Data Customer" else "Berhasil Menyimpan Data Customer")
}

internal suspend fun deleteCustomer(item: CustomerEntity): Outcome {
    val dao = DatabaseHelper.database.customerDao()
    // An empty id means the kode was typed rather than loaded, so the row is looked up by kode. If
    // neither lookup finds it, nothing is flagged.
    val existing = (if (item.id.isEmpty()) dao.selectByKode(item.kode) else dao.selectById(item.id)) ?: return warn("Data tidak ditemukan")
    dao.setDeleted(existing.id, 1)
    return done("Berhasil Menghapus Data Customer")
}

/** Adds a customer type ([edit] null) or renames / reorders [edit]; names are unique. */
internal suspend fun saveCustomerType(edit: CustomerTypeEntity?, nama: String, sortOrder: String): Outcome {
    if (nama.isBlank()) return warn("Nama tidak boleh kosong")
    val dao = DatabaseHelper.database.customerTypeDao()
    // Names are compared trimmed and ignoring case among active types, skipping the type being
    // edited. Adding 'grosir' when 'Grosir' exists is refused, while renaming a type to a new
    // casing of its own name is allowed.
    if (dao.selectAllActive().any { it.nama.equals(nama.trim(), true) && it.id != edit?.id }) return warn("Tipe '$nama' sudah ada")
    // An empty or unparsable order falls back to 0.
    val order = sortOrder.toIntOrNull() ?: 0
    // An edit keeps its id and other fields and refreshes updatedAt and isSynced. A new type gets
    // a random UUID and the trimmed name.
    dao.upsert(edit?.copy(nama = nama.trim(), sortOrder = order, updatedAt = System.currentTimeMillis(), isSynced = 0)
        ?: CustomerTypeEntity(UUID.randomUUID().toString(), nama.trim(), 0, order, 1, System.currentTimeMillis(), 0, 0))
    return done("Tipe '${nama.trim()}' berhasil disimpan")
}

internal suspend fun deleteCustomerType(type: CustomerTypeEntity): Outcome {
    // Only the type row is flagged deleted; customers that already store its name keep it.
    DatabaseHelper.database.customerTypeDao().setDeleted(type.id, 1)
    return done("Tipe '${type.nama}' berhasil dihapus")
}
