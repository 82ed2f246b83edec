/*
 * Wraps reads and writes of the screens' MutableState holders in named helpers, and holds the
 * chart-of-accounts pieces the EDC and Biaya screens share. computeNextSuffix turns the accounts
 * already loaded into the next free suffix, either under the fixed EDC prefix or under a header's
 * own id. ensureHeader creates a header only when it is missing, and retireAkun turns an account
 * inactive without removing it. The two header constants are what ensureHeader inserts.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity

// Reads and writes of the screens' state holders, under the names the action pieces call them.
internal fun <T> setShowListDialog(s: MutableState<T>, v: T) { s.value = v }
/**
 * Each setter writes the holder directly; they differ only in name.
 */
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
/**
 * Each getter returns the holder's current value; inside a composable, reading it subscribes to
 * changes like any State read.
 */
internal fun <T> getBiayaHeaders(s: State<T>): T = s.value
internal fun <T> getEdcSuffix(s: State<T>): T = s.value
internal fun <T> getEdcItem(s: State<T>): T = s.value
internal fun <T> getIsEdit(s: State<T>): T = s.value
internal fun isWideScreen(s: State<Boolean>): Boolean = s.value
internal fun readIsWideScreen(s: State<Boolean>): Boolean = s.value

/** EDC accounts sit under "111102"; the suffix is one more than the highest in use, 4 digits. */
internal fun computeNextSuffix(allAkun: MutableState<List<AkunEntity>>): String =
    nextKode(EDC_PREFIX, allAkun.value.map { it.kode }).drop(EDC_PREFIX.length)

/** Next free suffix under the header [headerId] (its id is the first 6 characters of a kode), over its own accounts. */
internal fun computeNextSuffix(allAkun: MutableState<List<AkunEntity>>, headerId: Int): String =
    nextKode(headerId.toString(), allAkun.value.filter { it.headerId == headerId }.map { it.kode }).drop(headerId.toString().length)

/**
 * Used both as the prefix of every EDC account code and, through toInt, as the id of the EDC
 * header.
 */
internal const val EDC_PREFIX = "111102"

/** The CoA header EDC accounts sit under (a BANK header of ASET) and the expense header of Biaya, made when missing. */
internal val EDC_HEADER = AkunHeaderEntity(EDC_PREFIX.toInt(), EDC_PREFIX, "BANK", 1)
/**
 * Its id is the numeric form of its code, as with EDC_HEADER.
 */
internal val BIAYA_HEADER = AkunHeaderEntity(611101, "611101", "BIAYA", BEBAN_GROUP)

/**
 * Looks the header up by its id as a string and writes it only when none exists, so a header that
 * is already stored is never overwritten.
 */
internal suspend fun ensureHeader(header: AkunHeaderEntity) = DatabaseHelper.database.akunHeaderDao().let { dao ->
    if (dao.selectById(header.id.toString()) == null) dao.upsert(header)
}

/** A deleted EDC or Biaya retires its account: it stays in the CoA for the journals, inactive. */
internal suspend fun retireAkun(kode: String) = DatabaseHelper.database.akunDao().let { dao ->
    dao.selectById(kode)?.let { dao.upsert(it.copy(isActive = 0)) }
}

/**
 * Calls showSnackbar directly, unlike toast: it neither sets the toast level nor dismisses a
 * snackbar already shown, and it suspends until this one is dismissed.
 */
internal suspend fun showSaveSuccessSnackbar(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) {
    snackbarHostState.showSnackbar(if (isEdit.value) "Berhasil Memperbarui Data Biaya" else "Berhasil Menyimpan Data Biaya")
}
