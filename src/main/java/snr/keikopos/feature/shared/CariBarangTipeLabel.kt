package snr.keikopos.feature.shared

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * CariBarang label untuk menampilkan tipe item, tebal bila terpilih
 */
@Composable
fun CariBarangTipeLabel(tipe: String, isSelected: Boolean) {
    // The tipe string is drawn exactly as given; only the weight tells the selected type apart,
    // the size stays fixed.
    Text(
        text = tipe,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}
