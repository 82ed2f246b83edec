/*
 * Asks for a barcode as text in a dialog and passes the trimmed code to whichever callback the
 * caller supplied.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput

/**
 * Stand-in for the camera barcode scanner (a camera is a device this desktop build has not): the
 * code is typed or sent by a keyboard-wedge scanner, then handed on through the same callback.
 * onCodeScanned / onScanSuccess are the callers' two names for it.
 */
@Composable
fun ScannerDialog(
    onDismiss: () -> Unit,
    onCodeScanned: ((String) -> Unit)? = null,
    onScanSuccess: ((String) -> Unit)? = null,
) {
    val code = remember { mutableStateOf("") }
    // Blank input does nothing. Otherwise the trimmed code goes to onCodeScanned, or to
    // onScanSuccess when that is null, and to neither when both are null. The dialog does not
    // close itself, so closing after a code is left to the caller.
    val submit = { if (code.value.isNotBlank()) (onCodeScanned ?: onScanSuccess)?.invoke(code.value.trim()) }
    CustomDialog(title = "Scan Barcode", onConfirm = submit, onDeny = onDismiss, confirmText = "OK", denyText = "Batal", buttonCount = 2) {
        Column {
            Text("Ketik kode atau scan dengan pemindai barcode.")
            // Pressing Enter in the field runs the same submit as the OK button, so a scanner that
            // ends its input with Enter submits the code directly.
            CustomInput(value = code.value, onValueChange = { code.value = it }, label = "Kode", modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { submit() }))
        }
    }
}
