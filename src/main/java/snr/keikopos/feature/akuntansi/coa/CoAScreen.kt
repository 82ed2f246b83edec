package snr.keikopos.feature.akuntansi.coa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.shared.repository.AkunGroup
import snr.keikopos.shared.repository.CoARepository

/** One row of the chart of accounts list: category, group, header or account. */
sealed class CoAGroupedItem {
    data class CategoryHeader(val category: String) : CoAGroupedItem()
    data class GroupHeader(val group: AkunGroup) : CoAGroupedItem()
    data class HeaderItem(val header: AkunHeaderEntity) : CoAGroupedItem()
    data class AkunItem(val akun: AkunEntity) : CoAGroupedItem()
}

/** The chart of accounts grouped as category, group, header, account, and its edits. */
class CoAViewModel(private val repo: CoARepository) {
    val headers: Flow<List<AkunHeaderEntity>> = repo.getAllHeaders()
    val items: Flow<List<CoAGroupedItem>> = combine(repo.getAllGroups(), headers, repo.getAllAkun()) { groups, headers, akun ->
        buildList {
            var category = ""
            groups.sortedBy { it.id }.forEach { g ->
                if (categoryOf(g) != category) add(CoAGroupedItem.CategoryHeader(categoryOf(g).also { category = it }))
                add(CoAGroupedItem.GroupHeader(g))
                headers.filter { it.groupId == g.id }.forEach { h ->
                    add(CoAGroupedItem.HeaderItem(h))
                    akun.filter { it.headerId == h.id }.sortedBy { it.kode }.forEach { add(CoAGroupedItem.AkunItem(it)) }
                }
            }
            val loose = akun.filter { a -> headers.none { it.id == a.headerId } }
            if (loose.isNotEmpty()) {
                add(CoAGroupedItem.GroupHeader(AkunGroup(0, "TANPA HEADER", 0)))
                loose.sortedBy { it.kode }.forEach { add(CoAGroupedItem.AkunItem(it)) }
            }
        }
    }

    /** The header or account in the edit dialog (id 0 / blank code: a new one), the header to delete. */
    var editHeader by mutableStateOf<AkunHeaderEntity?>(null)
    var deleteHeader by mutableStateOf<AkunHeaderEntity?>(null)
    var editAkun by mutableStateOf<AkunEntity?>(null)
    var isNewAkun by mutableStateOf(false)

    /** Saves a header (a new one, id 0, takes the next id); returns why not, or null. */
    suspend fun saveHeader(header: AkunHeaderEntity): String? {
        if (header.nama.isBlank()) return "Nama header tidak boleh kosong"
        val id = if (header.id == 0) (headers.first().maxOfOrNull { it.id } ?: 0) + 1 else header.id
        repo.saveHeader(header.copy(id = id))
        return null
    }

    suspend fun hapusHeader(header: AkunHeaderEntity) = repo.deleteHeader(header.id)

    /** Saves an account; a new one may not take the code of an existing one. Returns why not, or null. */
    suspend fun saveAkun(akun: AkunEntity, isNew: Boolean): String? {
        if (akun.kode.isBlank() || akun.nama.isBlank()) return "Kode dan nama akun wajib diisi"
        if (isNew && repo.getAkunById(akun.kode)?.isDeleted == 0) return "Kode akun ${akun.kode} sudah ada"
        repo.saveAkun(akun.copy(isDeleted = 0, updatedAt = System.currentTimeMillis()))
        return null
    }

    suspend fun hapusAkun(kode: String) = repo.deleteAkun(kode)

    companion object {
        /** Assets are AKTIVA; liabilities and equity PASSIVA; income and costs LABA RUGI. */
        fun categoryOf(group: AkunGroup) = when (group.categoryId) {
            1 -> "AKTIVA"; 2, 3 -> "PASSIVA"; else -> "LABA RUGI"
        }
    }
}

internal class HeaderEditAction(private val viewModel: CoAViewModel, private val item: CoAGroupedItem.HeaderItem) : () -> Unit {
    override fun invoke() { viewModel.editHeader = item.header }
}

internal class HeaderDeleteAction(private val viewModel: CoAViewModel, private val item: CoAGroupedItem.HeaderItem) : () -> Unit {
    override fun invoke() { viewModel.deleteHeader = item.header }
}

internal class AkunAction(private val viewModel: CoAViewModel, private val item: CoAGroupedItem.AkunItem) : () -> Unit {
    override fun invoke() {
        viewModel.isNewAkun = false
        viewModel.editAkun = item.akun
    }
}

@Composable
internal fun CategoryHeaderRow(category: String) {
    Text(category, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = CommonUiDimens.spacingMd))
}

@Composable
internal fun GroupHeaderRow(group: AkunGroup) {
    Text(group.nama, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp, top = CommonUiDimens.spacingSm))
}

