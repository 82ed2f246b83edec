/*
 * Gives the sales screen plain top-level functions. Each passes its arguments straight to the
 * matching PenjualanViewModel method and returns that method's result, so callers need only the
 * view model.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.v_BarangModel

// Top-level actions of the sales screen; each forwards to the view model.

fun toggleHistory(viewModel: PenjualanViewModel) = viewModel.toggleHistory()
fun confirmCancel(viewModel: PenjualanViewModel, shouldClose: Boolean) = viewModel.confirmCancel(shouldClose)
fun openPendingList(viewModel: PenjualanViewModel) = viewModel.openPendingList()
fun addFromKodeInput(viewModel: PenjualanViewModel) = viewModel.addFromKodeInput()
fun updateFocusTarget(viewModel: PenjualanViewModel, target: PenjualanState.FocusTarget) = viewModel.updateFocusTarget(target)
fun onSatuanChange(viewModel: PenjualanViewModel, satuan: String) = viewModel.onSatuanChange(satuan)
fun addItemToCart(viewModel: PenjualanViewModel) = viewModel.addItemToCart()
fun onHargaOptionSelected(viewModel: PenjualanViewModel, kode: String, harga: Double) = viewModel.onHargaOptionSelected(kode, harga)
fun onBatchDialogSelect(viewModel: PenjualanViewModel, noBatch: String, tglExpired: String) = viewModel.onBatchDialogSelect(noBatch, tglExpired)
fun resetTransaction(viewModel: PenjualanViewModel) = viewModel.resetTransaction()
fun onEditVarianChange(viewModel: PenjualanViewModel, id: String, label: String) = viewModel.onEditVarianChange(id, label)
fun saveEditItem(viewModel: PenjualanViewModel) = viewModel.saveEditItem()
fun notify(viewModel: PenjualanViewModel, message: String, level: ToastLevel) = viewModel.notify(message, level)
/**
 * The only suspend forwarder, so it must be called from a coroutine.
 */
suspend fun loadTransactions(viewModel: PenjualanViewModel) = viewModel.loadTransactions()
fun onServiceSelect(viewModel: PenjualanViewModel, value: String) = viewModel.onServiceSelect(value)

/**
 * The cast is not checked at runtime. A key or value of another type fails only where
 * onMultipleBarangSelected or its callees use it.
 */
@Suppress("UNCHECKED_CAST")
fun addMultipleBarangs(viewModel: PenjualanViewModel, items: Map<*, *>) =
    viewModel.onMultipleBarangSelected(items as Map<String, Pair<v_BarangModel, Double>>)
