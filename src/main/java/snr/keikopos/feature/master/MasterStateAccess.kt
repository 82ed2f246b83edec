package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity

// Reads and writes of the screens' state holders, under the names the action pieces call them.
internal fun <T> setShowListDialog(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setIsEdit(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setUserItem(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHeaderExpanded(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setBiayaItem(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setSelectedHeader(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setKodeSuffix(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setToastLevel(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setEdcItem(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setEdcSuffix(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setIsProcessing(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> getBiayaHeaders(s: State<T>): T = s.value
internal fun <T> getEdcSuffix(s: State<T>): T = s.value
internal fun <T> getEdcItem(s: State<T>): T = s.value
internal fun <T> getIsEdit(s: State<T>): T = s.value
internal fun isWideScreen(s: State<Boolean>): Boolean = s.value
internal fun readIsWideScreen(s: State<Boolean>): Boolean = s.value

/** EDC accounts sit under "111102"; the suffix is one more than the highest in use, 4 digits. */
internal fun computeNextSuffix(allAkun: MutableState<List<AkunEntity>>): String =
    nextKode(EDC_PREFIX, allAkun.value.map { it.kode }).drop(EDC_PREFIX.length)

/** Next free suffix under the header [headerId] (its id is the first 6 characters of a kode). */
internal fun computeNextSuffix(allAkun: MutableState<List<AkunEntity>>, headerId: Int): String =
    nextKode(headerId.toString(), allAkun.value.map { it.kode }).drop(headerId.toString().length)

internal const val EDC_PREFIX = "111102"

internal suspend fun showSaveSuccessSnackbar(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) {
    snackbarHostState.showSnackbar(if (isEdit.value) "Berhasil Memperbarui Data Biaya" else "Berhasil Menyimpan Data Biaya")
}
