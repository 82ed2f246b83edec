/*
 * Shows the materials used by a production order as an indented column inside an
 * animated-visibility block. It reads the list from a shared MutableState, so Compose recomposes
 * when another part of the screen replaces that list. An empty list shows one placeholder line.
 * Otherwise each material gets one row of badges: the code and quantity badges always appear, and
 * the batch, variant and unit badges appear only when their fields are non-null.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.theme.KeikoTheme

/**
 * The caller owns the state and this class only reads it, so a change is seen only when a new list
 * is assigned to value.
 */
class BahanListContent(private val bahanItems: MutableState<List<ProductionMaterialUseEntity>>) {

    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be invoked from inside
     * an AnimatedVisibility content lambda.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(start = 22.dp, top = 2.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading value here subscribes this composable to the state, so moving between the
            // empty and non-empty cases recomposes on its own.
            if (bahanItems.value.isEmpty()) {
                Text(
                    "Belum ada bahan.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            } else {
                // Rows follow list order; for example, a material with qty 3, batch "B1" and both
                // variant and unit ids set shows its code, "x3", "Batch: B1", "Varian" and "Unit".
                bahanItems.value.forEach { m ->
                    // Satu baris badge per bahan
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Badge 1: Kode Bahan (Wajib)
                        BadgeBox(
                            text = m.barangKode,
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 10.sp
                        )

                        // Badge 2: Kuantitas (Selalu diperlikan)
                        BadgeBox(
                            text = "x${m.qty}",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // Badge 3: No Batch (jika ada)
                        m.batchNo?.let {
                            BadgeBox(
                                text = "Batch: $it",
                                color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f),
                                fontSize = 9.sp
                            )
                        }

                        // Badge 4: Varian (jika ada)
                        m.barangVarianId?.let {
                            // Only the presence of the variant id is shown, not its value; the
                            // unit badge below works the same way.
                            BadgeBox(
                                text = "Varian",
                                color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                                fontSize = 9.sp
                            )
                        }

                        // Badge 5: Unit (jika ada)
                        m.barangUnitId?.let {
                            BadgeBox(
                                text = "Unit",
                                color = KeikoTheme.extraColors.success,
                                fontSize = 9.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
