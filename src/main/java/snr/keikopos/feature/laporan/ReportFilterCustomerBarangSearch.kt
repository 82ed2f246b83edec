/*
 * Report filter helpers: two composables show the customer and item search screens and hide them
 * through a shared boolean state. The private handlers turn a picked dropdown label into the value
 * given to a change callback. Date handlers send start and end strings through onDariChange and
 * onSampaiChange, while label handlers clear on the "all" label, keep the code part of "code -
 * name", or look up parallel lists.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

@Composable
internal fun ColumnScope.CustomerSearchSection(
    onCustomerSelect: (CustomerModel) -> Unit,
    showCustomerSearch: MutableState<Boolean>,
) {
    // Selecting calls the caller's callback first and only then sets the flag to false, so the
    // search stays shown while the callback runs.
    CariCustomer(
        onBackPress = { showCustomerSearch.value = false },
        onCustomerSelect = { customer ->
            onCustomerSelect(customer)
            showCustomerSearch.value = false
        }
    )
}

@Composable
internal fun ColumnScope.BarangSearchSection(
    onBarangSelect: (v_BarangModel) -> Unit,
    showBarangSearch: MutableState<Boolean>,
) {
    // The nav lambda acts as the back action here.
    CariBarang(
        nav                   = { showBarangSearch.value = false },
        onBarangSelect        = { barang -> onBarangSelect(barang); showBarangSearch.value = false },
    )
}

private fun yearSelected(
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    selectedYear: MutableState<String>,
    yr: String,
) {
    selectedYear.value = yr
    // For yr "2024" this sends "2024-01-01" and "2024-12-31 23:59:59", so the end carries a time
    // of day.
    onDariChange("${yr}-01-01")
    onSampaiChange("${yr}-12-31 23:59:59")
}

private fun periodSelected(
    today: LocalDate,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    selectedPeriod: MutableState<String>,
    opt: String,
) {
    selectedPeriod.value = opt
    val filter = mapLabelToDateFilter(opt)
    val range  = resolveDateRange(filter, today)
    // take(10) keeps only the first ten characters of each range bound.
    onDariChange(range.from.take(10))
    onSampaiChange(range.to.take(10))
}

private fun periodRegularSelected(
    today: LocalDate,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    selectedPeriodRegular: MutableState<String>,
    opt: String,
) {
    // Same steps as periodSelected, but the choice is stored in its own state.
    selectedPeriodRegular.value = opt
    val filter = mapLabelToDateFilter(opt)
    val range  = resolveDateRange(filter, today)
    onDariChange(range.from.take(10))
    onSampaiChange(range.to.take(10))
}

// Labels read "code - name"; only the code part is passed on.
private fun jenisSelected(
    onJenisChange: (String) -> Unit,
    allLabel: String,
    v: String,
) {
    onJenisChange(
        if (v == allLabel) "" else v.split(" - ").firstOrNull() ?: v
    )
}

private fun akunSelected(
    allLabel: String,
    onAkunChange: (String) -> Unit,
    v: String,
) {
    // The "all" label clears the filter with an empty string; for "1101 - Kas" the code "1101" is
    // sent.
    val kode = if (v == allLabel) "" else v.split(" - ").firstOrNull() ?: v
    onAkunChange(kode)
}

private fun userIdSelected(
    onUserIdChange: (String) -> Unit,
    v: String,
) {
    // An empty value stays empty; unlike the other handlers, no "all" label is checked here.
    val uid = if (v.isNotEmpty()) v.split(" - ").firstOrNull() ?: v else ""
    onUserIdChange(uid)
}

private fun statusSelected(
    statusLabels: List<String>,
    onStatusChange: (String) -> Unit,
    statusOptions: List<String>,
    v: String,
) {
    // Labels and options are parallel lists, so the label at index i sends the option at i; an
    // unknown label is sent unchanged.
    val idx = statusLabels.indexOf(v)
    onStatusChange(if (idx >= 0) statusOptions[idx] else v)
}

private fun tipeProduksiSelected(
    tipeLabels: List<String>,
    onTipeProduksiChange: (String) -> Unit,
    tipeOptions: List<String>,
    v: String,
) {
    // Same lookup as statusSelected, with unknown labels sent unchanged.
    val idx = tipeLabels.indexOf(v)
    onTipeProduksiChange(if (idx >= 0) tipeOptions[idx] else v)
}

// Unknown labels fall back to the "ADA_MUTASI" filter.
private fun mutasiSelected(
    mutasiLabels: List<String>,
    onMutasiFilterChange: (String) -> Unit,
    mutasiOptions: List<String>,
    v: String,
) {
    val idx = mutasiLabels.indexOf(v)
    onMutasiFilterChange(if (idx >= 0) mutasiOptions[idx] else "ADA_MUTASI")
}

private fun tipeCustomerSelected(
    onTipeCustomerChange: (String) -> Unit,
    allLabel: String,
    v: String,
) {
    // Any label other than the "all" label is sent as it is.
    onTipeCustomerChange(if (v == allLabel) "" else v)
}

private fun compareModeSelected(
    onCompareModeChange: (Boolean) -> Unit,
    selectedComparison: MutableState<String>,
    opt: String,
) {
    selectedComparison.value = opt
    // Comparison is on for every option except the exact text "No Comparison".
    onCompareModeChange(opt != "No Comparison")
}

/**
 * These ignore their argument and do nothing.
 */
private fun noOpStringOne(it: String) { }
private fun noOpStringTwo(it: String) { }
private fun noOpStringThree(it: String) { }
