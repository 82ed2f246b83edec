package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.RekananModel
import snr.keikopos.models.toModel

suspend fun loadRekanan(): List<RekananModel> =
    DatabaseHelper.database.rekananDao().selectAllList().filter { it.isDeleted == 0 }.sortedBy { it.nama }.map { it.toModel() }

/** Saves a partner (a new one when its id is blank); returns the reason it was refused, or null. */
suspend fun saveRekanan(item: RekananModel): String? {
    if (item.nama.isBlank()) return "Nama rekanan belum diisi"
    DatabaseHelper.database.rekananDao().upsert(RekananEntity(item.id.ifBlank { UUID.randomUUID().toString() }, item.nama.trim(),
        item.alamat?.ifBlank { null }, item.telepon?.ifBlank { null }, item.jenisProses?.ifBlank { null }, System.currentTimeMillis()))
    return null
}

/** Production partners (for TITIP orders): a form beside the list; on a narrow screen the list is a dialog. */
@Composable
fun RekananScreen(onBack: () -> Unit) {
    val labels = ProductionLabels.get(LocalSessionManager.current.currentPerusahaan?.tipeUsaha)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val focusManager = LocalFocusManager.current
    val isWide = AppState.isWideScreenState
    val rekananList = remember { mutableStateOf(emptyList<RekananModel>()) }
    val rekananItem = remember { mutableStateOf(RekananModel()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf<RekananModel?>(null) }
    val search = remember { mutableStateOf("") }
    fun notify(message: String, level: ToastLevel) = scope.launch { toastLevel.value = level; snackbar.showSnackbar(message) }
    fun reset() { rekananItem.value = RekananModel(); isEdit.value = false }
    LaunchedEffect(Unit) { rekananList.value = loadRekanan() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = labels.rekanan, subtitle = "Rekanan untuk ${labels.spk} TITIP", onBack = onBack,
                actions = ComposableSingletonsRekananScreen.lambda_669723762)
            Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd).onPreviewKeyEvent(RekananPreviewKeyHandler(focusManager)),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        val r = rekananItem.value
                        Text(if (isEdit.value) "Ubah Rekanan" else "Rekanan Baru", style = MaterialTheme.typography.titleMedium)
                        CustomInput(r.nama, { rekananItem.value = r.copy(nama = it) }, "Nama", Modifier.fillMaxWidth())
                        CustomInput(r.jenisProses ?: "", { rekananItem.value = r.copy(jenisProses = it) }, "Jenis Proses", Modifier.fillMaxWidth())
                        CustomInput(r.alamat ?: "", { rekananItem.value = r.copy(alamat = it) }, "Alamat", Modifier.fillMaxWidth())
                        CustomInput(r.telepon ?: "", { rekananItem.value = r.copy(telepon = it) }, "Telepon", Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            CustomButton(text = "Baru", onClick = { reset() })
                            CustomButton(text = "Simpan", onClick = {
                                scope.launch {
                                    runRekananSaveAction {
                                        val error = saveRekanan(rekananItem.value)
                                        if (error != null) notify(error, ToastLevel.Warning)
                                        else { notify("Rekanan tersimpan", ToastLevel.Success); reset(); rekananList.value = loadRekanan() }
                                    }
                                }
                            })
                            if (!isWide.value) CustomButton(text = "Daftar", icon = Icons.Default.List, onClick = { showListDialog.value = true })
                        }
                    }
                }
                if (isWide.value) CommonSurfaceCard(modifier = Modifier.weight(1f)) {
                    RekananList(rekananList.value, search, rekananItem, isEdit, isWide, showListDialog, showDelete)
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    if (showListDialog.value && !isWide.value) {
        CustomDialog(title = labels.rekanan, buttonCount = 1, confirmText = "Tutup", onConfirm = { showListDialog.value = false }) {
            Box(Modifier.heightIn(max = 420.dp)) { RekananList(rekananList.value, search, rekananItem, isEdit, isWide, showListDialog, showDelete) }
        }
    }
    showDelete.value?.let { r ->
        CustomDialog(title = "Hapus Rekanan", message = "Hapus ${r.nama}?", dialogType = DialogType.WARNING, buttonCount = 2,
            onConfirm = {
                showDelete.value = null
                scope.launch {
                    runRekananDeleteAction {
                        DatabaseHelper.database.rekananDao().setDeleted(r.id, 1)
                        if (rekananItem.value.id == r.id) reset()
                        rekananList.value = loadRekanan()
                        notify("Rekanan dihapus", ToastLevel.Success)
                    }
                }
            },
            onDeny = { showDelete.value = null })
    }
}

@Composable
private fun RekananList(
    list: List<RekananModel>, search: MutableState<String>, rekananItem: MutableState<RekananModel>, isEdit: MutableState<Boolean>,
    isWide: androidx.compose.runtime.State<Boolean>, showListDialog: MutableState<Boolean>, showDelete: MutableState<RekananModel?>,
) {
    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
        CustomInput(search.value, { search.value = it }, "Cari", Modifier.fillMaxWidth(), leadingIcon = ComposableSingletonsRekananScreen.lambda1299772016)
        LazyColumn {
            items(list.filter { search.value.isBlank() || it.nama.contains(search.value, true) }, key = { it.id }) { r ->
                Row(Modifier.fillMaxWidth().clickable(onClick = RekananListItemClickAction(r, rekananItem, isEdit, isWide, showListDialog)).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(r.nama, style = MaterialTheme.typography.titleSmall)
                        Text(listOfNotNull(r.jenisProses, r.alamat, r.telepon).joinToString("  "), style = MaterialTheme.typography.bodySmall)
                    }
                    CustomIconButton(icon = Icons.Default.Delete, tooltip = "Hapus", onClick = { showDelete.value = r })
                }
                HorizontalDivider()
            }
        }
    }
}
