/*
 * Gives short in-app help: a question-mark button that opens a dialog for one screen, and a page
 * that lists every topic. Both read the same [helpTopics] map, keyed by screen title. The dialog
 * puts the general Umum keyboard text after the screen's own text, and the page prints the topics
 * in the map's order.
 */
package snr.keikopos.feature.help

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton

/** Help topics by screen title. */
private val helpTopics = linkedMapOf(
    "Umum" to "Enter memilih / menyimpan, Tab dan panah berpindah antar isian dan tombol, Esc membatalkan dialog atau kembali ke layar sebelumnya. Arahkan kursor ke tombol untuk melihat keterangannya.",
    "Login" to "Masuk dengan email dan kata sandi akun toko. Akun baru didaftarkan dengan kode OTP yang dikirim ke email; lupa kata sandi diatur ulang dengan OTP.",
    "Penjualan" to "Ketik atau pindai kode barang lalu Enter, isi jumlah, harga dan diskon. Pilih pelanggan dan cara bayar, isi jumlah bayar, lalu simpan untuk mencetak struk.",
    "Pembelian" to "Pilih pemasok dan lokasi, tambahkan barang dengan kode atau pemindai, periksa HPP dan harga jual, pilih tunai atau jatuh tempo, lalu simpan.",
    "Retur Penjualan" to "Cari transaksi atau pelanggan, pilih barang yang dikembalikan beserta jumlahnya, pilih pengembalian tunai atau non-tunai, lalu simpan.",
    "Stock Opname" to "Pilih lokasi, isi jumlah fisik tiap barang; selisih dengan stok sistem dicatat sebagai penyesuaian saat disimpan.",
    "Penerimaan Piutang" to "Pilih pelanggan, centang faktur yang dibayar, isi nominal dan cara bayar (tunai, non-tunai atau BG), lalu simpan.",
    "Pembayaran Hutang" to "Pilih pemasok, centang faktur yang dibayar, isi nominal dan cara bayar, lalu simpan.",
    "Biaya Operasional" to "Pilih jenis biaya, isi nominal dan keterangan, lalu simpan; biaya mengurangi kas.",
    "Cross-Check" to "Bandingkan saldo akun dengan transaksi sumbernya untuk menemukan selisih pembukuan.",
    "BOM" to "Susun bahan penyusun sebuah produk jadi beserta jumlahnya; dipakai saat produksi.",
    "Rekanan" to "Kelola data rekanan produksi (penjahit, pemasok jasa) beserta kontaknya."
)

/** Question-mark button that opens the help of the screen named [title]. */
@Composable
fun HelpButton(title: String) {
    // Each button holds its own open flag, so several help buttons on one screen open
    // independently.
    var show by remember { mutableStateOf(false) }
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.HelpOutline,
        onClick = { show = true },
        contentDescription = "Bantuan",
        tooltip = "Bantuan $title"
    )
    if (show) {
        // A title with no topic gives an empty first part, so the dialog shows two blank lines and
        // then the Umum text. getValue throws for a missing key, and Umum is always in the map.
        // Confirming only hides the dialog.
        CustomDialog(
            title = "Bantuan: $title",
            message = (helpTopics[title] ?: "") + "\n\n" + helpTopics.getValue("Umum"),
            onConfirm = { show = false },
            buttonCount = 1,
            icon = Icons.AutoMirrored.Outlined.HelpOutline
        )
    }
}

/** All help topics on one page. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Bantuan", subtitle = "Panduan singkat tiap layar", onBack = onBack)
        // The inner column scrolls, while the top bar stays fixed above it.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(CommonUiDimens.pagePadding)) {
            // linkedMapOf keeps insertion order, so Umum is listed first and the other topics
            // follow in the order they are written.
            helpTopics.forEach { (topic, text) ->
                Text(topic, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(text, Modifier.padding(bottom = CommonUiDimens.spacingMd), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
