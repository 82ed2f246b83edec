package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import snr.keikopos.feature.transaksi.kas_keluar.JenisKas
import snr.keikopos.feature.transaksi.kas_keluar.KasScreen

/** An operating cost paid from the till, against a Biaya account. */
@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit) = KasScreen(JenisKas.BIAYA, onBack, helpActions)
