package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity

/**
 * The report filter dialog: loads the jenis and lokasi lists, shows the filter sheet for
 * [reportName] (fields from getFilterConfig) or, while one is open, the supplier, customer or
 * barang search, whose pick is written into [state].
 */
@Composable
fun ReportFilterDialog(reportName: String, state: ReportFilterState, onDismiss: () -> Unit, onExport: (String) -> Unit) {
    val db = DatabaseHelper.database
    val jenisOptions = produceState(emptyList<JenisEntity>()) { value = db.jenisDao().selectAllList().filter { it.isDeleted == 0 } }
    val lokasiOptions = produceState(emptyList<LokasiEntity>()) { value = db.lokasiDao().selectAllList().filter { it.isDeleted == 0 } }
    val showSupplierSearch = remember { mutableStateOf(false) }
    val showCustomerSearch = remember { mutableStateOf(false) }
    val showBarangSearch = remember { mutableStateOf(false) }
    val s = state
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.width(560.dp).heightIn(max = 720.dp)) {
            when {
                showSupplierSearch.value -> SupplierSearchContent({ s.selectedSupplier.value = it.kode; s.supplierNama.value = it.nama ?: it.kode }, showSupplierSearch)
                showCustomerSearch.value -> CustomerSearchSection({ s.selectedCustomer.value = it.kode; s.customerNama.value = it.nama ?: it.kode }, showCustomerSearch)
                showBarangSearch.value -> BarangSearchSection({ s.selectedBarang.value = it.kode }, showBarangSearch)
                else -> reportFilterDialogSheet(
                    reportName, getFilterConfig(reportName), s::setDari, s::setSampai,
                    s.selectedJenis.value, { s.selectedJenis.value = it }, s.selectedLokasi.value, { s.selectedLokasi.value = it },
                    s.selectedSort.value, { s.selectedSort.value = it }, s.selectedAkun.value, { s.selectedAkun.value = it }, db,
                    s.selectedUserId.value, { s.selectedUserId.value = it }, s.selectedStatus.value, { s.selectedStatus.value = it },
                    s.selectedTipeProduksi.value, { s.selectedTipeProduksi.value = it },
                    s.selectedMutasiFilter.value, { s.selectedMutasiFilter.value = it },
                    s.selectedTipeCustomer.value, { s.selectedTipeCustomer.value = it }, { s.compareMode.value = it },
                    s.dari.value, s.sampai.value, jenisOptions, lokasiOptions,
                    s.supplierNama.value, showSupplierSearch, s.customerNama.value, showCustomerSearch,
                    s.selectedBarang.value, showBarangSearch, s.compareMode.value, onDismiss, onExport
                )
            }
        }
    }
}
