/*
 * Turns the chart of accounts into one flat list for display and holds the state of its edit form.
 * [items] combines the repository's group, header and account flows and rebuilds the category →
 * group → header → account order on every emission. The start and cancel methods choose which
 * single form is open. The suspend save and delete methods check a rule, write, close the form and
 * return an error text or null; row clicks reach them through the action classes, and deletes go
 * through [launch] so their text lands in [message].
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.shared.repository.AkunGroup
import snr.keikopos.shared.repository.CoARepository

/** A line of the chart of accounts list: category → group → header → account. */
sealed class CoAGroupedItem {
    data class CategoryHeader(val category: String) : CoAGroupedItem()
    data class GroupHeader(val group: AkunGroup) : CoAGroupedItem()
    data class HeaderItem(val header: AkunHeaderEntity) : CoAGroupedItem()
    data class AkunItem(val akun: AkunEntity) : CoAGroupedItem()
}

/** Balance-sheet groups (asset, liability, equity) and profit-and-loss groups. */
fun categoryOf(group: AkunGroup): String = if (group.categoryId <= 3) "NERACA" else "LABA RUGI"

class CoAViewModel(private val repo: CoARepository) {
    private val db get() = DatabaseHelper.database

    /** The header or account being edited in the form; a header with id 0 or an account with a blank code is new. */
    var editingHeader by mutableStateOf<AkunHeaderEntity?>(null)
    var editingAkun by mutableStateOf<AkunEntity?>(null)
    var message by mutableStateOf<String?>(null)
    /**
     * Coroutines from [launch] run on the main dispatcher, so the state writes in the save and
     * delete methods happen there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /** Runs a save or delete off the row click; its error text, if any, becomes [message]. */
    fun launch(block: suspend () -> String?) { scope.launch { message = block() } }

    /**
     * groupBy keeps encounter order, so categories come in the order their first group appears and
     * groups keep repository order. Headers sort by kode, with null as empty, and accounts sort by
     * kode. A header whose groupId matches no group, or an account whose headerId matches no
     * header, is left out. Example: groups with categoryId 1 and 4 give NERACA, then LABA RUGI.
     */
    val items: Flow<List<CoAGroupedItem>> = combine(repo.getAllGroups(), repo.getAllHeaders(), repo.getAllAkun()) { groups, headers, akun ->
        buildList {
            groups.groupBy(::categoryOf).forEach { (cat, gs) ->
                add(CoAGroupedItem.CategoryHeader(cat))
                gs.forEach { g ->
                    add(CoAGroupedItem.GroupHeader(g))
                    headers.filter { it.groupId == g.id }.sortedBy { it.kode ?: "" }.forEach { h ->
                        add(CoAGroupedItem.HeaderItem(h))
                        akun.filter { it.headerId == h.id }.sortedBy { it.kode }.forEach { add(CoAGroupedItem.AkunItem(it)) }
                    }
                }
            }
        }
    }

    /**
     * Passing null opens a blank header form. Opening either form closes the other, so at most one
     * of the two is non-null.
     */
    fun startEditHeader(header: AkunHeaderEntity?) { editingHeader = header ?: AkunHeaderEntity(0, "", "", 1); editingAkun = null }
    fun startEditAkun(akun: AkunEntity?) { editingAkun = akun ?: AkunEntity("", 0, ""); editingHeader = null }
    fun cancelEdit() { editingHeader = null; editingAkun = null }

    /** Saves a header; returns an error text, or null when saved. */
    suspend fun saveHeader(header: AkunHeaderEntity): String? {
        if (header.nama.isBlank()) return "Nama header wajib diisi"
        // A new header gets one more than the highest id returned: ids 1, 2 and 5 give 6, and an
        // empty table gives 1. An existing id is kept. isDeleted is forced to 0, so saving also
        // restores a deleted header.
        val id = if (header.id == 0) (db.akunHeaderDao().selectAllList().maxOfOrNull { it.id } ?: 0) + 1 else header.id
        db.akunHeaderDao().upsert(header.copy(id = id, isDeleted = 0))
        editingHeader = null; editingAkun = null
        return null
    }

    /** Deletes a header that holds no accounts. */
    suspend fun deleteHeader(header: AkunHeaderEntity): String? {
        // Only accounts not yet deleted block the delete. The header itself is only flagged
        // deleted, matched by its id as text.
        if (db.akunDao().selectAllList().any { it.headerId == header.id && it.isDeleted == 0 }) return "Header masih memiliki akun"
        db.akunHeaderDao().setDeleted(header.id.toString(), 1)
        return null
    }

    suspend fun saveAkun(akun: AkunEntity): String? {
        // Both checks run before any write, so a refused account leaves the form open for
        // correction.
        if (akun.kode.isBlank() || akun.nama.isBlank()) return "Kode dan nama akun wajib diisi"
        if (akun.headerId == 0) return "Pilih header akun"
        repo.saveAkun(akun.copy(isDeleted = 0))
        editingHeader = null; editingAkun = null
        return null
    }

    suspend fun deleteAkun(akun: AkunEntity): String? {
        // An account that any journal line not deleted references by kode is kept; otherwise it is
        // flagged deleted rather than removed.
        if (db.jurnalDetailDao().selectAllList().any { it.kodeAkun == akun.kode && it.isDeleted == 0 }) return "Akun sudah dipakai di jurnal"
        db.akunDao().setDeleted(akun.kode, 1)
        editingHeader = null; editingAkun = null
        return null
    }
}

/** Row actions of the list (the list's item content takes them as () -> Unit). */
class HeaderEditAction(private val viewModel: CoAViewModel, private val item: CoAGroupedItem.HeaderItem) : () -> Unit {
    override fun invoke() = viewModel.startEditHeader(item.header)
}

class HeaderDeleteAction(private val viewModel: CoAViewModel, private val item: CoAGroupedItem.HeaderItem) : () -> Unit {
    /**
     * Runs through [CoAViewModel.launch], so the "Header masih memiliki akun" refusal becomes the
     * view model's message.
     */
    override fun invoke() = viewModel.launch { viewModel.deleteHeader(item.header) }
}

class AkunAction(private val viewModel: CoAViewModel, private val item: CoAGroupedItem.AkunItem) : () -> Unit {
    override fun invoke() = viewModel.startEditAkun(item.akun)
}
