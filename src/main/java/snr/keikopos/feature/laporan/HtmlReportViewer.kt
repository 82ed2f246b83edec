/*
 * Shows an HTML string in a read-only Swing editor pane embedded in Compose, with a print and
 * close toolbar above it. One remembered pane is shared by the print button and the scroll panel,
 * so printing always prints what is on screen.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomIconButton

/** Shows an HTML report inside the program (Swing's HTML view), with print and close. */
@Composable
fun HtmlReportViewer(html: String, onDismiss: () -> Unit) {
    // A new pane is built only when html changes. caretPosition 0 puts the caret at the start, so
    // the view opens at the top of the report.
    val pane = remember(html) { JEditorPane("text/html", html).apply { isEditable = false; caretPosition = 0 } }
    CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                // Any exception from printing is caught by runCatching and dropped, so a failed
                // print leaves the viewer open with no message.
                CustomIconButton(icon = Icons.Default.Print, onClick = { runCatching { pane.print() } }, tooltip = "Cetak", contentDescription = "Cetak laporan")
                CustomIconButton(icon = Icons.Default.Close, onClick = onDismiss, tooltip = "Tutup", contentDescription = "Tutup")
            }
            // The factory runs once, but update runs on recomposition. When html changes, a new
            // pane is remembered and update swaps it into the existing scroll pane.
            SwingPanel(modifier = Modifier.fillMaxSize(), factory = { JScrollPane(pane) }, update = { if (it.viewport.view !== pane) it.setViewportView(pane) })
        }
    }
}
