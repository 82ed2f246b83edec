/*
 * Shows the cashier recap held in RekapKasirViewModel.state and only passes user actions back to
 * the view model. Date edits go to onDateChange, the message's OK button goes to clearMessage, and
 * each card's print button sends that card's row to printRekap. Each card lists the cash figures
 * of one RSalesDailyUser, with missing amounts shown as zero.
 */
package snr.keikopos.feature.laporan.rekap_kasir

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
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency

/** Rekap Kasir: one card per cashier for the chosen day, the void notes, and print per card. */
@Composable
fun RekapKasirScreen(viewModel: RekapKasirViewModel, onBack: () -> Unit) {
    val state = viewModel.state
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Rekap Kasir", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            CustomIconButton(icon = Icons.Default.Close, onClick = onBack, tooltip = "Tutup", contentDescription = "Tutup rekap kasir")
        }
        // Only the first ten characters of the typed date, the yyyy-MM-dd part, reach
        // onDateChange.
        CustomDateInput(value = state.selectedDate, onValueChange = { viewModel.onDateChange(it.take(10)) }, label = "Tanggal", modifier = Modifier.width(200.dp))
        // The message stays on screen until OK calls clearMessage. The error colour is used when
        // the flag is true, and the primary colour otherwise.
        state.message?.let { (text, isError) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                CustomButton(text = "OK", onClick = { viewModel.clearMessage() })
            }
        }
        // The spinner and the empty notice never show together: the notice waits until loading has
        // finished, so an empty list during loading shows only the spinner.
        if (state.isLoading) CircularProgressIndicator()
        if (!state.isLoading && state.list.isEmpty()) Text("Tidak ada transaksi pada tanggal ini.")
        // The void summary shows whenever it has text, whether or not the list is empty.
        if (state.voidSummary.isNotBlank()) Text(state.voidSummary, style = MaterialTheme.typography.bodySmall)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Items have no key, so cards are matched by their position in the list.
            items(state.list) { r ->
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            // A cashier without a userId is shown as "-".
                            Text("Kasir: ${r.userId ?: "-"}", fontWeight = FontWeight.Bold)
                            CustomIconButton(icon = Icons.Default.Print, onClick = { viewModel.printRekap(r) }, tooltip = "Cetak", contentDescription = "Cetak rekap")
                        }
                        // The order of these pairs is the order of the lines on the card. Labels
                        // starting with two spaces are the breakdown of Penjualan. To show another
                        // figure, add a pair here.
                        listOf("Modal" to r.modal, "Penjualan" to r.jual, "  Tunai" to r.jualTunai, "  Non Tunai" to r.jualNonTunai,
                            "  Kredit" to r.jualKredit, "Terima Piutang" to r.piutangTunai, "Bayar Hutang" to r.hutangTunai,
                            "Pembelian" to r.beliTunai, "By Operasional" to r.biayaOperasionalTunai, "Retur Jual" to r.returJualTunai,
                            "Retur Beli" to r.returBeliTunai, "Kas Keluar" to r.kasKeluar, "Kas Masuk" to r.kasMasuk,
                            "Total Kas" to r.tunai, "Setoran" to r.setoran, "Selisih" to r.selisih
                        ).forEach { (label, v) ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(label); Text(formatCurrency(v ?: 0.0))
                            }
                        }
                    }
                }
            }
        }
    }
}
