/*
 * Lays out every master screen: a header, the scrollable form with its buttons, and the list with
 * a search box. On a wide screen the list sits beside the form; on a narrow one it opens in a
 * bottom sheet that showListDialog controls. Delete only goes through after a confirm dialog.
 * Below it are small helpers the screens share: a number field, the list row, next-code
 * generation, and the Outcome type that launchAction turns into a coloured snackbar via toast.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Frame of the master screens: header, the form with Simpan / Hapus / Baru, and the list (F5),
 * beside the form on wide screens and in a sheet on narrow ones; a delete asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MasterScaffold(
    title: String,
    onBack: () -> Unit,
    isWideScreen: Boolean,
    showListDialog: MutableState<Boolean>,
    search: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    toastLevel: ToastLevel,
    isEdit: Boolean,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onNew: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
    list: LazyListScope.() -> Unit,
    form: @Composable ColumnScope.() -> Unit,
) {
    // Local to the scaffold, so the confirm dialog needs nothing from the screens.
    var askDelete by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)

    // The preview handler sees keys before the focused child, so a screen's onKey (such as F5 for
    // the list) works while a text field has focus.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent(onKey)) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            LocalHeaderSection(title, if (isEdit) "Ubah data" else "Data baru", onBack)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CommonSurfaceCard(Modifier.weight(1f)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The weight with fill = false lets the form shrink and scroll, keeping
                        // the button row visible under a long form.
                        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp), content = form)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomButton(text = "Simpan", onClick = onSave)
                            // Enabled only in edit mode; it opens the confirm dialog instead of
                            // calling onDelete.
                            CustomButton(text = "Hapus", onClick = { askDelete = true }, enabled = isEdit,
                                containerColor = MaterialTheme.colorScheme.error)
                            CustomButton(text = "Baru", onClick = onNew)
                            // A wide screen has no list button because the list is always visible
                            // beside the form.
                            if (!isWideScreen) CustomButton(text = "Daftar (F5)", onClick = { showListDialog.value = true })
                        }
                    }
                }
                if (isWideScreen) CommonSurfaceCard(Modifier.weight(1f)) { MasterList(search, list) }
            }
        }
        // toastLevel is read when the snackbar is drawn, which is why toast sets it before showing
        // the message.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toastLevel) }
    }

    if (!isWideScreen) {
        // Both layouts draw the same list lambda, with the same search state.
        CommonResponsiveSheet(showListDialog.value, { showListDialog.value = false }, rememberModalBottomSheetState(true)) {
            MasterList(search, list)
        }
    }
    if (askDelete) {
        CustomDialog(
            title = "Hapus Data",
            message = "Yakin ingin menghapus data ini?",
            onConfirm = { askDelete = false; onDelete() },
            onDeny = { askDelete = false },
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }
}

@Composable
private fun MasterList(search: MutableState<String>, list: LazyListScope.() -> Unit) {
    Column(Modifier.padding(12.dp)) {
        CustomInput(value = search.value, onValueChange = { search.value = it }, label = "Cari", modifier = Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxWidth()) { list() }
    }
}

/** A number typed into a text field; empty text is null. */
@Composable
internal fun NumberField(label: String, value: Double?, onChange: (Double?) -> Unit) {
    // The text is rebuilt only when value changes, so a partial entry such as "12." is kept while
    // it still parses to the same number; whole numbers show without ".0", so 12.0 shows as "12"
    // and 12.5 as "12.5".
    val text = remember(value) { mutableStateOf(value?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: "") }
    // Only digits and dots are kept; text that doesn't parse, such as "", "." or "1.2.3", reports
    // null.
    CustomInput(value = text.value, onValueChange = { t ->
        text.value = t.filter { it.isDigit() || it == '.' }
        onChange(text.value.toDoubleOrNull())
    }, label = label, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}

/** One row of a master list: the code or name in bold and a second line. */
@Composable
internal fun MasterListRow(title: String, subtitle: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp, horizontal = 4.dp)) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        // A null or blank subtitle leaves the row one line tall.
        if (!subtitle.isNullOrBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider()
}

/** The next free code: [prefix] and one more than the highest number behind it, zero-padded. */
internal fun nextKode(prefix: String, existing: Collection<String>, width: Int = 4): String {
    // Only codes starting with the prefix and ending in a whole number count, for example prefix
    // "111102" over ["1111020003", "1111020010", "111102AB"] gives 10, so the result is
    // "1111020011". With none, the result is the prefix plus "0001". A number wider than width
    // isn't cut, so 10000 stays five digits.
    val max = existing.filter { it.startsWith(prefix) }.mapNotNull { it.drop(prefix.length).toIntOrNull() }.maxOrNull() ?: 0
    return prefix + (max + 1).toString().padStart(width, '0')
}

/** What a save / delete / check ended with: the toast level and the message to show. */
internal data class Outcome(val level: ToastLevel, val message: String) {
    /**
     * Only a Success level counts as ok; Warning and Danger both skip launchAction's onOk.
     */
    val ok: Boolean get() = level == ToastLevel.Success
}

internal fun warn(message: String) = Outcome(ToastLevel.Warning, message)
internal fun done(message: String) = Outcome(ToastLevel.Success, message)

/**
 * Runs [action] and shows its message; [onOk] (reload, reset) runs before the toast is awaited.
 * A failure shows "Error: <message>" as the other master actions do.
 */
internal fun CoroutineScope.launchAction(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>,
    action: suspend () -> Outcome,
    onOk: suspend () -> Unit = {},
) = launch {
    // An exception becomes a Danger outcome, so a throwing action still shows its message instead
    // of ending the coroutine.
    val r = try { action() } catch (e: Exception) { Outcome(ToastLevel.Danger, "Error: ${e.message}") }
    // onOk runs before the toast because showing the toast suspends until it is dismissed, and the
    // reset shouldn't wait for that.
    if (r.ok) onOk()
    // An empty message shows nothing, which lets actions end without a toast.
    if (r.message.isNotEmpty()) toast(snackbarHostState, toastLevel, r.level, r.message)
}

/** Shows [message] with [level] colouring; suspends like showSnackbar. */
internal suspend fun toast(snackbarHostState: SnackbarHostState, toastLevel: MutableState<ToastLevel>, level: ToastLevel, message: String) {
    // Dismissing the current snackbar first makes the new one appear at once instead of queueing
    // behind it.
    snackbarHostState.currentSnackbarData?.dismiss()
    toastLevel.value = level
    snackbarHostState.showSnackbar(message)
}
