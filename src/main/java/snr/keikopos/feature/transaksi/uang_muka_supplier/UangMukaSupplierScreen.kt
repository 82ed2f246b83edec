/*
 * Shows supplier down payments as a list with a form dialog to add or edit, a supplier picker and
 * a delete confirmation. All state is held in remembered values inside the composable. editItem
 * holds the record being edited, and both the form and the supplier picker write into it. The list
 * is loaded once on entry and reloaded after every successful save or delete.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.util.DateTimeUtils

/** Supplier down payments: a list, a form dialog to add or edit, and a delete confirmation. */
@Composable
fun UangMukaSupplierScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val items = remember { mutableStateOf(emptyList<UangMukaSupplierEntity>()) }
    val isEdit = remember { mutableStateOf(false) }
    val editItem = remember { mutableStateOf<UangMukaSupplierEntity?>(null) }
    val showFormDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }
    val showCariSupplier = remember { mutableStateOf(false) }
    // The level is set before showSnackbar suspends, so the snackbar content reads the matching
    // level.
    fun notify(message: String, level: ToastLevel) = scope.launch { toastLevel.value = level; snackbar.showSnackbar(message) }
    fun reload() = scope.launch { items.value = loadUangMukaSupplier() }
    // Unit as the key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Uang Muka Supplier", subtitle = "Uang muka pembelian ke supplier", onBack = onBack)
            // Builds a fresh record with a random UUID, a number made from "UM" plus the current
            // milliseconds, and the current date-time. Its supplier is blank, so saving is refused
            // until one is picked.
            CustomButton(text = "Tambah", onClick = {
                editItem.value = UangMukaSupplierEntity(UUID.randomUUID().toString(), "UM" + System.currentTimeMillis(),
                    DateTimeUtils.getCurrentDateTimeString(), "", userId = sessionManager.getUserId())
                isEdit.value = false
                showFormDialog.value = true
            }, modifier = Modifier.padding(CommonUiDimens.spacingMd))
            LazyColumn(Modifier.weight(1f).padding(horizontal = CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // Each row is drawn by a UangMukaSupplierItemContent built from the current list
                // and the shared states, then called with the row index.
                items(items.value.size) { index ->
                    with(UangMukaSupplierItemContent(items.value, isEdit, editItem, showFormDialog, showDeleteConfirmId)) { invoke(index) }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    val form = editItem.value
    // The dialog needs both the open flag and a record in editItem.
    if (showFormDialog.value && form != null) {
        // The nominal text is remembered per record id, so opening a different record reseeds it,
        // while edits that keep the id keep the typed text. It is shown as a whole number, for
        // example 1500.75 becomes "1500", and 0 becomes empty.
        val nominal = remember(form.id) { mutableStateOf(if (form.nominal > 0) form.nominal.toLong().toString() else "") }
        AlertDialog(
            onDismissRequest = { showFormDialog.value = false },
            title = { Text(if (isEdit.value) "Ubah Uang Muka" else "Uang Muka Baru") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    // Read-only; the supplier changes only through the Pilih Supplier picker.
                    CustomInput(value = "${form.kodeSupplier} ${form.namaSupplier ?: ""}", onValueChange = {}, label = "Supplier",
                        readOnly = true, modifier = Modifier.fillMaxWidth())
                    CustomButton(text = "Pilih Supplier", onClick = { showCariSupplier.value = true })
                    // Only digits are kept, so the stored text stays plain, for example "1500000",
                    // while the transformation displays it with thousand separators.
                    CustomInput(value = nominal.value, onValueChange = { nominal.value = it.filter(Char::isDigit) }, label = "Nominal",
                        visualTransformation = ThousandSeparatorTransformation(), modifier = Modifier.fillMaxWidth())
                    // Keterangan is written straight into editItem, unlike nominal, which stays in
                    // local text until save.
                    CustomInput(value = form.keterangan ?: "", onValueChange = { editItem.value = form.copy(keterangan = it) }, label = "Keterangan",
                        modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // On an error the dialog stays open with a warning. On success it closes,
                        // shows a notice and reloads the list.
                        val error = saveUangMukaSupplier(form.copy(nominal = nominal.value.toDoubleLocale()))
                        if (error != null) notify(error, ToastLevel.Warning)
                        else { showFormDialog.value = false; notify("Uang muka tersimpan", ToastLevel.Success); reload() }
                    }
                }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { showFormDialog.value = false }) { Text("Batal") } }
        )
    }
    // The picker copies the chosen supplier's kode and nama into the record being edited; if no
    // record is set, editItem stays null.
    if (showCariSupplier.value) CommonResponsiveSheet(onDismiss = { showCariSupplier.value = false }, dialogWidthFraction = 0.6f) {
        CariSupplier(onClose = { showCariSupplier.value = false }, onItemSelected = {
            editItem.value = editItem.value?.copy(kodeSupplier = it.kode, namaSupplier = it.nama)
            showCariSupplier.value = false
        })
    }
    // Confirming deletes the record, clears the pending id and reloads; denying only clears the
    // id.
    showDeleteConfirmId.value?.let { id ->
        CustomDialog(title = "Hapus uang muka?", onConfirm = {
            scope.launch { deleteUangMukaSupplier(id); showDeleteConfirmId.value = null; reload() }
        }, onDeny = { showDeleteConfirmId.value = null }, buttonCount = 2)
    }
}
