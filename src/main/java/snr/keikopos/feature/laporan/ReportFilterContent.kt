/*
 * Draws the report filter form as a controlled view: each selected value comes from the caller,
 * and each edit goes back through its on...Change callback, so the caller owns the filter state.
 * FilterConfig flags decide which blocks appear, and the report name then picks the period and
 * comparison variants. Local remembered state holds only choices with no caller value: the period
 * preset, the multi-month year, the comparison option, and lists filled by LaunchedEffect loaders.
 * The supplier, customer and barang fields only set the caller's search flags and never write a
 * selection. The action row ends in onDismiss or in onExport with a mode string.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

// Draws the filter fields of the report filter dialog (period, jenis, lokasi,
// supplier, customer, barang, sort, akun, user, status, tipe produksi, mutasi,
// tipe customer, compare mode) and the action row at the bottom.
@Composable
internal fun ReportFilterContent(
    reportName: String,
    config: FilterConfig,
    dari: String,
    sampai: String,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,

    selectedJenis: String,
    onJenisChange: (String) -> Unit,
    jenisOptions: State<List<JenisEntity>>,

    selectedLokasi: String,
    onLokasiChange: (String) -> Unit,
    lokasiOptions: State<List<LokasiEntity>>,

    selectedSupplier: String,
    showSupplierSearch: MutableState<Boolean>,
    selectedCustomer: String,
    showCustomerSearch: MutableState<Boolean>,
    selectedBarang: String,
    showBarangSearch: MutableState<Boolean>,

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
    selectedCompareMode: Boolean,

    onDismiss: () -> Unit,
    onExport: (String) -> Unit
) {
    // Only the inner form column gets verticalScroll. The title above it and the action row below
    // it sit outside that scroll.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Title
        Text(
            "Filter Laporan: $reportName",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        // Scrollable Form
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {

            // === Periode ===
            if (config.showPeriod) {
                // Cek apakah ini laporan multi-bulan
                val isMultiBulan = reportName.contains("Multi-Bulan")

                // Cek apakah ini laporan akuntansi
                val isAccountingReport = reportName.contains("Neraca") ||
                        reportName.contains("Laba Rugi") ||
                        reportName.contains("Buku Besar") ||
                        reportName.contains("Arus Kas") ||
                        reportName.contains("Perubahan Modal")

                // The date comes from the device's current time zone, so "today" follows the
                // system zone. It is read again on every recomposition of this block.
                val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

                // The report name is tested in this order, so a name containing both Multi-Bulan
                // and an accounting word such as Neraca gets the year picker, not the accounting
                // presets. Each branch keeps its own remembered selection, and that selection is
                // separate from the caller's dari and sampai.
                if (isMultiBulan) {
                    // UI khusus untuk laporan multi-bulan
                    val currentYear = today.year
                    // The year list is newest first and covers six years, the current year and
                    // five back. In 2024 that is 2024 down to 2019.
                    val yearOptions = ((currentYear) downTo (currentYear - 5)).map(Int::toString)
                    // The selected year lives only in this composable's remembered state. The dari
                    // and sampai values are not set until the user picks a year.
                    var selectedYear by remember { mutableStateOf(currentYear.toString()) }

                    // Picking a year sends plain dates with no time part, for example 2023 gives
                    // 2023-01-01 and 2023-12-31. The other two branches send timestamps with a T
                    // time suffix instead.
                    CustomExposedDropdown(
                        value = selectedYear,
                        label = "Tahun",
                        options = yearOptions,
                        onSelected = { year ->
                            selectedYear = year
                            // Set periode untuk seluruh tahun
                            onDariChange("${year}-01-01")
                            onSampaiChange("${year}-12-31")
                        },
                        modifier = Modifier.width(180.dp),
                        hint = "Pilih tahun untuk laporan multi-bulan"
                    )
                } else if (isAccountingReport) {
                    // UI untuk laporan akuntansi dengan periode yang lebih fleksibel
                    val periodOptions = listOf("Current Date", "MTD", "YTD", "Custom Range")
                    // The dropdown starts at "Current Date", but dari and sampai are only pushed
                    // when an option is selected. Showing the default does not change the caller's
                    // range.
                    var selectedPeriod by remember { mutableStateOf("Current Date") }

                    // Period selector
                    CustomExposedDropdown(
                        value = selectedPeriod,
                        label = "Periode",
                        options = periodOptions,
                        onSelected = { selected ->
                            selectedPeriod = selected
                            when (selected) {
                                "Current Date" -> {
                                    // Accounting presets pass midnight as both bounds. "Current
                                    // Date" therefore gives dari == sampai, for example
                                    // 2024-05-15T00:00:00. The regular presets use a T23:59:59 end
                                    // instead.
                                    val todayStr = "${today.year}-${today.monthNumber.toString().padStart(2, '0')}-${today.dayOfMonth.toString().padStart(2, '0')}T00:00:00"
                                    // dari is always sent before sampai, here and in every other
                                    // preset, so the caller gets two separate updates for one
                                    // selection.
                                    onDariChange(todayStr)
                                    onSampaiChange(todayStr)
                                }

                                "MTD" -> {
                                    // MTD starts at day 01 of the current month. On 2024-05-15 it
                                    // sends 2024-05-01T00:00:00 and 2024-05-15T00:00:00, so the
                                    // end bound is midnight at the start of today.
                                    val firstDayOfMonth = "${today.year}-${today.monthNumber.toString().padStart(2, '0')}-01T00:00:00"
                                    // This is the same today string that Current Date builds. The
                                    // month and day are padded to two digits, so May 5 becomes
                                    // 05-05.
                                    val todayStr = "${today.year}-${today.monthNumber.toString().padStart(2, '0')}-${today.dayOfMonth.toString().padStart(2, '0')}T00:00:00"
                                    onDariChange(firstDayOfMonth)
                                    onSampaiChange(todayStr)
                                }

                                "YTD" -> {
                                    // YTD starts on January 1 of the current year. On 2024-05-15
                                    // it sends 2024-01-01T00:00:00 to 2024-05-15T00:00:00. On
                                    // January 1 itself both bounds are the same string.
                                    val firstDayOfYear = "${today.year}-01-01T00:00:00"
                                    val todayStr = "${today.year}-${today.monthNumber.toString().padStart(2, '0')}-${today.dayOfMonth.toString().padStart(2, '0')}T00:00:00"
                                    onDariChange(firstDayOfYear)
                                    onSampaiChange(todayStr)
                                }

                                "Custom Range" -> {
                                    // Biarkan user input manual
                                }
                            }
                        },
                        modifier = Modifier.width(180.dp),
                        hint = "Pilih periode waktu laporan"
                    )

                    // Custom date range picker jika dipilih "Custom Range"
                    if (selectedPeriod == "Custom Range") {
                        // Custom range inputs appear only while the remembered choice is the
                        // custom entry. Picking it leaves the last preset's dari and sampai in
                        // place until the user edits them.
                        Spacer(Modifier.height(8.dp))
                        // The weighted inputs split the row evenly between dari and sampai.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                        ) {
                            // The date inputs show only the first 10 characters (yyyy-MM-dd) of a
                            // value that may carry a time part. Edits are passed on as whatever
                            // the input emits, without a time suffix.
                            CustomDateInput(
                                value = dari.take(10),
                                onValueChange = onDariChange,
                                label = "Dari",
                                modifier = Modifier.weight(1f),
                                hint = "Tanggal awal filter laporan"
                            )
                            CustomDateInput(
                                value = sampai.take(10),
                                onValueChange = onSampaiChange,
                                label = "Sampai",
                                modifier = Modifier.weight(1f),
                                hint = "Tanggal akhir filter laporan"
                            )
                        }
                    }
                } else {
                    // UI untuk laporan lainnya dengan opsi periode
                    val periodOptions = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom")
                    // "Hari Ini" is shown as the initial choice, but the range is only set inside
                    // onSelected. The caller's dari and sampai stay as they were until the user
                    // picks an option.
                    var periodRegular by remember { mutableStateOf("Hari Ini") }

                    // Every regular preset except Custom sends a midnight start and a 23:59:59
                    // end, both built from today's date and zero-padded month and day. today comes
                    // from the enclosing block, read at the last recomposition, so a dialog left
                    // open past midnight uses the earlier date until the block recomposes.
                    CustomExposedDropdown(
                        value = periodRegular,
                        label = "Periode",
                        options = periodOptions,
                        onSelected = { selected ->
                            periodRegular = selected
                            when(selected) {
                                "Hari Ini" -> {
                                    // Format rentang satu hari dengan waktu penuh
                                    // Dari: 00:00:00 Hari ini
                                    // Sampai: 23:59:59 Hari ini
                                    val todayStart = "${today.year}-${today.monthNumber.toString().padStart(2,'0')}-${today.dayOfMonth.toString().padStart(2,'0')}T00:00:00"
                                    // The end bound is the last second of the day (23:59:59), so
                                    // an inclusive comparison covers the whole day. Timestamps
                                    // with fractions after 23:59:59 fall outside it.
                                    val todayEnd = "${today.year}-${today.monthNumber.toString().padStart(2,'0')}-${today.dayOfMonth.toString().padStart(2,'0')}T23:59:59"

                                    // For example, on 2024-05-15 Hari Ini sends
                                    // 2024-05-15T00:00:00 and 2024-05-15T23:59:59.
                                    onDariChange(todayStart)
                                    onSampaiChange(todayEnd) // Akhir hari ini
                                }
                                "Kemarin" -> {
                                    // minus crosses month and year boundaries, so on 2024-03-01
                                    // yesterday is 2024-02-29, and on 2024-01-01 it is 2023-12-31.
                                    // Both strings then use yesterday's own year and month, not
                                    // today's.
                                    val yesterday = today.minus(DatePeriod(days = 1))
                                    val yesterdayStart = "${yesterday.year}-${yesterday.monthNumber.toString().padStart(2,'0')}-${yesterday.dayOfMonth.toString().padStart(2,'0')}T00:00:00"
                                    // Like Hari Ini, the range spans one full calendar day, only
                                    // shifted back one day.
                                    val yesterdayEnd = "${yesterday.year}-${yesterday.monthNumber.toString().padStart(2,'0')}-${yesterday.dayOfMonth.toString().padStart(2,'0')}T23:59:59"
                                    onDariChange(yesterdayStart)
                                    onSampaiChange(yesterdayEnd) // Akhir kemarin
                                }
                                "Minggu Ini" -> {
                                    // Week start is the most recent Sunday on or before today,
                                    // because Monday's ordinal is 0 and the offset is
                                    // (ordinal + 1) % 7. On Wednesday 2024-05-15 (ordinal 2) this
                                    // steps back 3 days to Sunday 2024-05-12. On a Sunday
                                    // (ordinal 6) it steps back 0 days, so the week starts today.
                                    val startOfWeek = today.minus(DatePeriod(days = (today.dayOfWeek.ordinal + 1) % 7))
                                    // The week start can fall in an earlier month or year. Tuesday
                                    // 2024-01-02 has ordinal 1 and steps back 2 days to Sunday
                                    // 2023-12-31, so the string is built from startOfWeek's own
                                    // fields.
                                    val startOfWeekStr = "${startOfWeek.year}-${startOfWeek.monthNumber.toString().padStart(2,'0')}-${startOfWeek.dayOfMonth.toString().padStart(2,'0')}T00:00:00"

                                    // Akhir minggu adalah akhir hari ini
                                    val todayEnd = "${today.year}-${today.monthNumber.toString().padStart(2,'0')}-${today.dayOfMonth.toString().padStart(2,'0')}T23:59:59"

                                    onDariChange(startOfWeekStr)
                                    // The week range ends at the end of today, not at the end of
                                    // Saturday, so midweek it covers only the days so far.
                                    onSampaiChange(todayEnd)
                                }
                                "Bulan Ini" -> {
                                    // Bulan Ini covers day 01 of the current month up to the end
                                    // of today. On 2024-05-15 that is 2024-05-01T00:00:00 to
                                    // 2024-05-15T23:59:59.
                                    val startOfMonth = "${today.year}-${today.monthNumber.toString().padStart(2,'0')}-01T00:00:00"
                                    val todayEnd = "${today.year}-${today.monthNumber.toString().padStart(2,'0')}-${today.dayOfMonth.toString().padStart(2,'0')}T23:59:59"

                                    onDariChange(startOfMonth)
                                    onSampaiChange(todayEnd) // Akhir hari ini
                                }
                                "Bulan Lalu" -> {
                                    // Subtracting one month from a late day clamps to a valid
                                    // date, for example 2024-03-31 gives 2024-02-29. Only the year
                                    // and month of the result are used, so the clamped day is
                                    // harmless.
                                    val lastMonth = today.minus(DatePeriod(months = 1))
                                    // The start is always day 01 of lastMonth. On 2024-01-10,
                                    // lastMonth is 2023-12-10, which gives 2023-12-01T00:00:00
                                    // with the year rolled back.
                                    val startDate = "${lastMonth.year}-${lastMonth.monthNumber.toString().padStart(2,'0')}-01T00:00:00"

                                    // Hitung hari terakhir bulan lalu
                                    val nextMonth = if (lastMonth.monthNumber == 12)
                                        // December rolls over to January of the next year, so a
                                        // lastMonth of 2023-12 gives 2024-01-01 and the end date
                                        // 2023-12-31.
                                        LocalDate(lastMonth.year + 1, 1, 1)
                                    else
                                        LocalDate(lastMonth.year, lastMonth.monthNumber + 1, 1)
                                    // One day before the first of the next month is the last day
                                    // of lastMonth, including leap years. For lastMonth 2024-02
                                    // this is 2024-03-01 minus one day, which is 2024-02-29.
                                    val lastDayOfLastMonth = nextMonth.minus(DatePeriod(days = 1))
                                    // With the start above, Bulan Lalu on 2024-03-31 sends
                                    // 2024-02-01T00:00:00 to 2024-02-29T23:59:59.
                                    val endDate = "${lastDayOfLastMonth.year}-${lastDayOfLastMonth.monthNumber.toString().padStart(2,'0')}-${lastDayOfLastMonth.dayOfMonth.toString().padStart(2,'0')}T23:59:59"

                                    onDariChange(startDate)
                                    onSampaiChange(endDate) // Akhir bulan lalu
                                }
                                "Custom" -> {
                                    // Biarkan user input manual
                                }
                            }
                        },
                        modifier = Modifier.width(180.dp),
                        hint = "Pilih periode waktu laporan"
                    )

                    // Custom date range picker jika dipilih "Custom"
                    if (periodRegular == "Custom") {
                        // As in the accounting branch, choosing Custom sends nothing, so the
                        // inputs start from the range the last preset or the caller set. Picking a
                        // preset again hides them and overwrites both bounds.
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                        ) {
                            // take(10) on a preset value such as 2024-05-01T00:00:00 shows
                            // 2024-05-01. A value shorter than ten characters, including an empty
                            // one, is shown whole.
                            CustomDateInput(
                                value = dari.take(10),
                                onValueChange = onDariChange,
                                label = "Dari",
                                modifier = Modifier.weight(1f),
                                hint = "Tanggal awal filter laporan"
                            )
                            CustomDateInput(
                                value = sampai.take(10),
                                onValueChange = onSampaiChange,
                                label = "Sampai",
                                modifier = Modifier.weight(1f),
                                hint = "Tanggal akhir filter laporan"
                            )
                        }
                    }
                }
            }

            // === Jenis ===
            if (config.showJenis) {
                // ALL_LABEL is compared by string equality in onSelected, so it must differ from
                // every kode - nama label in the list.
                val ALL_LABEL = "— Semua —"

                // SPK memakai tipe produksi tetap, laporan lain memakai data jenis
                val effectiveJenisOptions = when {
                    // For "SPK" the jenis list is replaced by the two fixed production codes. For
                    // any other report it comes from jenisOptions, and a null nama falls back to
                    // the kode.
                    reportName == "SPK" ->
                        listOf(
                            "IN_HOUSE" to "In House",
                            "TITIP" to "Titip Produksi"
                        )
                    else ->
                        jenisOptions.value.map { it.kode to (it.nama ?: it.kode) }
                }

                // An empty selection is shown as the all label. A non-empty selection is shown as
                // the raw code, not as a "kode - nama" label.
                val selectedJenisLabel: String =
                    selectedJenis.takeUnless{ it.isEmpty() } ?: ALL_LABEL

                // Labels are built as "kode - nama" and the all label comes last. Selection
                // recovers the kode as the text before the first " - ", so a kode containing " - "
                // would be cut short.
                val jenisLabels = effectiveJenisOptions.map { "${it.first} - ${it.second}" } + ALL_LABEL

                // When jenisOptions is still empty, the only option is the all label. For SPK the
                // two fixed production codes are offered whatever jenisOptions holds.
                CustomExposedDropdown(
                    value = selectedJenisLabel,
                    label = "Tipe Produksi",
                    options = jenisLabels,
                    onSelected = { label ->
                        if (label == ALL_LABEL) {
                            // Choosing the all label clears the filter by sending an empty string.
                            onJenisChange("")
                        } else {
                            // Ambil kode (bagian sebelum " - " pertama)
                            onJenisChange(label.substringBefore(" - "))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan tipe produksi"
                )
            }

            // === Lokasi ===
            if (config.showCabang) {
                // Opsi kosong di awal untuk tanpa filter lokasi
                val lokasOpt = listOf("") + lokasiOptions.value.map { it.nama ?: it.kode }

                // The chosen display text goes straight to onLokasiChange, which is the nama or,
                // when nama is null, the kode, never a separate id. The empty first option sends
                // an empty string.
                CustomExposedDropdown(
                    value = selectedLokasi,
                    label = "Lokasi",
                    options = lokasOpt,
                    onSelected = onLokasiChange,
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan lokasi"
                )
            }

            // === Supplier ===
            if (config.showSupplier) {
                // The clip rounds the box, so the full-size click layer's press indication is
                // drawn inside the field's rounded corners. The layer is declared after the input,
                // so it sits on top and receives the clicks.
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The field ignores typing through its no-op onValueChange. The value shown is
                    // whatever the caller holds, and changes only through the search flow.
                    CustomInput(
                        value = selectedSupplier,
                        onValueChange = {},
                        label = "Supplier",
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        hint = "Pilih supplier untuk filter"
                    )
                    // Lapisan klik untuk membuka pencarian supplier
                    Box(
                        modifier = Modifier.matchParentSize().clickable { showSupplierSearch.value = true }
                    )
                }
            }

            // === Customer ===
            if (config.showCustomer) {
                // The customer field uses the supplier pattern: a read-only display of
                // selectedCustomer under a full-size click layer that only sets the caller's
                // search flag.
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // onValueChange is a no-op, so the shown text changes only when the caller
                    // passes a new selectedCustomer.
                    CustomInput(
                        value = selectedCustomer,
                        onValueChange = {},
                        label = "Customer",
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        hint = "Pilih customer untuk filter"
                    )
                    // The click overlay opens the customer search, the same way as the supplier
                    // field.
                    Box(
                        modifier = Modifier.matchParentSize().clickable { showCustomerSearch.value = true }
                    )
                }
            }

            // === Barang ===
            if (config.showUnit) {
                // The barang field is shown by showUnit and uses the same read-only field and
                // click layer as supplier and customer.
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The field shows selectedBarang exactly as the caller holds it, and typing
                    // into it has no effect.
                    CustomInput(
                        value = selectedBarang,
                        onValueChange = {},
                        label = "Barang",
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        hint = "Pilih barang untuk filter"
                    )
                    // The click overlay opens the barang search, the same way as the supplier
                    // field.
                    Box(
                        modifier = Modifier.matchParentSize().clickable { showBarangSearch.value = true }
                    )
                }
            }

            // === Sort ===
            if (config.showKategori) {
                // The empty first option means no sort, and the other entries are passed on
                // verbatim as sort keys.
                val sortOptions = listOf("", "SubTotal", "Qty", "Laba", "NamaBrg", "KodeBrg")

                // The sort key is sent as the option text, so for example choosing Laba calls
                // onSortChange with Laba.
                CustomExposedDropdown(
                    value = selectedSort,
                    label = "Urutkan Berdasarkan",
                    options = sortOptions,
                    onSelected = onSortChange,
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Urutkan hasil laporan berdasarkan"
                )
            }

            // === Akun ===
            if (config.showCAO) {
                // Load akun
                val akunOptions = remember { mutableStateOf(emptyList<Pair<String, String>>()) }

                // The Unit key runs the load once, while this block stays in composition. If the
                // block leaves and comes back, for example when showAkun toggles, the load runs
                // again.
                LaunchedEffect(Unit) {
                    // akunOptions starts as an empty list, so until the loader puts accounts into
                    // it the dropdown offers only the all label.
                    loadAkunOptions(akunOptions)
                }

                // === OPSI "TANPA FILTER AKUN" ===
                val ALL_LABEL = "— Semua Akun —"

                // The label is recomputed when the selection or the loaded accounts change. Before
                // loading finishes, a non-empty code is shown raw and becomes "kode - nama" once
                // the account is found.
                val selectedAkunLabel = remember(selectedAkun, akunOptions.value) {
                    // The empty check comes first, so an empty selection always shows the all
                    // label and never searches the list.
                    when {
                        selectedAkun.isEmpty() -> ALL_LABEL // Default ke opsi "Tanpa Filter"
                        // For example, with a loaded pair of 1101 and Kas and selectedAkun 1101,
                        // the label is 1101 - Kas. If 1101 is not loaded yet, the else branch
                        // shows 1101 on its own.
                        akunOptions.value.any { it.first == selectedAkun } -> {
                            akunOptions.value.find { it.first == selectedAkun }?.let {
                                "${it.first} - ${it.second}"
                            } ?: selectedAkun
                        }
                        else -> selectedAkun
                    }
                }

                // Dropdown labels diawali ALL_LABEL
                val allAkunLabels = listOf(ALL_LABEL) + akunOptions.value.map { "${it.first} - ${it.second}" }

                // The handler is remembered per onAkunChange, so a new callback instance from the
                // caller rebuilds it.
                val handleAkunSelected = remember(onAkunChange) {
                    { label: String ->
                        if (label == ALL_LABEL) {
                            // The empty string is the same value that makes selectedAkunLabel show
                            // the all label, so the display and the filter stay in step.
                            onAkunChange("") // Reset ke tanpa filter
                        } else {
                            // Labels without " - " are passed on whole as the code. With " - ",
                            // only the text before the first separator is kept.
                            val kode = if (label.contains(" - ")) {
                                // For the label 1101 - Kas this yields 1101, the same code that
                                // selectedAkunLabel looks up.
                                label.substringBefore(" - ")
                            } else {
                                label
                            }
                            // Only the code is passed on. The name is looked up again from
                            // akunOptions the next time the label is built.
                            onAkunChange(kode)
                        }
                    }
                }

                // The all label comes first here, while in the jenis dropdown it comes last.
                CustomExposedDropdown(
                    value = selectedAkunLabel,
                    label = "Pilih Akun",
                    options = allAkunLabels,
                    onSelected = handleAkunSelected,
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan akun"
                )
            }

            // === User ID ===
            if (config.showUserId) {
                // Load user options dari database
                val userOptions = remember { mutableStateOf(emptyList<UserEntity>()) }

                // The user list loads once per entry into composition, from the database passed
                // in.
                LaunchedEffect(Unit) {
                    // db is used only for this load. Both userLabels and selectedUserLabel are
                    // remembered with userOptions.value as a key, so they are rebuilt once the
                    // loaded list replaces the empty one.
                    loadUserOptions(db, userOptions)
                }

                // Buat label untuk dropdown (e.g. "USER001 - John Doe")
                val userLabels = remember(userOptions.value) {
                    // The empty first label stands for all users.
                    listOf("") + userOptions.value.map { "${it.userId} - ${it.userName}" }  // Options kosong + existing users
                }

                // Selected label untuk display
                val selectedUserLabel = remember(selectedUserId, userOptions.value) {
                    // The empty label is also the first option in userLabels, so the field shows
                    // the all-users entry.
                    if (selectedUserId.isEmpty()) ""  // Kosong jika "Semua User"
                    else {
                        // The match is an exact comparison of userId, so any difference in case or
                        // spacing leaves no match and the field shows empty.
                        val foundUser = userOptions.value.find { it.userId == selectedUserId }
                        // If the selected id is not among the loaded users, which includes while
                        // loading, the field shows empty, the same as no filter.
                        if (foundUser != null) "${foundUser.userId} - ${foundUser.userName}" else ""
                    }
                }

                // A label such as USER001 - name sends USER001, the text before the first
                // separator. The empty label sends an empty id, which clears the filter.
                CustomExposedDropdown(
                    value = selectedUserLabel,
                    label = "User",
                    options = userLabels,
                    onSelected = { label ->
                        val userId = if (label.isEmpty()) {
                            ""  // "Semua User"
                        } else {
                            // Parse "USER001 - John Doe" -> "USER001"
                            label.split(" - ").firstOrNull() ?: ""
                        }
                        onUserIdChange(userId)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan user"
                )
            }

            // === Status Filter ===
            if (config.showSPKSwitches) {
                // statusOptions and statusLabels are matched by index, so both lists must keep the
                // same order and length.
                val statusOptions = listOf("", "OPEN", "IN_PROGRESS", "COMPLETED", "CANCELLED")
                // Each label is the display name for the code at the same index, so SELESAI at
                // index 3 sends COMPLETED and the all label at index 0 sends an empty string.
                val statusLabels = listOf("— Semua —", "BUKA", "PROSES", "SELESAI", "BATAL")

                // Tampilkan "— Semua —" jika kosong
                val selectedStatusLabel = if (selectedStatus.isEmpty()) "— Semua —" else selectedStatus

                // Label dipetakan ke kode status pada posisi yang sama
                val handleStatusSelected = remember(onStatusChange) {
                    { label: String ->
                        val index = statusLabels.indexOf(label)
                        // An unknown label falls back to an empty status, which means no filter.
                        onStatusChange(if (index >= 0) statusOptions[index] else "")
                    }
                }

                // handleStatusSelected is remembered with onStatusChange as its key, so it is
                // rebuilt only when the caller passes a different callback instance.
                CustomExposedDropdown(
                    value = selectedStatusLabel,
                    label = "Status",
                    options = statusLabels,
                    onSelected = handleStatusSelected,
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan status"
                )
            }

            // === Tipe Produksi Filter ===
            if (config.showSPKSwitches) {
                // The option codes and labels are matched by index, so both lists must keep the
                // same order and length.
                val tipeProduksiOptions = listOf("", "IN_HOUSE", "TITIP")
                // This block and the status block share the showSPKSwitches flag, so they always
                // appear together.
                val tipeProduksiLabels = listOf("— Semua —", "In House", "Titip Produksi")

                // Any unrecognised stored value is displayed as all, though the caller's value is
                // left unchanged.
                val selectedTipeProduksiLabel = when (selectedTipeProduksi) {
                    "" -> "— Semua —"
                    "IN_HOUSE" -> "In House"
                    "TITIP" -> "Titip Produksi"
                    else -> "— Semua —"
                }

                // Choosing Titip Produksi finds index 2 and sends TITIP, and the all label at
                // index 0 sends an empty string.
                val handleTipeProduksiSelected = remember(onTipeProduksiChange) {
                    { label: String ->
                        val index = tipeProduksiLabels.indexOf(label)
                        onTipeProduksiChange(if (index >= 0) tipeProduksiOptions[index] else "")
                    }
                }

                CustomExposedDropdown(
                    value = selectedTipeProduksiLabel,
                    label = "Tipe Produksi",
                    options = tipeProduksiLabels,
                    onSelected = handleTipeProduksiSelected,
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan tipe produksi"
                )
            }

            // === Mutasi Filter ===
            if (config.showSubSPKSwitches) {
                // The labels and codes are matched by index. There is no empty option here, so
                // some mutasi filter is always sent.
                val mutasiFilterLabels = listOf("Ada Mutasi", "Semua Data")
                // Semua Data at index 1 sends SEMUA_DATA, and Ada Mutasi at index 0 sends
                // ADA_MUTASI.
                val mutasiFilterOptions = listOf("ADA_MUTASI", "SEMUA_DATA")

                // Anything other than SEMUA_DATA, including an empty value, displays as "Ada
                // Mutasi".
                val selectedMutasiLabel = when (selectedMutasiFilter) {
                    "SEMUA_DATA" -> "Semua Data"
                    "ADA_MUTASI" -> "Ada Mutasi"
                    else -> "Ada Mutasi" // Default
                }

                // Label dipetakan ke kode filter pada posisi yang sama
                val handleMutasiFilterSelected = remember(onMutasiFilterChange) {
                    { label: String ->
                        val index = mutasiFilterLabels.indexOf(label)
                        // An unmatched label falls back to ADA_MUTASI, the same default as the
                        // display.
                        onMutasiFilterChange(if (index >= 0) mutasiFilterOptions[index] else "ADA_MUTASI")
                    }
                }

                // An empty caller value displays as Ada Mutasi, but nothing is sent until the user
                // selects. Until then the caller still holds the empty value.
                CustomExposedDropdown(
                    value = selectedMutasiLabel,
                    label = "Data",
                    options = mutasiFilterLabels,
                    onSelected = handleMutasiFilterSelected,
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan mutasi data"
                )
            }

            // === Tipe Customer ===
            if (config.showTipeCustomer) {

                // The tipe customer list is held as pairs, but only the second element is used for
                // labels and for the value passed on.
                val tipeCustomerOptions = remember { mutableStateOf(emptyList<Pair<String, String>>()) }

                // The tipe customer list loads once each time this block enters composition. Until
                // the loader fills the state, the dropdown offers only the all label.
                LaunchedEffect(Unit) {
                    loadTipeCustomerOptions(tipeCustomerOptions)
                }

                // A tipe customer named exactly like this label could not be chosen as a filter,
                // because selecting it sends an empty string.
                val ALL_LABEL = "— Semua Tipe —"

                // An empty selection is shown as the all label.
                val selected = selectedTipeCustomer.takeIf { it.isNotEmpty() } ?: ALL_LABEL

                // The labels are the second element of each pair, so the value sent to the caller
                // is that display text, not the first element.
                val allLabels = listOf(ALL_LABEL) + tipeCustomerOptions.value.map { it.second }

                CustomExposedDropdown(
                    value = selected,
                    label = "Tipe Customer",
                    options = allLabels,
                    onSelected = { label ->
                        when (label) {
                            // The all label maps to an empty string, meaning no tipe customer
                            // filter. Any other label is passed on as is.
                            ALL_LABEL -> onTipeCustomerChange("")
                            else -> onTipeCustomerChange(label)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    hint = "Filter berdasarkan tipe customer"
                )
            }

            // === Compare Mode ===
            if (config.showTahun) {
                // This check includes "Multi-Bulan", unlike the one in the period block.
                // Multi-month reports therefore get the comparison dropdown too.
                val isAccountingReport = reportName.contains("Neraca") ||
                        reportName.contains("Laba Rugi") ||
                        reportName.contains("Buku Besar") ||
                        reportName.contains("Arus Kas") ||
                        reportName.contains("Perubahan Modal") ||
                        reportName.contains("Multi-Bulan")

                // Here the check also matches Multi-Bulan, so multi-month and accounting reports
                // get the comparison dropdown, and every other report gets the yes/no buttons.
                if (isAccountingReport) {
                    // selectedComparisonMode starts at No Comparison whatever selectedCompareMode
                    // holds. If the caller is already in compare mode, the dropdown still shows No
                    // Comparison until the user picks an option.
                    val comparisonOptions = listOf("No Comparison", "DoD", "MoM", "YoY", "Previous Period")
                    // Every option except "No Comparison" only turns compare mode on. The chosen
                    // option (DoD, MoM and so on) is kept in local state and not passed to the
                    // caller.
                    var selectedComparisonMode by remember { mutableStateOf("No Comparison") }

                    CustomExposedDropdown(
                        value = selectedComparisonMode,
                        label = "Mode Perbandingan",
                        options = comparisonOptions,
                        onSelected = { selected ->
                            selectedComparisonMode = selected
                            when (selected) {
                                "No Comparison" -> onCompareModeChange(false)
                                else -> onCompareModeChange(true)
                            }
                        },
                        modifier = Modifier.width(180.dp),
                        hint = "Mode perbandingan laporan"
                    )
                } else {
                    // Non-accounting reports use a yes/no button pair. The highlight follows
                    // selectedCompareMode, so it reflects the caller's state rather than local
                    // state.
                    Text("Tampilkan Perbandingan", style = MaterialTheme.typography.labelLarge)
                    // Each button always sends its fixed value, so pressing Ya while compare mode
                    // is already on calls onCompareModeChange(true) again.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)){
                        CustomButton(
                            text = "Ya",
                            onClick = { onCompareModeChange(true) },
                            color = if(selectedCompareMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                            hint = "Aktifkan mode perbandingan"
                        )
                        CustomButton(
                            text = "Tidak",
                            onClick = { onCompareModeChange(false) },
                            color = if(!selectedCompareMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                            hint = "Nonaktifkan mode perbandingan"
                        )
                    }
                }
            }

        } // End Form

        // Tombol aksi
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically){
            // Batal only calls onDismiss. Nothing here resets the filter values held by the
            // caller.
            CustomButton(text = "Batal", onClick = onDismiss, color = errorSoft, hint = "Tutup filter tanpa menyimpan")
            // The weighted spacer pushes Batal to the start of the row and the two export buttons
            // to the end.
            Spacer(Modifier.weight(1f))
            // The export callback receives a mode string, "EXCEL" or "TAMPILKAN", that tells the
            // caller how to output the report.
            CustomButton(text = "Excel", onClick = { onExport("EXCEL") }, color = successSoft, hint = "Ekspor laporan ke format Excel")
            // The two buttons after the spacer differ only in the mode string they pass to
            // onExport. All filter values stay with the caller, which reads them itself.
            Spacer(Modifier.width(8.dp))
            CustomButton(text = "Tampilkan", onClick = { onExport("TAMPILKAN") }, hint = "Tampilkan laporan di layar")
        }
    } // End Column Utama

} // End ReportFilterContent
