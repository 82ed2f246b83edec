/*
 * Renders one row of a grouped chart-of-accounts list and picks the row by CoAGroupedItem subtype;
 * header and account rows also get actions built from the view model and the item.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CoAItemContent(items: List<CoAGroupedItem>, viewModel: CoAViewModel, index: Int) {
        // index must lie within the bounds of items, or this throws IndexOutOfBoundsException.
        val item = items[index]

        when (item) {
            is CoAGroupedItem.CategoryHeader -> CategoryHeaderRow(category = item.category)
            is CoAGroupedItem.GroupHeader -> GroupHeaderRow(group = item.group)

            is CoAGroupedItem.HeaderItem -> {
                val header = item.header

                // Keying remember on viewModel and item keeps the same action instances across
                // recompositions and creates new ones only when either key changes.
                val onEdit = remember(viewModel, item) { HeaderEditAction(viewModel, item) }
                val onDelete = remember(viewModel, item) { HeaderDeleteAction(viewModel, item) }

                HeaderRow(
                    header = header,
                    onEdit = onEdit,
                    onDelete = onDelete
                )
            }

            is CoAGroupedItem.AkunItem -> {
                val akun = item.akun

                // ✅ Stable lambda: tidak capture parameter composable, dan key-nya cukup (viewModel, item)
                val onClick = remember(viewModel, item) { AkunAction(viewModel, item) }

                AkunRow(
                    akun = akun,
                    onClick = onClick
                )
            }
        }
    }
