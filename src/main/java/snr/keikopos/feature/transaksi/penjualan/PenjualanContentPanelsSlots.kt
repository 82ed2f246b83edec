/*
 * Holds four composable lambdas that capture no outside values, each created once and reused
 * wherever the sales content panels pass them in as slots. Two take no receiver and draw a single
 * icon. The other two are RowScope content, laid out left to right inside a row. One pairs a small
 * copy icon with a label, and the other shows a reset label in the error colour.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.theme.KeikoTheme

/**
 * Lambda composable tanpa tangkapan yang dipakai bersama oleh panel konten penjualan.
 */
object `ComposableSingletons$PenjualanContentPanelsKt` {
  /**
   * A person icon tinted with the theme's default text colour; a null contentDescription means
   * accessibility services do not announce it.
   */
  internal val `lambda$1340500590`: Function2<Composer, Int, Unit> = composableLambdaInstance(1340500590, false,
      @Composable {
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = null,
        tint = KeikoTheme.extraColors.textDefault
    )
  }) as Function2<Composer, Int, Unit>

  /**
   * The first argument to composableLambdaInstance is the key the runtime uses to identify this
   * lambda, and the same number appears in the field name; the cast gives callers the RowScope
   * receiver type.
   */
  internal val `lambda$363304902`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(363304902, false, @Composable fun RowScope.() {
    Icon(
        imageVector = Icons.Default.ContentCopy,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    // A fixed 6 dp gap separates the 16 dp icon from the "Copy" text.
    Spacer(Modifier.width(6.dp))
    Text("Copy", style = MaterialTheme.typography.labelSmall)
  }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1555880175`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1555880175, false, @Composable fun RowScope.() {
    // Drawn in the error colour, so it stands apart from the plain "Copy" label.
    Text(text = "Reset", color = MaterialTheme.colorScheme.error, style =
        MaterialTheme.typography.labelSmall)
  }) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_829925923`: Function2<Composer, Int, Unit> = composableLambdaInstance(-829925923, false,
      @Composable {
    // Padding is applied before size, so the slot is 28 dp wide and holds a 20 dp icon tinted with
    // the primary colour.
    Icon(
        imageVector = Icons.Filled.Payments,
        contentDescription = null,
        modifier = Modifier.padding(start = 8.dp).size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
  }) as Function2<Composer, Int, Unit>
}
