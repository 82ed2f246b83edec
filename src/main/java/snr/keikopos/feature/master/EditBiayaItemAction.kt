/*
 * Click handler that copies a chosen BiayaModel into the edit form state and splits its kode into
 * a header id and a suffix.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.models.BiayaModel

internal class EditBiayaItemAction(private val item: BiayaModel,
    private val biayaItem: MutableState<BiayaModel>, private val isEdit: MutableState<Boolean>,
    private val biayaHeaders: MutableState<List<AkunHeaderEntity>>,
    private val selectedHeader: MutableState<AkunHeaderEntity?>,
    private val kodeSuffix: MutableState<String>, private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>) : () -> Unit {

    /**
     * The first six characters of kode are read as the header id. A non-numeric prefix gives null,
     * so no header matches and null is passed on.
     */
    override operator fun invoke() { setBiayaItem(biayaItem, item); setIsEdit(isEdit, true); val hId = item.kode.take(6).toIntOrNull()
        val header = getBiayaHeaders(biayaHeaders).find { it.id == hId }
        // The suffix is everything after the sixth character. For example, kode "1101020005" gives
        // header id 110102 and suffix "0005". A kode of six or fewer characters gives an empty
        // suffix.
        setSelectedHeader(selectedHeader, header); setKodeSuffix(kodeSuffix, item.kode.drop(6))
        // False is passed to the list dialog state only on narrow screens. On wide screens that
        // state is not touched.
        if (!readIsWideScreen(isWideScreen)) setShowListDialog(showListDialog, false)
    }
}
