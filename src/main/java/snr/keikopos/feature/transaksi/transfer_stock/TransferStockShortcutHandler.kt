/*
 * Screen-level keyboard shortcuts for transfer stock, handled only on key-down: Enter confirms the
 * quantity, Escape leaves, Ctrl+B opens batch details and Delete asks to remove a cart line.
 * Ctrl+B and Delete both act on the last cart item and report the key as unhandled when the cart
 * is empty.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import snr.keikopos.data.SessionManager

internal class TransferStockShortcutHandler(
    private val viewModel: TransferStockViewModel,
    private val onBack: () -> Unit,
    private val state: TransferStockState,
    private val sessionManager: SessionManager
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                viewModel.onQtyEnter()
                true
            }
            Key.Escape -> {
                onBack()
                true
            }
            Key.B -> {
                if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                    // A missing company or business type becomes an empty string, which matches no
                    // listed type, so Ctrl+B is not consumed.
                    val tipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
                    if (tipeUsaha in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
                        // With three cart items, this opens the batch dialog for index 2.
                        viewModel.openBatchDialog(state.cartItems.size - 1)
                        true
                    } else false
                } else false
            }
            Key.Delete -> {
                if (state.cartItems.isNotEmpty()) {
                    viewModel.confirmDelete(state.cartItems.size - 1)
                    true
                } else false
            }
            else -> false
        }
    }
}
