/*
 * Provides the fixed composable content for the receivable payment screen's slots: a top bar
 * action showing a help button titled for this screen, and two search icons that differ only in
 * size.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import snr.keikopos.feature.help.HelpButton

@Suppress("FunctionName", "ktlint:standard:function-naming")
object PenerimaanPiutangScreenSlots {
  /**
   * Each lambda is one instance held by this object, so every recomposition passes the same
   * reference instead of building a new one.
   */
  internal val topBarActions: @Composable RowScope.() -> Unit = @Composable {
      // Aksi top app bar: tombol bantuan
      HelpButton(title = "Penerimaan Piutang")
  }
  /**
   * Null contentDescription makes accessibility services skip the icon. The size is fixed at 18dp
   * whatever the parent gives.
   */
  internal val searchIconSmall: @Composable () -> Unit = @Composable  {
                                // Ikon pencarian ukuran 18dp
              Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
              )
  }
  /**
   * No size modifier is set here, unlike searchIconSmall, so the icon takes the size Icon uses by
   * default; it is likewise hidden from accessibility.
   */
  internal val searchIcon: @Composable () -> Unit = @Composable  {
                // Ikon pencarian
            Icon(
              imageVector = Icons.Default.Search,
              contentDescription = null,
            )
  }
}
