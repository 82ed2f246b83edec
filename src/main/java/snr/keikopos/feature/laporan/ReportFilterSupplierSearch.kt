/*
 * Wraps reads and writes of the report filter dialog's Compose state holders in small named
 * functions, and hosts the supplier search sheet. SupplierSearchContent shows CariSupplier with
 * two callbacks, dismiss and select, and both of them close the sheet by setting
 * showSupplierSearch to false. Picking a supplier first passes it to the caller's handler and only
 * then hides the sheet. onCustomerPicked follows the same pattern for the customer search flag.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel

// State getters and setters for the report filter dialog's values, no-op callbacks, and the
// supplier search sheet with its selection handlers.
private fun getSelectedYear(selectedYear: MutableState<String>): String = selectedYear.value
/**
 * Writing value on a MutableState makes Compose recompose every reader of it, so each setter here
 * updates any UI that reads the same holder.
 */
private fun setSelectedYear(selectedYear: MutableState<String>, value: String) { selectedYear.value = value }

private fun getSelectedPeriod(selectedPeriod: MutableState<String>): String = selectedPeriod.value
private fun setSelectedPeriod(selectedPeriod: MutableState<String>, value: String) { selectedPeriod.value = value }

private fun getSelectedPeriodRegular(selectedPeriodRegular: MutableState<String>): String = selectedPeriodRegular.value
private fun setSelectedPeriodRegular(selectedPeriodRegular: MutableState<String>, value: String) { selectedPeriodRegular.value = value }

private fun getAkunOptions(akunOptions: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = akunOptions.value
private fun setAkunOptions(akunOptions: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) { akunOptions.value = value }

private fun getUserOptions(userOptions: MutableState<List<UserEntity>>): List<UserEntity> = userOptions.value
private fun setUserOptions(userOptions: MutableState<List<UserEntity>>, value: List<UserEntity>) { userOptions.value = value }

private fun getTipeCustomerOptions(tipeCustomerOptions: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = tipeCustomerOptions.value
private fun setTipeCustomerOptions(tipeCustomerOptions: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) { tipeCustomerOptions.value = value }

private fun getSelectedComparison(selectedComparison: MutableState<String>): String = selectedComparison.value
private fun setSelectedComparison(selectedComparison: MutableState<String>, value: String) { selectedComparison.value = value }

private fun getShowSupplierSearch(showSupplierSearch: MutableState<Boolean>): Boolean = showSupplierSearch.value
private fun setShowSupplierSearch(showSupplierSearch: MutableState<Boolean>, value: Boolean) { showSupplierSearch.value = value }

private fun getShowCustomerSearch(showCustomerSearch: MutableState<Boolean>): Boolean = showCustomerSearch.value
private fun setShowCustomerSearch(showCustomerSearch: MutableState<Boolean>, value: Boolean) { showCustomerSearch.value = value }

private fun getShowBarangSearch(showBarangSearch: MutableState<Boolean>): Boolean = showBarangSearch.value
private fun setShowBarangSearch(showBarangSearch: MutableState<Boolean>, value: Boolean) { showBarangSearch.value = value }

/**
 * Jenis and lokasi options come in as read-only State, so only getters exist for them and this
 * code cannot change those lists.
 */
private fun getJenisOptions(jenisOptions: State<List<JenisEntity>>): List<JenisEntity> = jenisOptions.value

private fun getLokasiOptions(lokasiOptions: State<List<LokasiEntity>>): List<LokasiEntity> = lokasiOptions.value

/**
 * Discards its argument and does nothing, so it fits any parameter that expects a (Boolean) ->
 * Unit callback when no reaction is wanted.
 */
private fun ignoreBoolean(it: Boolean) {
    Unit
}

/**
 * Same empty body as ignoreBoolean but for String callbacks; the four numbered variants behave
 * identically.
 */
private fun ignoreString1(it: String) {
    Unit
}

private fun ignoreString2(it: String) {
    Unit
}

private fun ignoreString3(it: String) {
    Unit
}

private fun ignoreString4(it: String) {
    Unit
}

/**
 * The caller's handler runs before the flag is cleared, so it receives the picked supplier while
 * showSupplierSearch is still true.
 */
private fun onSupplierPicked(
    onSupplierSelect: (SupplierModel) -> Unit,
    showSupplierSearch: MutableState<Boolean>,
    it: SupplierModel
) {
    onSupplierSelect(it)
    setShowSupplierSearch(showSupplierSearch = showSupplierSearch, value = false)
}

@Composable
internal fun ColumnScope.SupplierSearchContent(
    onSupplierSelect: (SupplierModel) -> Unit,
    showSupplierSearch: MutableState<Boolean>
) {
    // remember has no keys, so this lambda is built once and CariSupplier gets the same instance
    // on every recomposition.
    val onDismiss: () -> Unit = remember {
        { setShowSupplierSearch(showSupplierSearch = showSupplierSearch, value = false) }
    }
    // Keyed on onSupplierSelect, so a new caller callback rebuilds the lambda and selections
    // always reach the latest handler.
    val onSelect = remember(onSupplierSelect) {
        { it: SupplierModel -> onSupplierPicked(onSupplierSelect, showSupplierSearch, it) }
    }
    // Arguments are passed by position, dismiss first and select second, so they must match
    // CariSupplier's parameter order.
    CariSupplier(
        onDismiss,
        onSelect
    )
}

/**
 * Forwards the chosen customer first, then sets showCustomerSearch to false, mirroring
 * onSupplierPicked.
 */
private fun onCustomerPicked(
    onCustomerSelect: (CustomerModel) -> Unit,
    showCustomerSearch: MutableState<Boolean>,
    it: CustomerModel
) {
    onCustomerSelect(it)
    setShowCustomerSearch(showCustomerSearch = showCustomerSearch, value = false)
}
