package snr.keikopos.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CustomInput

/**
 * The helpers below only read or write the state object they are given; the caller owns each State
 * and keeps it alive across recompositions.
 */
class MainScreen : Screen {

    // State read and write helpers used by the main screen's themed content.

    private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

    private fun readSelectedItem(selectedItem: State<NavigationItem>): NavigationItem = selectedItem.value

    /**
     * The upcast to State always succeeds because MutableState extends State; reads go through the
     * read-only view and writes go through the matching write helper.
     */
    private fun readUserId(userId: MutableState<String>): String = (userId as State<String>).value

    private fun writeUserId(userId: MutableState<String>, value: String) {
        userId.value = value
    }

    private fun readUserName(userName: MutableState<String>): String = (userName as State<String>).value

    private fun writeUserName(userName: MutableState<String>, value: String) {
        userName.value = value
    }

    private fun readTerminalId(terminalId: MutableState<String>): String = (terminalId as State<String>).value

    private fun writeTerminalId(terminalId: MutableState<String>, value: String) {
        terminalId.value = value
    }

    private fun readShowTerminalIdDialog(showTerminalIdDialog: MutableState<Boolean>): Boolean =
        (showTerminalIdDialog as State<Boolean>).value

    private fun writeShowTerminalIdDialog(showTerminalIdDialog: MutableState<Boolean>, value: Boolean) {
        showTerminalIdDialog.value = value
    }

    private fun readConflictMessage(conflictMessage: MutableState<String>): String =
        (conflictMessage as State<String>).value

    private fun writeConflictMessage(conflictMessage: MutableState<String>, value: String) {
        conflictMessage.value = value
    }

    private fun readNewTerminalIdInput(newTerminalIdInput: MutableState<String>): String =
        (newTerminalIdInput as State<String>).value

    private fun writeNewTerminalIdInput(newTerminalIdInput: MutableState<String>, value: String) {
        newTerminalIdInput.value = value
    }

    private fun readIsSyncing(isSyncing: State<Boolean>): Boolean = isSyncing.value

    private fun readUnsyncedCount(unsyncedCount: State<Int>): Int = unsyncedCount.value

    private fun readApiCloudVps(apiCloudVps: MutableState<Boolean>): Boolean = (apiCloudVps as State<Boolean>).value

    private fun writeApiCloudVps(apiCloudVps: MutableState<Boolean>, value: Boolean) {
        apiCloudVps.value = value
    }

    private fun readLocationLabel(locationLabel: MutableState<String>): String =
        (locationLabel as State<String>).value

    private fun writeLocationLabel(locationLabel: MutableState<String>, value: String) {
        locationLabel.value = value
    }

    private fun readShowSmallWarning(showSmallWarning: MutableState<Boolean>): Boolean =
        (showSmallWarning as State<Boolean>).value

    private fun writeShowSmallWarning(showSmallWarning: MutableState<Boolean>, value: Boolean) {
        showSmallWarning.value = value
    }

    private fun readShowHelp(showHelp: MutableState<Boolean>): Boolean = (showHelp as State<Boolean>).value

    private fun writeShowHelp(showHelp: MutableState<Boolean>, value: Boolean) {
        showHelp.value = value
    }

    /**
     * The int state helpers use intValue, which reads the primitive directly without boxing an
     * Integer.
     */
    private fun readWarnBarang(warnBarang: MutableIntState): Int = (warnBarang as IntState).intValue

    private fun writeWarnBarang(warnBarang: MutableIntState, value: Int) {
        warnBarang.intValue = value
    }

    private fun readWarnTransaksi(warnTransaksi: MutableIntState): Int = (warnTransaksi as IntState).intValue

    private fun writeWarnTransaksi(warnTransaksi: MutableIntState, value: Int) {
        warnTransaksi.intValue = value
    }

    private fun readWarnLokasi(warnLokasi: MutableIntState): Int = (warnLokasi as IntState).intValue

    private fun writeWarnLokasi(warnLokasi: MutableIntState, value: Int) {
        warnLokasi.intValue = value
    }

    private fun readShowLicenseExpiryWarning(showLicenseExpiryWarning: MutableState<Boolean>): Boolean =
        (showLicenseExpiryWarning as State<Boolean>).value

    private fun writeShowLicenseExpiryWarning(showLicenseExpiryWarning: MutableState<Boolean>, value: Boolean) {
        showLicenseExpiryWarning.value = value
    }

    private fun readLicenseExpiryDays(licenseExpiryDays: MutableIntState): Int =
        (licenseExpiryDays as IntState).intValue

    private fun writeLicenseExpiryDays(licenseExpiryDays: MutableIntState, value: Int) {
        licenseExpiryDays.intValue = value
    }

    private fun confirmTerminalId(
        sessionManager: SessionManager,
        scope: CoroutineScope,
        newTerminalIdInput: MutableState<String>,
        terminalId: MutableState<String>,
        showTerminalIdDialog: MutableState<Boolean>
    ) {
        // Blank or whitespace-only input is ignored and the dialog stays open; a non-blank value
        // is stored untrimmed, so surrounding spaces are kept.
        if (readNewTerminalIdInput(newTerminalIdInput).isNotBlank() ) {
            // The ID is saved in the session before the UI state changes and the dialog closes, so
            // the new ID is already stored once the dialog is gone.
            sessionManager.setTerminalId(readNewTerminalIdInput(newTerminalIdInput))
            writeTerminalId(terminalId, readNewTerminalIdInput(newTerminalIdInput))
            writeShowTerminalIdDialog(showTerminalIdDialog, false)
            // The sync runs in the given scope without blocking the confirm action; the dialog has
            // already closed by the time it starts.
            scope.launch {
                // The terminal ID is read from the input again inside the coroutine, so it sends
                // whatever the input holds when the coroutine runs.
                sessionManager.requestDirectSync(
                    tableName = "cabang",
                    operation = "UPDATE",
                    data = SyncCabangRequest(
                        terminalId = readNewTerminalIdInput(newTerminalIdInput),
                        isEditTerminal = true
                    )
                )
            }
        }
    }

    // Dialog body shown when the terminal ID conflicts: the message plus an input for a new ID.
    @Composable
    private fun TerminalIdConflictContent(
        conflictMessage: MutableState<String>,
        newTerminalIdInput: MutableState<String>
    ) {
        Column {
            Text(readConflictMessage(conflictMessage))
            Spacer(Modifier.height(12.dp))
            // The input is controlled: every keystroke writes the new ID state, and the next
            // recomposition reads it back as the field's value.
            CustomInput(
                readNewTerminalIdInput(newTerminalIdInput),
                { writeNewTerminalIdInput(newTerminalIdInput, it) },
                "Terminal ID Baru",
                Modifier.fillMaxWidth(),
                placeholder = "Masukkan ID terminal baru untuk mengatasi konflik"
            )
        }
    }
}
