package snr.keikopos.feature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import keikopos.composeapp.generated.resources.QRIS
import keikopos.composeapp.generated.resources.Res
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.feature.help.HelpScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding

data class SalesTrendPoint(
    val label: String,
    val total: Long,
    val tanggal: String
)

data class CategorySalesStat(
    val label: String,
    val total: Long,
    val color: Color
)

data class SalesInsightUi(
    val trendPoints: List<SalesTrendPoint> = emptyList(),
    val categories: List<CategorySalesStat> = emptyList()
)

/**
 * Each field shows "-" until it is given a real value.
 */
data class RemoteBackupInfoUi(
    val formattedSize: String = "-",
    val createdAt: String = "-",
    val fileName: String = "-"
)

class MainScreen : Screen {
    private fun openPerusahaanBinding(
        navigator: cafe.adriel.voyager.navigator.Navigator,
        showSmallWarning: MutableState<Boolean>
    ) {
        // The warning flag is cleared before the push, so it is already false when the user
        // navigates back to this screen.
        showSmallWarning.value = false
        navigator.push(PerusahaanFullScreenBinding())
    }

    @Composable
    private fun licenseExpiryContent(
        daysRemaining: MutableIntState
    ) {
        // This is scrollable because the 300dp image plus the text can be taller than the
        // container showing it.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Reading intValue here makes the text recompose whenever the count changes. Zero or
            // negative values are printed as they are.
            Text(
                "Masa aktif aplikasi Anda tersisa ${daysRemaining.intValue} hari lagi.",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )

            Text(
                "Silakan segera transfer ke rekening berikut untuk perpanjangan:",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // SpaceBetween only has an effect with fillMaxWidth. It pins the label to the
                    // left edge and the value to the right.
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Bank:", fontSize = 12.ssp())
                        Text("BCA", fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                    }
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Nomor Rekening:", fontSize = 12.ssp())
                        Text("0000000000", fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                    }
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Atas Nama:", fontSize = 12.ssp())
                        Text("NAMA PEMILIK", fontSize = 12.ssp(), fontWeight = FontWeight.Bold)
                    }
                }
            }

            Text(
                "Atau scan QRIS:",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // A fixed 300dp keeps the code the same size on every screen. The surrounding Box
                // centres it horizontally.
                Image(
                    painter = painterResource(Res.drawable.QRIS),
                    contentDescription = "QRIS Payment",
                    modifier = Modifier
                        .size(300.dp)
                        .clip(RoundedCornerShape(8.dp))
                )
            }
        }
    }

    @Composable
    private fun helpSheetContent(
        showHelp: MutableState<Boolean>,
        columnScope: ColumnScope
    ) {
        // HelpScreen is composed with the caller's ColumnScope as its receiver, so it is laid out
        // as part of that column.
        with(columnScope) {
            HelpScreen(
                onBack = { showHelp.value = false }
            )
        }
    }

}