@Composable
internal fun HeaderRow(header: AkunHeaderEntity, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${header.kode ?: ""} ${header.nama}", fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        CustomIconButton(Icons.Default.Edit, onEdit, contentDescription = "Ubah header", iconSize = 18.dp)
        CustomIconButton(Icons.Default.Delete, onDelete, contentDescription = "Hapus header", iconSize = 18.dp)
    }
}

@Composable
internal fun AkunRow(akun: AkunEntity, onClick: () -> Unit) {
    CommonSurfaceCard(Modifier.fillMaxWidth().padding(start = 32.dp, top = 2.dp, bottom = 2.dp), onClick = onClick) {
        Row(Modifier.padding(CommonUiDimens.spacingSm)) {
            Text(akun.kodeAkun, fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.3f))
            Text(akun.nama, modifier = Modifier.weight(0.5f))
            Text(akun.normalPost, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(0.2f))
        }
    }
}

/** Daftar Akun (CoA): the grouped list, with dialogs to add or edit headers and accounts. */
@Composable
fun CoAScreen(onDismiss: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val viewModel = remember { CoAViewModel(repositorySwitcher.getCoARepository()) }
    val items by viewModel.items.collectAsState(emptyList())
    val headers by viewModel.headers.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    fun run(action: suspend () -> String?) = scope.launch { action()?.let { snackbarHostState.showSnackbar(it) } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Daftar Akun (CoA)", onBackClick = onDismiss) {
                CustomIconButton(Icons.Default.PostAdd, { viewModel.editHeader = AkunHeaderEntity(0, nama = "", groupId = 1) },
                    tooltip = "Tambah header")
                CustomIconButton(Icons.Default.Add, {
                    viewModel.isNewAkun = true
                    viewModel.editAkun = AkunEntity(kode = "", headerId = headers.firstOrNull()?.id ?: 0, nama = "")
                }, tooltip = "Tambah akun")
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = CommonUiDimens.spacingMd)) {
                items(items.size) { i -> CoAItemContent(items, viewModel, i) }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it) }
    }

    viewModel.editHeader?.let { h ->
        var edit by remember(h) { mutableStateOf(h) }
        AlertDialog(
            onDismissRequest = { viewModel.editHeader = null },
            title = { Text(if (h.id == 0) "Tambah Header" else "Ubah Header") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomInput(edit.kode ?: "", { edit = edit.copy(kode = it) }, "Kode")
                    CustomInput(edit.nama, { edit = edit.copy(nama = it) }, "Nama")
                    CustomExposedDropdown(
                        value = CoARepository.GROUPS.firstOrNull { it.id == edit.groupId }?.nama, label = "Kelompok",
                        options = CoARepository.GROUPS.map { it.nama },
                        onValueChange = { n -> edit = edit.copy(groupId = CoARepository.GROUPS.first { it.nama == n }.id) }
                    )
                }
            },
            confirmButton = { TextButton({ run { viewModel.saveHeader(edit).also { if (it == null) viewModel.editHeader = null } } }) { Text("Simpan") } },
            dismissButton = { TextButton({ viewModel.editHeader = null }) { Text("Batal") } }
        )
    }

    viewModel.deleteHeader?.let { h ->
        CustomDialog(
            title = "Hapus Header", message = "Hapus header ${h.nama}?", buttonCount = 2,
            onConfirm = { run { viewModel.hapusHeader(h); viewModel.deleteHeader = null; null } },
            onDeny = { viewModel.deleteHeader = null }
        )
    }

    viewModel.editAkun?.let { a ->
        var edit by remember(a) { mutableStateOf(a) }
        AlertDialog(
            onDismissRequest = { viewModel.editAkun = null },
            title = { Text(if (viewModel.isNewAkun) "Tambah Akun" else "Ubah Akun") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomInput(edit.kode, { edit = edit.copy(kode = it) }, "Kode Akun", readOnly = !viewModel.isNewAkun)
                    CustomInput(edit.nama, { edit = edit.copy(nama = it) }, "Nama Akun")
                    CustomExposedDropdown(
                        value = headers.firstOrNull { it.id == edit.headerId }?.nama, label = "Header",
                        options = headers.map { it.nama },
                        onValueChange = { n -> edit = edit.copy(headerId = headers.first { it.nama == n }.id) }
                    )
                    CustomExposedDropdown(value = edit.tipeSaldo, label = "Saldo Normal", options = listOf("Debet", "Kredit"),
                        onValueChange = { edit = edit.copy(tipeSaldo = it) })
                }
            },
            confirmButton = {
                Row {
                    if (!viewModel.isNewAkun) TextButton({ run { viewModel.hapusAkun(a.kode); viewModel.editAkun = null; null } }) { Text("Hapus") }
                    TextButton({ run { viewModel.saveAkun(edit, viewModel.isNewAkun).also { if (it == null) viewModel.editAkun = null } } }) { Text("Simpan") }
                }
            },
            dismissButton = { TextButton({ viewModel.editAkun = null }) { Text("Batal") } }
        )
    }
}
