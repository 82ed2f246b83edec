/*
 * Shows the PPN report for a date range. loadPpnRows reads sale or purchase heads and details for
 * the period and turns each qualifying transaction into a PpnRow holding DPP and PPN.
 * PpnReportScreen loads those rows again whenever the report type or either date changes, and
 * lists them under a header with a summed total line. PpnLine gives every cell an equal share of
 * the width, so the header, body and total columns line up.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.util.DateFilter
import snr.keikopos.util.resolveDateRange

/** KELUARAN: output VAT on taxed (BKP) sales; MASUKAN: input VAT on purchases. */
enum class PpnReportType(val title: String) { KELUARAN("PPN Keluaran"), MASUKAN("PPN Masukan") }

/**
 * total is not stored but always computed as DPP plus PPN.
 */
data class PpnRow(val noTrx: String, val tanggal: String, val nama: String, val dpp: Double, val ppn: Double) {
    val total get() = dpp + ppn
}

/**
 * Rows of the VAT report for days [dari]..[sampai] (yyyy-MM-dd): for KELUARAN each sale with BKP
 * lines, their amount less their share of the closing discount as DPP and the PPN the till added on top
 * (setting ppn_rate); for MASUKAN each purchase with PPN,
 * its taxed (BKP) lines less their discounts as DPP.
 */
suspend fun loadPpnRows(type: PpnReportType, dari: String, sampai: String): List<PpnRow> {
    val db = DatabaseHelper.database
    return if (type == PpnReportType.KELUARAN) {
        // Heads are looked up by noTrx. A detail group whose head is not among the period's heads
        // produces no row.
        val heads = db.jualDao().selectHeadsByPeriod(dari, sampai).associateBy { it.noTrx }
        db.jualDao().selectDetailsByPeriod(dari, sampai).groupBy { it.noTrx }.mapNotNull { (no, d) ->
            val h = heads[no] ?: return@mapNotNull null
            // A sale counts only when the subTotals of its BKP lines add up to more than zero.
            // Sales with only untaxed lines never appear.
            val taxed = d.filter { it.bkp == 1 }.sumOf { it.subTotal ?: 0.0 }
            if (taxed <= 0.0) return@mapNotNull null
            val subtotal = d.sumOf { it.subTotal ?: 0.0 }
            // Worked example: lines total 100 000, of which 60 000 are BKP, and discAkhir is 10
            // 000. Then net is 90 000 and DPP is 60 000 × 90 000 / 100 000 = 54 000. If the stored
            // total is 95 400, PPN is 95 400 − 90 000 = 5 400.
            val net = subtotal - (h.discAkhir ?: 0.0)
            // As the till: the closing discount is shared out over the lines and the PPN is added on the taxed
            // share (the DPP), so the PPN is what the total carries more than the lines less the discount.
            PpnRow(no, h.tanggal ?: "", h.namaCustomer ?: "UMUM", taxed * net / subtotal, h.total - net)
        }.sortedBy { it.tanggal }
    } else {
        // Purchase details are grouped by noTrx so each head can find its lines. A head that has
        // no detail lines gets a DPP of 0.
        val details = db.beliDao().selectDetailsByPeriod(dari, sampai).groupBy { it.noTrx }
        // Only purchases whose stored ppn is above zero are listed. The PPN is taken from the head
        // as stored and is not recalculated from the DPP.
        db.beliDao().selectHeadsByPeriod(dari, sampai).filter { (it.ppn ?: 0.0) > 0.0 }.map { h ->
            val dpp = details[h.noTrx].orEmpty().filter { it.bkp == 1 }.sumOf { (it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0) }
            // Purchase rows keep the order the DAO returns, while sales rows are sorted by
            // tanggal.
            PpnRow(h.noTrx, h.tanggal ?: "", h.namaSupplier ?: "", dpp, h.ppn ?: 0.0)
        }
    }
}

@Composable
fun PpnReportScreen(type: PpnReportType, onBack: () -> Unit) {
    // The default range is the current month, worked out once for the screen's lifetime.
    val month = remember { resolveDateRange(DateFilter.THIS_MONTH) }
    var dari by remember { mutableStateOf(month.from) }
    var sampai by remember { mutableStateOf(month.to) }
    var rows by remember { mutableStateOf<List<PpnRow>>(emptyList()) }
    // Because the effect is keyed on type, dari and sampai, any change cancels the running load
    // and starts a new one. Any failure leaves an empty list, which shows as an empty report with
    // zero totals.
    LaunchedEffect(type, dari, sampai) { rows = runCatching { loadPpnRows(type, dari, sampai) }.getOrDefault(emptyList()) }

    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(type.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // take(10) keeps only the first ten characters, the yyyy-MM-dd part. Each edit updates
            // dari or sampai and triggers a reload.
            CustomDateInput(value = dari, onValueChange = { dari = it.take(10) }, label = "Dari", modifier = Modifier.width(180.dp))
            CustomDateInput(value = sampai, onValueChange = { sampai = it.take(10) }, label = "Sampai", modifier = Modifier.width(180.dp))
        }
        // Only the name column header depends on the type, and the six headers must match the six
        // cells of each row.
        val header = listOf("No. Transaksi", "Tanggal", if (type == PpnReportType.KELUARAN) "Customer" else "Supplier", "DPP", "PPN", "Total")
        PpnLine(header, bold = true)
        LazyColumn(Modifier.weight(1f)) {
            // noTrx is the item key, so it must not repeat within rows.
            items(rows, key = { it.noTrx }) { r ->
                PpnLine(listOf(r.noTrx, r.tanggal, r.nama, formatCurrency(r.dpp), formatCurrency(r.ppn), formatCurrency(r.total)))
            }
        }
        // The totals are summed over every loaded row, not only the rows currently scrolled into
        // view.
        PpnLine(listOf("TOTAL", "", "", formatCurrency(rows.sumOf { it.dpp }), formatCurrency(rows.sumOf { it.ppn }),
            formatCurrency(rows.sumOf { it.total })), bold = true)
    }
}

@Composable
private fun PpnLine(cells: List<String>, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // weight(1f) splits the width equally among however many cells are passed, so rows with
        // different cell counts would not align.
        cells.forEach { Text(it, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null) }
    }
}
