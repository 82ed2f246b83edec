/*
 * Creates a customer type from the typed name, stores it, and reloads the active types from the
 * database. It then opens the extra-price section, seeds the new type's price, clears the name and
 * closes the add dialog. A snackbar reports success, or the error message if any step throws.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.models.BarangModel

suspend fun addCustomerType(
    snackbarHostState: SnackbarHostState,
    newTypeName: MutableState<String>,
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    showAdditionalPrices: MutableState<Boolean>,
    additionalPrices: MutableState<Map<String, Double>>,
    barang: MutableState<BarangModel>,
    showAddTypeDialog: MutableState<Boolean>
) {
    try {
        // Sort orders 1, 2 and 5 give the new type 6; an empty list gives 1.
        val database = DatabaseHelper.database
        // New type goes after the highest existing sort order
        val newType = CustomerTypeEntity(
            UUID.randomUUID().toString(),
            newTypeName.value.trim(),
            0,
            (customerTypes.value.maxOfOrNull { it.sortOrder } ?: 0) + 1,
            1,
            System.currentTimeMillis(),
            0,
            0
        )

        database.customerTypeDao().upsert(newType)
        // The list is reloaded rather than appended locally, so it shows only what the database
        // returns as active.
        customerTypes.value = database.customerTypeDao().selectAllActive()

        showAdditionalPrices.value = true
        // The price is keyed by the trimmed name, so a name already in the map gets its price
        // replaced. A null harga becomes 0.0. This must run before the name is cleared below.
        additionalPrices.value = additionalPrices.value + (newTypeName.value.trim() to (barang.value.harga ?: 0.0))
        newTypeName.value = ""
        showAddTypeDialog.value = false

        snackbarHostState.showSnackbar("Tipe '${newType.nama}' berhasil ditambahkan")
    } catch (e: Exception) {
        // Because the resets come after the save, a failure leaves the dialog open with the name
        // kept.
        println("Error adding customer type: ${e.message}")
        snackbarHostState.showSnackbar("Gagal menambah tipe: ${e.message}")
    }
}
