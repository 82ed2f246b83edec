/*
 * Shows a read-only preview of a parsed unit import before it is applied. The top holds the
 * delivery and item header from UnitImportData, the middle a header row above a scrollable table
 * of its units, and the bottom a cancel and an apply button. Nothing on the sheet can be edited,
 * and the only state it keeps is the table's scroll position. Both buttons only call into
 * PembelianViewModel, so hiding the sheet or moving the units into the cart happens there, not
 * here.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrency

// Preview sheet shown while a unit import is reviewed: summary rows, unit list and action buttons.

@Composable
internal fun UnitImportPreviewSheet(
    data: UnitImportData,
    viewModel: PembelianViewModel
) {
    // The card sizes to its content rather than filling the height, so a short import gives a
    // short sheet.
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth().wrapContentHeight()
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            // The unit word in the title comes from UnitLabelHelper on each composition rather
            // than being fixed text.
            Text("Preview Import ${UnitLabelHelper.getUnitLabel()}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))

            // Header Info
            if (data.noDo.isNotBlank()) SummaryRow("No DO", data.noDo)
            // A header field gets a row only when it is not blank, so a whitespace-only value is
            // hidden like an empty one and the sheet lists only what the workbook filled in.
            if (data.supplier.isNotBlank()) SummaryRow("Supplier", data.supplier)
            if (data.keterangan.isNotBlank()) SummaryRow("Keterangan", data.keterangan)
            if (data.kodeBarang.isNotBlank()) SummaryRow("Kode Barang", data.kodeBarang)
            if (data.namaBarang.isNotBlank()) SummaryRow("Nama Barang", data.namaBarang)
            // Price and discount appear only when positive. Zero or negative values are hidden,
            // like blank text fields.
            if (data.harga > 0) SummaryRow("Harga", formatCurrency(data.harga))
            if (data.diskon > 0) SummaryRow("Diskon", formatCurrency(data.diskon))
            if (data.kodeProduksi.isNotBlank()) SummaryRow("Kode Produksi", data.kodeProduksi)

            // The divider separates the header summary from the unit table and is shown even when
            // every header field was hidden.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // Unit List Table-Like
            Text("Units (${data.units.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The count in the heading above is the full list size, including rows that sit below
            // the 250dp scroll limit.
            Spacer(Modifier.height(8.dp))

            // Header
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp, 6.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            ) {
                // These weights (0.4, 2.0, 0.6, 0.8, total 3.8) must match the row weights below
                // or the columns drift apart. "No" gets 0.4/3.8, about 10.5% of the width.
                Text("No", Modifier.weight(0.4f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("Barcode / Nama", Modifier.weight(2.0f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Qty and Harga are end-aligned here as in the body cells, so the numbers sit
                // under their titles.
                Text("Qty", Modifier.weight(0.6f), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("Harga", Modifier.weight(0.8f), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            }

            // The list grows with its rows up to 250dp and scrolls beyond that. The bottom-only
            // rounded border meets the header's top-only rounded background to form one box.
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = 250.dp)
                    .verticalScroll(rememberScrollState())
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))
            ) {
                // Every unit row is composed at once; the scroll only caps the visible height, it
                // does not make the list lazy.
                data.units.forEachIndexed { idx, unit ->
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (idx % 2 == 0) MaterialTheme.colorScheme.surface.copy(alpha = 0.5f) else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row number is the list index plus one, so the first unit shows as 1.
                        Text("${idx + 1}", Modifier.weight(0.4f), fontSize = 11.sp)
                        // This cell stacks the title and, when present, the barcode. It takes the
                        // 2.0 weight so long names get the widest column before they are cut with
                        // an ellipsis.
                        Column(Modifier.weight(2.0f)) {
                            // A blank name falls back to the barcode, so the row never shows an
                            // empty title.
                            Text(if (unit.namaUnit.isNotBlank()) unit.namaUnit else unit.barcode, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The barcode gets its own line only when the name was shown above it,
                            // so it is never printed twice.
                            if (unit.namaUnit.isNotBlank() && unit.barcode.isNotBlank()) {
                                // The smaller, muted barcode line is kept to one line, so every
                                // row is at most two lines tall.
                                Text(unit.barcode, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                            }
                        }
                        // For a floating quantity, toLong() drops the fraction, so 2.7 shows as 2.
                        Text("${unit.qty.toLong()}", Modifier.weight(0.6f), fontSize = 12.sp, textAlign = TextAlign.End)
                        // A null unit price shows as a zero amount.
                        Text(formatCurrency(unit.harga ?: 0.0), Modifier.weight(0.8f), fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.End)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Both buttons take weight 1f, so they split the row width equally with 8dp between
            // them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel goes straight to the view model; the sheet does not hide itself.
                CustomOutlinedButton("BATAL", modifier = Modifier.weight(1f), onClick = { viewModel.closeUnitImportPreview() }, contentDescription = "Batal impor satuan")
                // Applying hands the import to the view model as parsed, since the preview allows
                // no changes.
                CustomButton("TERAPKAN ke CART", modifier = Modifier.weight(1f), onClick = { viewModel.applyUnitImport() }, contentDescription = "Terapkan impor satuan ke cart")
            }
        }
    }
}
