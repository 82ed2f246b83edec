/*
 * Shared pieces of the main screen: the severity enum for the version check's answer, the
 * serializable body of a terminal-id sync, an sp helper for text sizes, and a warning dialog for
 * plan limits. The dialog turns its three counts into text and leaves both button actions to the
 * caller.
 */
package snr.keikopos.feature

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.serialization.Serializable
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType

/** Kind of the version check's answer; ERROR ends the session. */
enum class MessageType { INFO, WARNING, ERROR }

/** Terminal id change of this branch ("cabang"), sent to the server by a direct sync. */
@Serializable
data class SyncCabangRequest(val terminalId: String, val isEditTerminal: Boolean)

/** Text size in sp; desktop windows need no further scaling. */
fun Int.ssp(): TextUnit = this.sp

/**
 * Warns that the plan's limits are reached. For plan "4" each value is the capacity left (limit minus
 * rows), so a negative one is over the limit; for the "small" plan they are the counts near the limit.
 */
@Composable
fun SmallPlanWarningDialog(warnBarang: Int, warnTransaksi: Int, warnLokasi: Int, onDismiss: () -> Unit, onUpgrade: () -> Unit) {
    // An entry is kept only for a negative count, and it is printed negated. So warnBarang = -3
    // gives "Barang (3 melebihi batas)", while 0 or 5 gives no entry.
    val over = listOfNotNull(
        "Barang (${-warnBarang} melebihi batas)".takeIf { warnBarang < 0 },
        "Transaksi (${-warnTransaksi} melebihi batas)".takeIf { warnTransaksi < 0 },
        "Lokasi (${-warnLokasi} melebihi batas)".takeIf { warnLokasi < 0 }
    )
    CustomDialog(
        title = "Batas Paket Tercapai",
        onConfirm = onUpgrade,
        onDeny = onDismiss,
        confirmText = "Upgrade",
        denyText = "Nanti",
        buttonCount = 2,
        type = DialogType.WARNING
    ) {
        // Any negative value switches to the over-limit text, which lists only those entries.
        // Otherwise all three raw values are shown as near the limit.
        Text(
            if (over.isNotEmpty()) "Paket Anda telah melewati batas: ${over.joinToString(", ")}."
            else "Paket Anda mendekati batas: Barang $warnBarang, Transaksi $warnTransaksi, Lokasi $warnLokasi."
        )
    }
}
