/*
 * Keeps the fixed button and icon contents of the Jurnal Umum screen as composable lambdas in one
 * object, so the screen passes the same instances on every recomposition. The two button contents
 * take a RowScope receiver, which matches the content slot of the Material buttons they are passed
 * to.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the fixed icon and label contents of the journal screen as single lambdas, created once
 * instead of on each recomposition.
 */
internal object JurnalUmumScreenSlots {
  /**
   * Row content for the save button; the label names F12 as the save shortcut.
   */
  internal val saveButtonContent: @Composable() (RowScope.() -> Unit) = @Composable { 
    Icon(imageVector = Icons.Default.Save, contentDescription = null, )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Simpan Jurnal (F12)")
  }

  internal val addRowButtonContent: @Composable() (RowScope.() -> Unit) = @Composable { 
    // The icon and label are smaller than the save button's, at 16 dp and 12 sp.
    Icon(imageVector = Icons.Default.AddCircle, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(2.dp))
    Text("Tambah Baris", fontSize = 12.sp)
  }

  /**
   * Same icon as searchIcon but a separate instance, so each search field keeps its own lambda.
   */
  internal val secondSearchIcon: @Composable() () -> Unit = @Composable { 
    Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * Drawn inside each row's account button, in front of the account label.
   */
  internal val searchIcon: @Composable() () -> Unit = @Composable { 
    Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
  }
}
