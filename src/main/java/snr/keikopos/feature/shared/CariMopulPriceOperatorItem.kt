/*
 * Renders one operator button in a lazy filter row. The operator at index is shown as a filled
 * primary button when it equals selectedOperator, and otherwise as an outlined button tinted by
 * pickColorForKey. Each click handler receives the shared filter, search, type, list, refresh and
 * selection states, so choosing or clearing an operator can update all of them together.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.repository.MopulPrepaidRepository

/**
 * Item operator pada filter operator.
 * Operator yang sedang dipilih tampil sebagai tombol penuh untuk menonaktifkan filter,
 * operator lain tampil sebagai tombol outline untuk memilihnya.
 */
internal class CariMopulPriceOperatorItem(
    val items: List<String>,
    val scope: CoroutineScope,
    val mopulRepo: MopulPrepaidRepository,
    val selectedOperator: MutableState<String?>,
    val isRefreshing: MutableState<Boolean>,
    val tipeList: MutableState<List<String>>,
    val searchInput: MutableState<String>,
    val selectedTipe: MutableState<String>,
    val operatorList: MutableState<List<String>>,
    val mopulList: MutableState<List<MoPulPricelistModel>>,
    val selectedIndex: MutableIntState,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val op = items[index]
        // The tint is computed for every row, although only the outlined branch uses it.
        val bg = pickColorForKey(op)
        // A null selectedOperator matches no operator, so every row then shows the outlined style.
        val isSelected = selectedOperator.value == op
        if (isSelected) {
            CustomButton(
                text = op,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                contentDescription = "Nonaktifkan filter operator $op",
                onClick = remember(scope, mopulRepo) {
                    // The key is only scope and mopulRepo because the clearing handler does not
                    // take op. The state holders passed in are the same objects for the life of
                    // this instance.
                    deselectOperatorAction(
                        selectedOperator, scope, mopulRepo,
                        isRefreshing, tipeList, searchInput, selectedTipe,
                        operatorList, mopulList, selectedIndex,
                    )
                }
            )
        } else {
            CustomOutlinedButton(
                text = op,
                containerColor = bg,
                onClick = remember(op, scope, mopulRepo) {
                    // Here op is part of the key, so a lazy slot reused for a different operator
                    // gets a handler that selects that operator rather than the previous one.
                    operatorAction(
                        op, selectedOperator, scope, mopulRepo,
                        isRefreshing, tipeList, searchInput, selectedTipe,
                        operatorList, mopulList, selectedIndex,
                    )
                }
            )
        }
    }
}
