/*
 * Shows the chart of accounts as one scrolling list of categories, groups, headers and accounts,
 * with inline forms to add or edit a header or an account. The screen keeps one CoAViewModel and
 * collects its grouped items. The account form takes its header choices from the header entries of
 * that list. Whichever of editingHeader or editingAkun the view model holds decides which form
 * sits above the list, and saves and deletes run through viewModel.launch.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.shared.repository.AkunGroup
import snr.keikopos.shared.repository.CoARepository

/** Chart of accounts: the grouped list, with add/edit/delete of headers and accounts. */
@Composable
fun CoAScreen(onDismiss: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.getCoARepository()
    // remember without a key keeps the first view model, and with it the first repository, across
    // recompositions.
    val viewModel = remember { CoAViewModel(repo) }
    val items by viewModel.items.collectAsState(emptyList())
    // Only headers present in the grouped list can be chosen in the account form.
    val headers = items.filterIsInstance<CoAGroupedItem.HeaderItem>().map { it.header }

    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            Text("Daftar Akun (CoA)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            CustomButton(text = "Tambah Header", onClick = { viewModel.startEditHeader(null) })
            CustomButton(text = "Tambah Akun", onClick = { viewModel.startEditAkun(null) })
            CustomIconButton(icon = Icons.Default.Close, onClick = onDismiss, tooltip = "Tutup", contentDescription = "Tutup")
        }
        viewModel.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        viewModel.editingHeader?.let { HeaderForm(it, viewModel) }
        viewModel.editingAkun?.let { AkunForm(it, headers, viewModel) }
        LazyColumn(Modifier.weight(1f)) {
            // No key is given, so rows are identified by position in the list.
            items(items.size) { i -> CoAItemContent(items, viewModel, i) }
        }
    }
}

@Composable
private fun HeaderForm(header: AkunHeaderEntity, viewModel: CoAViewModel) {
    // Keyed on the header, so opening a different header resets the fields; a null kode shows as
    // empty text.
    var kode by remember(header) { mutableStateOf(header.kode ?: "") }
    var nama by remember(header) { mutableStateOf(header.nama) }
    // The group is matched by id, falling back to the first group when no id matches.
    var group by remember(header) { mutableStateOf(CoARepository.GROUPS.firstOrNull { it.id == header.groupId } ?: CoARepository.GROUPS[0]) }
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            CustomInput(value = kode, onValueChange = { kode = it }, label = "Kode Header", modifier = Modifier.weight(1f))
            CustomInput(value = nama, onValueChange = { nama = it }, label = "Nama Header", modifier = Modifier.weight(2f))
            CustomExposedDropdown(value = group.nama, label = "Kelompok", options = CoARepository.GROUPS.map { it.nama },
                onSelected = { n -> group = CoARepository.GROUPS.first { it.nama == n } }, modifier = Modifier.weight(1f))
            // copy keeps the id and any other fields of the header being edited, changing only
            // kode, nama and groupId.
            CustomButton(text = "Simpan", onClick = { viewModel.launch { viewModel.saveHeader(header.copy(kode = kode, nama = nama, groupId = group.id)) } })
            CustomButton(text = "Batal", onClick = { viewModel.cancelEdit() })
        }
    }
}

@Composable
private fun AkunForm(akun: AkunEntity, headers: List<AkunHeaderEntity>, viewModel: CoAViewModel) {
    // A blank code marks a new account. Existing accounts keep their code, because edits to that
    // field are ignored.
    val isNew = akun.kode.isBlank()
    var kode by remember(akun) { mutableStateOf(akun.kode) }
    var nama by remember(akun) { mutableStateOf(akun.nama) }
    var headerId by remember(akun) { mutableStateOf(akun.headerId) }
    var tipeSaldo by remember(akun) { mutableStateOf(akun.tipeSaldo) }
    // Used both to show headers and to look them up. For example, kode "11" and nama "Kas" give
    // "11 - Kas", and a null kode leaves " - Kas".
    val label = { h: AkunHeaderEntity -> "${h.kode ?: ""} - ${h.nama}" }
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            CustomInput(value = kode, onValueChange = { if (isNew) kode = it }, label = "Kode Akun", modifier = Modifier.weight(1f))
            CustomInput(value = nama, onValueChange = { nama = it }, label = "Nama Akun", modifier = Modifier.weight(2f))
            CustomExposedDropdown(value = headers.firstOrNull { it.id == headerId }?.let(label) ?: "", label = "Header",
                options = headers.map(label), onSelected = { s -> headerId = headers.firstOrNull { label(it) == s }?.id ?: 0 }, modifier = Modifier.weight(2f))
            CustomExposedDropdown(value = tipeSaldo, label = "Saldo Normal", options = listOf("Debet", "Kredit"), onSelected = { tipeSaldo = it }, modifier = Modifier.weight(1f))
            // Only the code is trimmed before saving; name, header and normal balance go as
            // chosen.
            CustomButton(text = "Simpan", onClick = { viewModel.launch { viewModel.saveAkun(akun.copy(kode = kode.trim(), nama = nama, headerId = headerId, tipeSaldo = tipeSaldo)) } })
            // Deleting is offered only for an existing account.
            if (!isNew) CustomButton(text = "Hapus", onClick = { viewModel.launch { viewModel.deleteAkun(akun) } })
            CustomButton(text = "Batal", onClick = { viewModel.cancelEdit() })
        }
    }
}

@Composable
fun CategoryHeaderRow(category: String) {
    Text(category, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
fun GroupHeaderRow(group: AkunGroup) {
    // Prefixes the group id, so a group with id 1 named X reads "1. X".
    Text("${group.id}. ${group.nama}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp, top = 6.dp))
}

@Composable
fun HeaderRow(header: AkunHeaderEntity, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Indentation grows with the level: groups at 8 dp, headers at 16 dp, accounts at 32 dp.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${header.kode ?: ""}  ${header.nama}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        CustomIconButton(icon = Icons.Default.Edit, onClick = onEdit, tooltip = "Ubah header", contentDescription = "Ubah header")
        CustomIconButton(icon = Icons.Default.Delete, onClick = onDelete, tooltip = "Hapus header", contentDescription = "Hapus header")
    }
}

@Composable
fun AkunRow(akun: AkunEntity, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes the click.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 32.dp, top = 4.dp, bottom = 4.dp, end = 8.dp)) {
        Text(akun.kode, modifier = Modifier.weight(1f))
        Text(akun.nama, modifier = Modifier.weight(3f))
        Text(akun.tipeSaldo)
    }
}
