/*
 * Shows a report inside a full-size card. Raw markup or a local .html file goes to
 * HtmlReportViewer. Anything else is loaded as a PDF through loadReportResult, rendered to page
 * bitmaps and shown in a scrolling column. The pages, the PDF bytes, the loading and error flags
 * and the zoom factor are remembered Compose state, filled by a LaunchedEffect keyed on the report
 * string that works off the UI thread. Print and save reuse the stored bytes instead of loading
 * again, and closing always goes through onDismiss.
 */
package snr.keikopos.services

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import snr.keikopos.feature.laporan.HtmlReportViewer
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomIconButton

/**
 * The opt-in covers onPointerEvent, which drives the Ctrl-wheel zoom below.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ReportViewer(reportUrl: String, onDismiss: () -> Unit) {
    // Only the markup test and the inline viewer use the trimmed text. The .html check, the file
    // read and the PDF load below all use reportUrl exactly as passed, surrounding spaces
    // included.
    val trimmedUrl = reportUrl.trim()
    // Raw markup is detected only by a leading html or doctype tag after trimming; any other
    // string is treated as a location.
    val isHtml = (trimmedUrl.startsWith("<html", ignoreCase = true) || 
                  trimmedUrl.startsWith("<!DOCTYPE", ignoreCase = true) || 
                  trimmedUrl.startsWith("<!doctype", ignoreCase = true))
    
    // Inline HTML content passed directly instead of a location
    if (isHtml) {
        // Raw HTML bypasses the PDF pipeline entirely, so none of the page, zoom, print or save
        // state below is ever created for it.
        HtmlReportViewer(trimmedUrl, onDismiss)
        return
    }

    // Handle local files ending in .html (stored as path); falls back to the raw string if unreadable
    if (reportUrl.endsWith(".html")) {
        // The suffix test is case-sensitive, so a path ending in .HTML skips this branch and
        // reaches the PDF loader. The file is read directly in the composable body, so it is read
        // again on every recomposition that takes this branch.
        val contentToDisplay = try {
            // readText decodes the file as UTF-8, Kotlin's default charset for it.
            File(reportUrl).readText()
        } catch (e: Exception) {
            // If the file cannot be read, the path itself is handed to the HTML viewer as its
            // content.
            reportUrl
        }
        HtmlReportViewer(contentToDisplay, onDismiss)
        return
    }

    // These remembered states are declared after the early returns, so which branch runs must stay
    // the same for a given call site across recompositions.
    var reportPages by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Set, together with reportPages, only after a load yields at least one page. The print and
    // save buttons read it.
    var pdfBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Starts true, so the first frame already shows the spinner before the effect has begun
    // loading.
    var isLoading by remember { mutableStateOf(true) }
    var isError by remember { mutableStateOf(false) }
    // Scale starts at 100% and resets only when this composable leaves and re-enters composition,
    // not when reportUrl changes.
    var scale by remember { mutableStateOf(1.0f) }
    // Save jobs run in this scope, which Compose cancels when the viewer leaves composition.
    val scope = rememberCoroutineScope()

    // The key is the untrimmed reportUrl, so a change in surrounding spaces alone also restarts
    // the load.
    LaunchedEffect(reportUrl) {
        // Each run, including one after reportUrl changes, brings the spinner back and clears an
        // earlier error before loading starts.
        isLoading = true
        isError = false
        try {
            // Loading runs on the IO dispatcher so file or network reads never block the UI
            // thread; the effect restarts, and cancels any earlier load, whenever reportUrl
            // changes.
            val result = withContext(Dispatchers.IO) {
                loadReportResult(reportUrl)
            }
            // An empty page list counts as a failure even when no exception was thrown, so the
            // error message shows instead of a blank viewer.
            if (result.first.isNotEmpty()) {
                // Both values come from the same result pair, so the shown pages always match the
                // bytes that print and save use.
                reportPages = result.first
                pdfBytes = result.second
            } else {
                isError = true
            }
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception. Without this rethrow, a load cancelled
            // by a new reportUrl or by leaving composition would be caught below and shown as an
            // error.
            throw e
        } catch (e: Exception) {
            // Details go only to standard output and the stack trace. The user sees just the
            // generic message.
            println("KeikoReportViewer Error: ${e.message}")
            e.printStackTrace()
            isError = true
        } finally {
            // Runs on success, on error and on an empty result alike, so the spinner is always
            // cleared once a load ends.
            if (isActive) isLoading = false
        }
    }

    // The card fills all the available space, so the pointer box inside it receives wheel events
    // over the whole viewer.
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        containerColor = Color(0xFF525659)
    ) {
        // TopStart applies only to children without their own align. The spinner, error text, zoom
        // bar and action row each set one.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    if (event.keyboardModifiers.isCtrlPressed) {
                        // Ctrl plus wheel zooms: a positive y delta (scrolling down) shrinks the
                        // pages. A delta of 2 from scale 1.0 gives 1.0 - 0.1 = 0.9. Only the first
                        // pointer change is read.
                        val delta = event.changes.first().scrollDelta.y
                        val newScale = scale - (delta * 0.05f)
                        // The wheel, both buttons and the percentage label share the 0.5 to 2.5
                        // range, shown as 50% to 250%.
                        scale = newScale.coerceIn(0.5f, 2.5f)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Loading is checked first, so while a reload runs the old pages and any earlier error
            // are hidden until it ends.
            if (isLoading) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Menyiapkan dokumen laporan...", color = Color.White)
                }
            } else if (isError) {
                // The same text appears for every failure, including a document with no pages or a
                // local file that cannot be read.
                Text(
                    "Gagal memuat laporan. Pastikan URL benar dan Anda terhubung ke internet.",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                // Report pages
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    // Pages are composed lazily, so only those scrolled into view are drawn,
                    // although every bitmap was already rendered during the load.
                    LazyColumn(
                        modifier = Modifier.fillMaxHeight(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each page bitmap is drawn at the shared scale, so zoom applies to every
                        // page at once.
                        items(reportPages) { page ->
                            ReportPageItem(page, scale)
                        }
                    }
                }
                // Zoom Controls
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 32.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.6f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each press moves the scale by 0.1. From 0.55 a press gives 0.45, which
                        // is clamped to 0.5.
                        CustomIconButton(
                            icon = Icons.Default.Remove,
                            onClick = { scale = (scale - 0.1f).coerceIn(0.5f, 2.5f) },
                            tooltip = "Perkecil Tampilan",
                            iconTint = Color.White,
                            contentDescription = "Perkecil tampilan"
                        )
                        // The label truncates, so a float such as 0.9000001 still shows as 90%.
                        Text(
                            "${(scale * 100).toInt()}%",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // From 2.45 a press gives 2.55, which is clamped to 2.5.
                        CustomIconButton(
                            icon = Icons.Default.AddCircle,
                            onClick = { scale = (scale + 0.1f).coerceIn(0.5f, 2.5f) },
                            tooltip = "Perbesar Tampilan",
                            iconTint = Color.White,
                            contentDescription = "Perbesar tampilan"
                        )
                    }
                }
            }

            // Floating/Action buttons
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Print and save appear only after a successful load has stored PDF bytes; the
                // close button is always available, even while loading or after an error.
                if (pdfBytes != null) {
                    // The lambda re-reads pdfBytes at click time. printPdf is called directly in
                    // the click handler, not in a coroutine, so its dialog and the print job run
                    // on the UI thread.
                    CustomIconButton(
                        icon = Icons.Default.Print,
                        onClick = { pdfBytes?.let { LocalReportRenderer.printPdf(it) } },
                        tooltip = "Cetak",
                        iconTint = Color.White,
                        contentDescription = "Cetak laporan"
                    )
                    // pdfBytes is read when the coroutine starts, on the IO dispatcher.
                    // saveReportPdf returns at once if it is null.
                    CustomIconButton(
                        icon = Icons.Default.Save,
                        onClick = { scope.launch(Dispatchers.IO) { saveReportPdf(pdfBytes) } },
                        tooltip = "Simpan PDF",
                        iconTint = Color.White,
                        contentDescription = "Simpan laporan sebagai PDF"
                    )
                }
                // onDismiss is passed straight through. Whether the viewer leaves the screen is up
                // to the caller.
                CustomIconButton(
                    icon = Icons.Default.Close,
                    onClick = onDismiss,
                    tooltip = "Tutup",
                    iconTint = Color.White,
                    contentDescription = "Tutup"
                )
            }
        }
    }
}
