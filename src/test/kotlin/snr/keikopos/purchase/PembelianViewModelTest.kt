/*
 * Tests the purchase view model's core flows: saving a credit purchase with price updates,
 * validation refusals and unit conversion. It also covers the edit sheet in Compose, tax and
 * acquisition-cost arithmetic, label printing, and variant, batch and serial tracking. Items come
 * in through enter, which follows scan, quantity, optional purchase price and add. enter calls
 * settle after the lookup and after the add because both finish in coroutines. Pure calculations
 * on PembelianState and the pricing helpers are checked against hand-worked numbers, while the
 * flows end in a save and read the database.
 */
package snr.keikopos.purchase

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.pembelian.EditPembelianItemModal
import snr.keikopos.feature.transaksi.pembelian.PembelianState
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.pembelian.addItem
import snr.keikopos.feature.transaksi.pembelian.addWithoutUpdate
import snr.keikopos.feature.transaksi.pembelian.openEditItem
import snr.keikopos.feature.transaksi.pembelian.saveEditItem
import snr.keikopos.feature.transaksi.pembelian.addUnitToCart
import snr.keikopos.feature.transaksi.pembelian.onUnitInputQtyChange
import snr.keikopos.feature.transaksi.pembelian.onUnitInputBarcodeChange
import snr.keikopos.feature.transaksi.pembelian.toggleUnitExpand
import snr.keikopos.feature.transaksi.pembelian.openBatchDialog
import snr.keikopos.feature.transaksi.pembelian.selectVarian
import snr.keikopos.feature.transaksi.pembelian.addVarianBaru
import snr.keikopos.feature.transaksi.pembelian.hitungAlokasiBiayaPerolehan
import snr.keikopos.feature.transaksi.pembelian.onHPPChange
import snr.keikopos.feature.transaksi.pembelian.onQtyChange
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.runScreenTest
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class PembelianViewModelTest : PurchaseTestBase() {
    private fun newVm() = PembelianViewModel(RepositorySwitcher(), SessionManager.getInstance()).also { settle(it.viewModelScope) }

    /**
     * The lookup must settle before the quantity and price are set, since they apply to the item
     * it loads.
     */
    private fun PembelianViewModel.enter(kode: String, qty: Double, hpp: Double? = null) {
        onBarcodeScanned(kode)
        settle(viewModelScope)
        onQtyChange(qty)
        hpp?.let { onHPPChange(it) }
        addItem()
        settle(viewModelScope)
    }

    @Test
    fun `a credit purchase saves with its number, raises stock, applies the accepted price and records the payable`() {
        val vm = newVm()
        // The number is captured before the save, which gives the head a new one.
        val noTrx = vm.state.beliHead.noTrx
        vm.selectSupplier(SupplierModel(kode = "S1", nama = "PT Maju"))
        settle(vm.viewModelScope)

        vm.enter("B1", 10.0, hpp = 1200.0)
        // New HPP 1200 + old margin 500; the GROSIR type keeps its 300 over the old HPP
        assertTrue(vm.state.showPriceUpdateModal)
        assertEquals(1700.0, vm.state.newHargaJual)
        assertEquals(mapOf("GROSIR" to 1500.0), vm.state.newHargaCustomerMap)
        // The suggested 1700 is overridden with 1750 before the update is saved.
        vm.onHargaJualChange("1750")
        vm.savePriceUpdate()
        settle(vm.viewModelScope)
        // B2 keeps its stored 2000, so 10 × 1200 + 5 × 2000 = 22000.
        vm.enter("B2", 5.0)
        assertEquals(2, vm.state.cartItems.size)
        assertEquals(22000.0, vm.state.getGrandTotal())

        // Status false makes it a credit purchase, with 2000 paid now and the rest due one month
        // out.
        vm.onStatusChange(false)
        vm.onBayarChange("2000")
        vm.onJatuhTempoOptionChange("1_BULAN")
        assertTrue(vm.prepareValidate())
        vm.savePembelian { _, _, _ -> }
        settle(vm.viewModelScope)

        runBlocking {
            val head = db.beliDao().selectByNoTrx(noTrx)!!
            assertEquals(22000.0, head.total)
            // 22000 - 2000 = 20000 stays due.
            assertEquals(20000.0, head.sisa)
            assertEquals(java.time.LocalDate.now().plusMonths(1).toString(), head.jTempo)
            assertEquals(listOf(10.0, 5.0), db.beliDao().selectDetailsByNoTrx(noTrx).map { it.qty })
            // B1 may hold stock at other locations, so only the TK row is read.
            assertEquals(10.0, db.stockDao().selectByKode("B1").single { it.lokasi == "TK" }.stok)
            assertEquals(5.0, db.stockDao().selectByKode("B2").single().stok)
            val b1 = db.barangDao().selectByKode("B1")!!
            assertEquals(1200.0, b1.hpp)
            assertEquals(1750.0, b1.harga)
            assertEquals(1500.0, db.barangHargaCustomerDao().selectByBarang("B1").single().harga)
            // The supplier's balance and its unpaid invoices both carry the 20000 left.
            assertEquals(20000.0, db.supplierDao().selectByKode("S1")!!.saldoAkhir)
            assertEquals(listOf(noTrx), RepositorySwitcher().hutangRepository.getUnpaidInvoices("S1").map { it.noTrx })
        }
        // A completed save empties the cart, moves to a new number and keeps the saved lines.
        assertTrue(vm.state.cartItems.isEmpty())
        assertNotEquals(noTrx, vm.state.beliHead.noTrx)
        assertEquals(listOf("B1", "B2"), vm.state.lastSavedItems.map { it.kodeBarang })
    }

    @Test
    fun `a purchase without a supplier or with a zero qty is refused`() {
        val vm = newVm()
        assertFalse(vm.prepareValidate()) // empty cart
        vm.enter("B2", 1.0)
        assertFalse(vm.prepareValidate()) // on credit from the general supplier "000"
        assertEquals(ToastLevel.Warning, vm.state.toastLevel)
        vm.onStatusChange(true)
        assertTrue(vm.prepareValidate())
        // A blank supplier code is refused even when the purchase is not on credit.
        vm.state = vm.state.copy(beliHead = vm.state.beliHead.copy(kodeSupplier = ""))
        assertFalse(vm.prepareValidate())
        vm.selectSupplier(SupplierModel(kode = "S1", nama = "PT Maju"))
        // A zero-quantity line is refused with its own message.
        vm.enter("B1", 0.0)
        assertFalse(vm.prepareValidate())
        assertEquals("Qty barang harus lebih dari 0", vm.state.toastMessage)
    }

    @Test
    fun `a purchase unit is converted to the base unit`() {
        // A BOX tier with qtyMin 12 makes one BOX worth 12 base units; its harga of 30000 plays no
        // part in the cost below.
        runBlocking { db.barangMultiPriceDao().upsert(snr.keikopos.db.entities.BarangMultiPriceEntity("M1", "B2", qtyMin = 12.0, harga = 30000.0, satuan = "BOX")) }
        val vm = newVm()
        vm.onBarcodeScanned("B2")
        settle(vm.viewModelScope)
        vm.onSatuanChange("BOX")
        // Switching to BOX scales the purchase price to 12 × 2000 = 24000.
        assertEquals(24000.0, vm.state.inputHPP)
        vm.onQtyChange(2.0)
        vm.addItem()
        settle(vm.viewModelScope)
        val line = vm.state.cartItems.single()
        // 2 BOX become 24 base units at 2000 each, 48000 in all.
        assertEquals(24.0, line.qty)
        assertEquals(2000.0, line.hpp)
        assertEquals(48000.0, line.subTotal)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a cart line opens in the edit sheet with its values, and Enter on Diskon saves the change into the cart`() = runScreenTest {
        runBlocking { db.barangMultiPriceDao().upsert(snr.keikopos.db.entities.BarangMultiPriceEntity("M1", "B2", qtyMin = 12.0, harga = 30000.0, satuan = "BOX")) }
        val vm = newVm()
        vm.onBarcodeScanned("B2")
        settle(vm.viewModelScope)
        vm.onSatuanChange("BOX"); vm.onQtyChange(2.0); vm.onItemDiscountChange(1000.0); vm.addItem()
        vm.openEditItem(0)
        settle(vm.viewModelScope)
        // The sheet receives the state's edit fields and the view model's handlers, so typing into
        // it updates the view model as the screen would.
        setContent {
            with(vm.state) {
                EditPembelianItemModal(isEditItemVisible, cartItems.getOrNull(editItemIndex), editQtyInput, editHPPInput, editDiscountInput,
                    editSatuanInput, editLokasiInput, listOf("PCS", "BOX"), listOf("TK"), vm::onEditQtyChange, vm::onEditHPPChange,
                    vm::onEditDiscountChange, vm::onEditSatuanChange, vm::onEditLokasiChange, vm::saveEditItem, vm::closeEditItem)
            }
        }
        // In the line's own unit: 2 BOX at 24000, less 1000
        onNodeWithText("Qty").assertTextContains("2.0")
        onNodeWithText("HPP").assertTextContains("24000.0")
        onNodeWithText("Diskon").assertTextContains("1000.0")
        onNodeWithText("Qty").performTextReplacement("3")
        onNodeWithText("Diskon").performTextReplacement("1500")
        // The IME action on Diskon triggers saveEditItem, which closes the sheet.
        onNodeWithText("Diskon").performImeAction()
        waitForIdle()
        // After the UI is idle, settle runs whatever the save launched.
        settle(vm.viewModelScope)
        assertFalse(vm.state.isEditItemVisible)
        val line = vm.state.cartItems.single()
        // 3 BOX are 36 base units at 2000, and 72000 less the 1500 discount gives 70500.
        assertEquals(listOf(36.0, 2000.0, 1500.0, 70500.0), listOf(line.qty, line.hpp, line.subDiscount, line.subTotal))
    }

    @Test
    fun `PPN excluded is added, included is inside the price, none gives no tax`() {
        // Only the bkp 1 line is taxed, 11% of 100000 = 11000, so tax added on top gives 150000 +
        // 11000 = 161000.
        val lines = listOf(BeliDetailModel(subTotal = 100000.0, bkp = 1), BeliDetailModel(subTotal = 50000.0, bkp = 0))
        val st = PembelianState(cartItems = lines, ppnRate = 11.0)
        assertEquals(11000.0, st.getPpnAmount())
        assertEquals(161000.0, st.getTotalBayar())
        // Included tax sits inside the prices, so the total stays 150000.
        assertEquals(150000.0, st.copy(inputTipePpn = "INCLUDED").getTotalBayar())
        assertEquals(0.0, st.copy(inputTipePpn = "NON_PPN").getPpnAmount())
        // 111 with 11% included is 111 / 1.11 = 100 before tax.
        assertEquals(100.0, snr.keikopos.feature.transaksi.pembelian.hitungHppByTipePpn(111.0, "INCLUDED", 11.0), 1e-9)
    }

    @Test
    fun `acquisition cost is spread over the lines by value and raises their HPP`() {
        // The cost is split by share of value: 300 of 400 takes 75 of the 100, and 100 of 400
        // takes 25.
        assertEquals(mapOf(0 to 75.0, 1 to 25.0), hitungAlokasiBiayaPerolehan(listOf(0 to 300.0, 1 to 100.0), 100.0))
        val vm = newVm()
        vm.enter("B1", 10.0, hpp = 1000.0)
        // With one line, all 500 goes to its 10 units, 50 each, so 1000 + 50 = 1050.
        vm.state = vm.state.copy(inputBiayaPerolehan = 500.0)
        vm.onStatusChange(true)
        vm.savePembelian { _, _, _ -> }
        settle(vm.viewModelScope)
        // The save moves the view model to a new number, so the saved one is read from
        // lastSavedItems.
        runBlocking { assertEquals(1050.0, db.beliDao().selectDetailsByNoTrx(vm.state.lastSavedItems.single().noTrx!!).single().hpp) }
    }

    @Test
    fun `labels of the saved items go to the printer with name, price and code`() = runBlocking {
        val printed = StringBuilder()
        // Captures the printed text instead of sending it to a printer.
        val printer = object : snr.keikopos.hardware.PrinterManager {
            override fun printReceipt(printerName: String, text: String) { printed.append(text) }
            override fun printBitmap(printerName: String, data: ByteArray) {}
        }
        val snackbar = androidx.compose.material3.SnackbarHostState()
        val job = launch {
            snr.keikopos.feature.transaksi.pembelian.printBarcodeLabels(RepositorySwitcher(), listOf(BeliDetailModel(kodeBarang = "B1")),
                true, snr.keikopos.hardware.LabelSize.SMALL, snackbar, printer)
        }
        // The snackbar appears once the labels are sent. The job is then cancelled, since showing
        // the snackbar waits for a dismissal that never comes.
        while (snackbar.currentSnackbarData == null) kotlinx.coroutines.delay(10)
        job.cancel()
        // The label has to carry B1's name, the asserted code string and its price 1500 formatted
        // as currency.
        assertTrue(printed.contains("Sabun") && printed.contains("{BB1") && printed.contains(snr.keikopos.global.formatCurrency(1500.0)), printed.toString())
        assertTrue(snackbar.currentSnackbarData!!.visuals.message.startsWith("1 label"))
    }

    @Test
    fun `a new variant, a batch and a serial unit follow the saved line into stock`() {
        val vm = newVm()
        vm.onBarcodeScanned("B2"); settle(vm.viewModelScope)
        // The new variant is created with addToInventory false, so its stock below comes from the
        // saved line alone.
        vm.addVarianBaru(snr.keikopos.feature.shared.VarianBaruData(nama = "Merah", barcode = "B2-M", addToInventory = false)); settle(vm.viewModelScope)
        vm.selectVarian(vm.state.varianOptions.single())
        vm.addItem()
        vm.openBatchDialog(0)
        vm.saveBatch("BT-1", "2027-01-31")
        vm.toggleUnitExpand(0)
        vm.onUnitInputBarcodeChange("SN-1"); vm.onUnitInputQtyChange("2")
        vm.addUnitToCart(0)
        assertEquals(2.0, vm.state.cartItems.single().qty)
        vm.onStatusChange(true)
        vm.savePembelian { _, _, _ -> }
        settle(vm.viewModelScope)
        // The saved 2 reach the variant, batch BT-1, the unit's location TK and the item's total
        // stock.
        runBlocking {
            assertEquals(2.0, db.barangVarianDao().selectByBarcode("B2-M")!!.stok)
            assertEquals(2.0, db.batchStockDao().selectByNoBatch("BT-1")!!.stok)
            assertEquals("TK", db.barangUnitDao().selectByBarcode("SN-1")!!.lokasi)
            assertEquals(2.0, db.stockDao().selectByKode("B2").sumOf { it.stok })
        }
    }

    @Test
    fun `an item entered again at a new purchase price prices the merged line at that price`() {
        val vm = newVm()
        vm.enter("B2", 5.0)
        // As in the credit test, a changed purchase price stops at the price-update prompt, and
        // addWithoutUpdate then adds the line.
        vm.enter("B2", 5.0, hpp = 2400.0)
        vm.addWithoutUpdate()
        settle(vm.viewModelScope)
        val line = vm.state.cartItems.single()
        // All 10 merged units are priced at 2400, giving 24000 and not 5 × 2000 + 5 × 2400 =
        // 22000.
        assertEquals(listOf(10.0, 2400.0, 24000.0), listOf(line.qty, line.hpp, line.subTotal))
    }
}
