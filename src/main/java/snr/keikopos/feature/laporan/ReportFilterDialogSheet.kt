/*
 * Renders a report filter sheet by placing ReportFilterContent inside a CommonSurfaceCard. It
 * holds no state of its own: each current filter value and its change callback come from the
 * caller and pass straight through, so the caller owns that state and must pass updated values
 * back in on recomposition. The supplier, customer and barang search flags are passed as
 * MutableState objects, not values, so any write to them lands directly in the caller's state. The
 * database, jenis and lokasi option lists and the compare-mode flag are also forwarded unchanged.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.global.CommonSurfaceCard

/**
 * Because this is a ColumnScope extension, it can only be called from inside a Column content
 * lambda or another ColumnScope receiver. The onDismiss and onExport callbacks are only forwarded,
 * so closing the sheet and exporting are handled by whatever the caller passes in.
 */
@Composable
fun ColumnScope.reportFilterDialogSheet(
    reportName: String,
    config: FilterConfig,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    selectedJenis: String,
    onJenisChange: (String) -> Unit,
    selectedLokasi: String,
    onLokasiChange: (String) -> Unit,
    selectedSort: String,
    onSortChange: (String) -> Unit,
    selectedAkun: String,
    onAkunChange: (String) -> Unit,
    db: KeikoDatabase,
    selectedUserId: String,
    onUserIdChange: (String) -> Unit,
    selectedStatus: String,
    onStatusChange: (String) -> Unit,
    selectedTipeProduksi: String,
    onTipeProduksiChange: (String) -> Unit,
    selectedMutasiFilter: String,
    onMutasiFilterChange: (String) -> Unit,
    selectedTipeCustomer: String,
    onTipeCustomerChange: (String) -> Unit,
    onCompareModeChange: (Boolean) -> Unit,
    dari: String,
    sampai: String,
    jenisOptions: State<List<JenisEntity>>,
    lokasiOptions: State<List<LokasiEntity>>,
    selectedSupplier: String,
    showSupplierSearch: MutableState<Boolean>,
    selectedCustomer: String,
    showCustomerSearch: MutableState<Boolean>,
    selectedBarang: String,
    showBarangSearch: MutableState<Boolean>,
    selectedCompareMode: Boolean,
    onDismiss: () -> Unit,
    onExport: (String) -> Unit
) {
    // Surface card with all default styling wraps the filter content
    CommonSurfaceCard {
            // Arguments are positional, so their order must match ReportFilterContent's
            // parameter list exactly; since most are String or (String) -> Unit, a swapped pair
            // still compiles and silently wires the wrong filter.
            ReportFilterContent(reportName, config, dari, sampai, onDariChange, onSampaiChange, selectedJenis, onJenisChange, jenisOptions, selectedLokasi, onLokasiChange, lokasiOptions, selectedSupplier, showSupplierSearch, selectedCustomer, showCustomerSearch, selectedBarang, showBarangSearch, selectedSort, onSortChange, selectedAkun, onAkunChange, db, selectedUserId, onUserIdChange, selectedStatus, onStatusChange, selectedTipeProduksi, onTipeProduksiChange, selectedMutasiFilter, onMutasiFilterChange, selectedTipeCustomer, onTipeCustomerChange, onCompareModeChange, selectedCompareMode, onDismiss, onExport)
    }
}
