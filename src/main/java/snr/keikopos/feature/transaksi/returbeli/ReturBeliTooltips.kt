/*
 * Tooltip content for the delete and batch actions. Each text lambda shows a label that names a
 * keyboard shortcut, and the matching TooltipScope lambda wraps that label in a PlainTooltip.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable

val deleteTooltipText: @Composable () -> Unit = {
    Text("Hapus item (Del)")
}

/**
 * The TooltipScope receiver matches the tooltip slot type that Material3 TooltipBox expects, so
 * this value can be passed there directly.
 */
val deleteTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(
        content = deleteTooltipText,
    )
}

val batchTooltipText: @Composable () -> Unit = {
    Text("Atur batch (Ctrl+B)")
}

val batchTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(
        content = batchTooltipText,
    )
}
