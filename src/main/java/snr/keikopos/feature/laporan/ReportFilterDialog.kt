/*
 * Three top-level composable lambdas each draw the Material Search icon with a null content
 * description, so accessibility services skip it.
 */
package snr.keikopos.feature.laporan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Leading icons of the search fields in the dialog's pickers
internal val userSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

internal val supplierSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

internal val customerSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
