/*
 * Lets the user keep tiered prices for one item and lists them. When the screen appears it loads
 * the tiers for barangKode. A form edits one BarangMultiPriceModel. Save and delete call
 * saveMultiPrice or deleteMultiPrice, reload the list from the database, and show the Outcome's
 * message as a snackbar coloured by its level. Validation and storage live in the three top-level
 * suspend functions, so the composable holds only UI state.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.BackHandler

/** Tiered prices of one item: from a minimum qty (per unit) the price per unit is lower. */
@Composable
fun BarangMultiPriceScreen(barangKode: String, hargaJualDasar: Double, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val items = remember { mutableStateOf(emptyList<BarangMultiPriceModel>()) }
    val form = remember { mutableStateOf(BarangMultiPriceModel(kodeBarang = barangKode)) }
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Both save and delete end by calling this, so the list always mirrors the database rather
    // than being patched locally.
    val reload: suspend () -> Unit = { items.value = loadMultiPrice(barangKode) }
    // Keyed on barangKode, so the tiers load again whenever the screen is shown for another item.
    LaunchedEffect(barangKode) { reload() }
    // A failed save keeps the form so the user can correct it, while a successful one clears it to
    // a blank tier for the same item. The toast is shown in both cases, and its level comes from
    // the Outcome.
    val onSave: suspend () -> Unit = {
        val r = saveMultiPrice(barangKode, form.value)
        if (r.ok) { form.value = BarangMultiPriceModel(kodeBarang = barangKode); reload() }
        toast(snackbarHostState, toastLevel, r.level, r.message)
    }
    // Reloads even when the delete reports a problem, then shows the message.
    val onDelete: suspend (BarangMultiPriceModel) -> Unit = {
        val r = deleteMultiPrice(it)
        reload()
        toast(snackbarHostState, toastLevel, r.level, r.message)
    }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The base selling price is shown in the subtitle so each tier's price can be compared
            // with it.
            LocalHeaderSection("Multi Harga $barangKode", "Harga jual dasar Rp ${formatThousandSeparator(hargaJualDasar)}", onBack)
            CommonSurfaceCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SupplierField("Satuan", form.value.satuan) { form.value = form.value.copy(satuan = it) }
                    NumberField("Qty minimal", form.value.qty) { form.value = form.value.copy(qty = it) }
                    NumberField("Harga per satuan", form.value.harga) { form.value = form.value.copy(harga = it) }
                    SupplierField("Barcode", form.value.barcode) { form.value = form.value.copy(barcode = it) }
                    CustomButton(text = "Simpan", onClick = { scope.launch { SaveMultiPriceAction(onSave)(this) } })
                }
            }
            Text("Satuan | Qty | Harga | Harga Gabungan", style = MaterialTheme.typography.labelMedium)
            LazyColumn(Modifier.fillMaxWidth()) {
                items(items.value.size) { i -> BarangMultiPriceItemContent(items.value, scope, onDelete, isWideScreen)(this, i) }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toastLevel.value) }
    }
}

/** Tiers of [kodeBarang] by qty; hargaGab is the price of the whole tier qty. */
internal suspend fun loadMultiPrice(kodeBarang: String): List<BarangMultiPriceModel> =
    DatabaseHelper.database.barangMultiPriceDao().selectByBarang(kodeBarang).map {
        // hargaGab is derived here, not read from the row: a tier with qtyMin 12 at harga 9500
        // gives 114000. A missing harga or qtyMin counts as 0, so the product is 0.
        BarangMultiPriceModel(id = it.id, satuan = it.satuan, kodeBarang = it.kodeBarang, qty = it.qtyMin, harga = it.harga,
            hargaGab = (it.harga ?: 0.0) * (it.qtyMin ?: 0.0), barcode = it.barcode)
    }

internal suspend fun saveMultiPrice(kodeBarang: String, item: BarangMultiPriceModel): Outcome {
    // Null or non-positive qty and harga are rejected before anything is written, e.g. qty 0
    // returns a warning and the database is untouched.
    if ((item.qty ?: 0.0) <= 0.0) return warn("Qty harus lebih dari 0")
    if ((item.harga ?: 0.0) <= 0.0) return warn("Harga harus lebih dari 0")
    // An empty id means a new tier, which gets a random UUID. A tier picked from the list keeps
    // its id, so upsert overwrites that row. The row is stamped with the current epoch
    // milliseconds.
    DatabaseHelper.database.barangMultiPriceDao().upsert(BarangMultiPriceEntity(item.id.ifEmpty { UUID.randomUUID().toString() },
        kodeBarang, null, item.qty, item.harga, item.satuan, item.barcode, System.currentTimeMillis()))
    return done("Berhasil Menyimpan Multi Harga")
}

internal suspend fun deleteMultiPrice(item: BarangMultiPriceModel): Outcome {
    // The row is flagged through setDeleted(id, 1) rather than removed, and the result is always
    // reported as done.
    DatabaseHelper.database.barangMultiPriceDao().setDeleted(item.id, 1)
    return done("Multi harga dihapus")
}
