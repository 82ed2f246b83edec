/*
 * Picks the journal head at the given index and draws its row with a click action bound to the
 * view model and the shared selection and visibility states.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember


import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

@Composable
internal fun JurnalHeadItemContent(
    items: List<JurnalHeadEntity>,
    viewModel: JurnalViewModel,
    selectedHead: MutableState<JurnalHeadEntity?>,
    selectedDetails: MutableState<List<JurnalDetailEntity>>,
    showDetail: MutableState<Boolean>,
    index: Int
) {
        val head = items[index]
        // Keyed on head and viewModel only, so the action is rebuilt just when either changes.
        val onClick = remember(head, viewModel) {
            JurnalHeadClickAction(
                head = head,
                viewModel = viewModel,
                selectedHead = selectedHead,
                selectedDetails = selectedDetails,
                showDetail = showDetail
            )
        }
        JurnalHeadRow(head, onClick)
    }
