/*
 * Covers purchase flows beyond a plain purchase: editing a saved purchase, supervisor-approved
 * deletion and undeletion, and spreadsheet and CSV imports. It also covers a supplier advance with
 * a new shipping company, and a selling-price update from a cart line. Each test builds the view
 * model, lets its start-up coroutines settle, and calls settle after every asynchronous action
 * before reading state or the database. Stock is summed over all of an item's locations, and the
 * payable is supplier S1's saldoAkhir, so both are checked after saves, deletes and undeletes.
 * Access rights sit on the shared session singleton, so tests that set them put null back at the
 * end.
 */
package snr.keikopos.purchase

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.pembelian.UNIT_IMPORT_COLUMNS
import snr.keikopos.feature.transaksi.pembelian.addItem
import snr.keikopos.feature.transaksi.pembelian.confirmUnitImport
import snr.keikopos.feature.transaksi.pembelian.importExcelFaktur
import snr.keikopos.feature.transaksi.pembelian.importUnitExcel
import snr.keikopos.feature.transaksi.pembelian.onOcrAddBarangSave
import snr.keikopos.feature.transaksi.pembelian.onQtyChange
import snr.keikopos.feature.transaksi.pembelian.parseUnitWorkbook
import snr.keikopos.feature.transaksi.pembelian.saveExpedisiBaru
import snr.keikopos.feature.transaksi.pembelian.onCartUpdateHargaSave
import snr.keikopos.feature.transaksi.pembelian.onCartUpdateHargaInput
import snr.keikopos.feature.transaksi.pembelian.showCartUpdateHargaDialog
import snr.keikopos.feature.transaksi.pembelian.showOcrAddBarangDialog
import snr.keikopos.feature.transaksi.pembelian.unit.UnitTemplateBytes
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PembelianExtrasTest : PurchaseTestBase() {
    private val session get() = SessionManager.getInstance()
    private fun newVm() = PembelianViewModel(RepositorySwitcher(), session).also { settle(it.viewModelScope) }
    /**
     * Adds the stock rows of every location, so a transfer between locations would not change the
     * total.
     */
    private fun stok(kode: String) = runBlocking { db.stockDao().selectByKode(kode).sumOf { it.stok } }
    private fun saldo() = runBlocking { db.supplierDao().selectByKode("S1")!!.saldoAkhir }

    /** A credit purchase of [qty] B2 (HPP 2000) from S1 with nothing paid; returns its number. */
    private fun PembelianViewModel.buyOnCredit(qty: Double): String {
        selectSupplier(SupplierModel(kode = "S1", nama = "PT Maju"))
        onBarcodeScanned("B2"); settle(viewModelScope)
        onQtyChange(qty); addItem()
        // The number is read before saving because a completed save gives the head a new one.
        val noTrx = state.beliHead.noTrx
        savePembelian { _, _, _ -> }
        settle(viewModelScope)
        return noTrx
    }

    @Test
    fun `an edited purchase saved again keeps its date and moves stock and payable to the new quantity`() {
        // Admin rights including Editing are set on the shared session for this test.
        session.currentHakAkses = HakAksesEntity("A", "ADMIN", "Pembelian,Editing")
        val vm = newVm()
        val noTrx = vm.buyOnCredit(5.0)
        // Bought on an earlier day: the history lists it under a custom period
        runBlocking { db.beliDao().upsert(db.beliDao().selectByNoTrx(noTrx)!!.copy(tanggal = "2024-01-15 10:00:00")) }
        // The dates are set before Custom is chosen, and January 2024 covers the backdated
        // purchase.
        vm.onStartDateChange("2024-01-01"); vm.onEndDateChange("2024-01-31"); vm.onDateFilterChange("Custom")
        // Switching views loads the history, which then has to settle.
        vm.toggleView(); settle(vm.viewModelScope)
        val head = vm.state.historyResult!!.items!!.single()
        // Details are loaded per head and kept under its id.
        vm.openDetail(head); settle(vm.viewModelScope)
        assertEquals(listOf(5.0), vm.state.historyDetails[head.id]!!.map { it.qty })
        // Editing loads the purchase back under its own number.
        vm.editHistory(head); settle(vm.viewModelScope)
        assertEquals(noTrx, vm.state.beliHead.noTrx)
        // The cart line is changed directly in state to 3 × 2000 = 6000.
        vm.state = vm.state.copy(cartItems = vm.state.cartItems.map { it.copy(qty = 3.0, subTotal = 6000.0) })
        assertTrue(vm.prepareValidate())
        vm.savePembelian { _, _, _ -> }
        settle(vm.viewModelScope)
        // Stock and payable follow the new quantity (3 and 6000), not 5 + 3. The detail rows are
        // replaced and the backdated timestamp stays.
        assertEquals(3.0, stok("B2"))
        assertEquals(6000.0, saldo())
        runBlocking { assertEquals(listOf(3.0), db.beliDao().selectDetailsByNoTrx(noTrx).map { it.qty }) }
        runBlocking { assertEquals("2024-01-15 10:00:00", db.beliDao().selectByNoTrx(noTrx)!!.tanggal) }
        session.currentHakAkses = null
    }

    @Test
    fun `delete asks a supervisor and takes stock and payable out, undelete puts them back`() {
        runBlocking {
            // A supervisor with Editing and password rahasia is the user the approval dialog
            // offers; the cashier set below has Pembelian only.
            db.userDao().upsert(UserEntity("U1", "SPV", "SPV", "rahasia", "SUPERVISOR"))
            db.hakAksesDao().upsert(HakAksesEntity("H1", "SUPERVISOR", "Pembelian,Editing"))
        }
        session.currentHakAkses = HakAksesEntity("K", "KASIR", "Pembelian")
        val vm = newVm()
        vm.buyOnCredit(4.0)
        vm.toggleView(); settle(vm.viewModelScope)
        val head = vm.state.historyResult!!.items!!.single()

        // Without Editing the delete doesn't run, and the approval dialog opens with SPV selected.
        vm.deleteHistory(head); settle(vm.viewModelScope)
        assertTrue(vm.state.authState.showAuthDialog)
        assertEquals("SPV", vm.state.authState.selectedAuthUser?.userName)
        // A wrong password sets an error and deletes nothing, so stock stays 4.
        vm.onAuthPasswordChange("salah"); vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authError)
        assertEquals(4.0, stok("B2"))
        // The right password deletes: stock 4 drops to 0, payable 8000 drops to 0, and the row
        // stays listed with isDeleted 1.
        vm.onAuthPasswordChange("rahasia"); vm.confirmAuth(); settle(vm.viewModelScope)
        assertEquals(0.0, stok("B2"))
        assertEquals(0.0, saldo())
        assertEquals(1, vm.state.historyResult!!.items!!.single().isDeleted)

        // With Editing on the session, undelete runs without a dialog and restores 4 units and 4 ×
        // 2000 = 8000 payable.
        session.currentHakAkses = HakAksesEntity("A", "ADMIN", "Editing")
        vm.undeleteHistory(head); settle(vm.viewModelScope)
        assertEquals(4.0, stok("B2"))
        assertEquals(8000.0, saldo())
        assertEquals(0, vm.state.historyResult!!.items!!.single().isDeleted)
        session.currentHakAkses = null
    }

    /**
     * Writes the header to row 0 and each list to the next row. Every call writes units.xlsx in
     * the test folder, replacing the previous one.
     */
    private fun workbook(columns: List<String>, vararg rows: List<Any>): String {
        val file = File(dir, "units.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            val header = sheet.createRow(0)
            columns.forEachIndexed { i, c -> header.createCell(i).setCellValue(c) }
            rows.forEachIndexed { r, values ->
                val row = sheet.createRow(r + 1)
                // Numbers become numeric cells and everything else, empty strings included,
                // becomes string cells.
                values.forEachIndexed { i, v -> if (v is Number) row.createCell(i).setCellValue(v.toDouble()) else row.createCell(i).setCellValue(v.toString()) }
            }
            file.outputStream().use { wb.write(it) }
        }
        return file.path
    }

    @Test
    fun `the template holds the importer's columns, and two serials go onto the item's row`() {
        // The bundled template is written out, and its header row must equal UNIT_IMPORT_COLUMNS
        // in order.
        val template = File(dir, "template.xlsx").apply { writeBytes(UnitTemplateBytes.decode()) }
        assertEquals(UNIT_IMPORT_COLUMNS, XSSFWorkbook(template).use { wb -> wb.getSheetAt(0).getRow(0).map { it.stringCellValue } })

        val path = workbook(UNIT_IMPORT_COLUMNS,
            listOf("DO-1", "PT Maju", "", "B1", "Sabun", 1000, 0, "", "Roll A", "R-001", 25, 1500),
            listOf("", "", "", "", "", "", "", "", "Roll B", "R-002", 30, ""))
        val vm = newVm()
        vm.importUnitExcel(path)
        assertTrue(vm.state.showUnitImportPreview)
        assertEquals(listOf("R-001", "R-002"), vm.state.textileImportData!!.units.map { it.barcode })
        // Only confirming the preview puts the line and its units into the cart.
        vm.confirmUnitImport(); settle(vm.viewModelScope)
        val line = vm.state.cartItems.single()
        assertEquals("B1", line.kodeBarang)
        assertEquals(55.0, line.qty)
        assertEquals(listOf("R-001", "R-002"), vm.state.cartUnits[0]!!.map { it.barcode })
    }

    @Test
    fun `a unit workbook without a column is refused with the missing names`() {
        // Subtracting from UNIT_IMPORT_COLUMNS leaves every column except Barcode.
        val path = workbook(UNIT_IMPORT_COLUMNS - "Barcode", listOf("DO-1"))
        // The parser throws with the missing names, while the view model reports an Error toast
        // and shows no preview.
        val e = assertFailsWith<IllegalArgumentException> { parseUnitWorkbook(path) }
        assertEquals("Kolom tidak ditemukan: Barcode", e.message)
        val vm = newVm()
        vm.importUnitExcel(path)
        assertEquals(ToastLevel.Error, vm.state.toastLevel)
        assertFalse(vm.state.showUnitImportPreview)
    }

    @Test
    fun `invoice lines from a workbook are matched, and an unknown one is added as a new item`() {
        // The quoted name contains a comma and the quoted price 1.100 is read as 1100. The second
        // line has no barcode, so it can't be matched.
        val csv = File(dir, "faktur.csv").apply { writeText("barcode,nama,qty,harga\nB1,\"Sabun, wangi\",2,\"1.100\"\n,Sampo Baru,3,5000\n") }
        val vm = newVm()
        vm.importExcelFaktur(csv.path); settle(vm.viewModelScope)
        // The unmatched line is checked by its name because its code is not a fixed value.
        assertEquals(listOf("B1", "Sampo Baru"), vm.state.cartItems.map { it.kodeBarang?.takeIf { k -> k == "B1" } ?: it.namaBarang })
        assertEquals(listOf(true, false), vm.state.ocrItems.map { it.matched })
        assertEquals(listOf(2.0 to 1100.0, 3.0 to 5000.0), vm.state.ocrItems.map { it.qty to it.hargaSatuan })
        // Status true is not enough while a line is still unmatched, so validation fails.
        vm.onStatusChange(true)
        assertFalse(vm.prepareValidate())

        vm.showOcrAddBarangDialog(1)
        vm.onOcrAddBarangSave(BarangModel(nama = "Sampo Baru", satuan = "BTL", hpp = 5000.0, harga = 6500.0)); settle(vm.viewModelScope)
        val kode = vm.state.cartItems[1].kodeBarang!!
        runBlocking { assertEquals("Sampo Baru", db.barangDao().selectByKode(kode)!!.nama) }
        assertTrue(vm.state.ocrUnmatchedKodes.isEmpty())
        assertTrue(vm.prepareValidate())
    }

    @Test
    fun `a supplier advance pays part of the purchase, and a new shipping company is saved and chosen`() {
        // An advance of 5000 for S1, none of it used yet.
        runBlocking { db.uangMukaSupplierDao().upsert(snr.keikopos.db.entities.UangMukaSupplierEntity(id = "UM1", noTrx = "UM-1", kodeSupplier = "S1", nominal = 5000.0, sisa = 5000.0)) }
        val vm = newVm()
        // Saving a new shipping company also selects it.
        vm.onExpedisiBaruChange("JNE")
        vm.saveExpedisiBaru(); settle(vm.viewModelScope)
        assertEquals("JNE", vm.state.listExpedisi.single { it.id == vm.state.selectedExpedisiId }.namaExpedisi)
        vm.selectSupplier(SupplierModel(kode = "S1", nama = "PT Maju")); settle(vm.viewModelScope)
        vm.toggleUangMuka(vm.state.availableUangMuka.single().id)
        vm.onBarcodeScanned("B2"); settle(vm.viewModelScope)
        vm.onQtyChange(4.0); vm.addItem()
        val noTrx = vm.state.beliHead.noTrx
        // 4 × 2000 = 8000, of which the advance pays 5000 as nonTunai and 3000 stays due. The
        // advance's remainder drops to 0.
        vm.saveTransaction(); settle(vm.viewModelScope)
        runBlocking {
            val head = db.beliDao().selectByNoTrx(noTrx)!!
            assertEquals(5000.0, head.nonTunai)
            assertEquals(3000.0, head.sisa)
            assertEquals(vm.state.listExpedisi.single().id, head.expedisiId)
            assertEquals(0.0, db.uangMukaSupplierDao().selectById("UM1")!!.sisa)
        }
    }

    @Test
    fun `the selling price of a cart line is updated per base unit`() {
        val vm = newVm()
        vm.onBarcodeScanned("B2"); settle(vm.viewModelScope)
        // The line is entered as a BOX of 12 base units costing 24000.
        vm.state = vm.state.copy(konversi = 12.0, satuan2 = "BOX", inputHPP = 24000.0)
        vm.addItem()
        vm.showCartUpdateHargaDialog(0); settle(vm.viewModelScope)
        assertTrue(vm.state.showCartUpdateHarga)
        // The dialog works in the line's unit, and 31200 is 12 × 2600.
        assertEquals("31200", vm.state.cartUpdateHargaJualInput)
        vm.onCartUpdateHargaInput("36000")
        // 36000 per BOX is stored on B2 as 36000 / 12 = 3000 per base unit.
        vm.onCartUpdateHargaSave(); settle(vm.viewModelScope)
        assertFalse(vm.state.showCartUpdateHarga)
        runBlocking { assertEquals(3000.0, db.barangDao().selectByKode("B2")!!.harga) }
    }
}
