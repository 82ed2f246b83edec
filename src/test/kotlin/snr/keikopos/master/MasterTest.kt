/*
 * Exercises the master-data screen actions against the test database. They cover adding, editing,
 * refusing and deleting types, locations, suppliers, customers, customer types, users and access
 * levels. Items are tested with their opening stock, batches, multi prices and units, along with
 * company data, EDC and expense accounts and the item picker's paging. Most actions return an
 * outcome with an ok flag, level and message, which is compared against the exact user-facing
 * text. EDC and expense saves report through a snackbar instead, so withSnackbar records each
 * message shown and dismisses it so later ones can appear.
 */
package snr.keikopos.master

import snr.keikopos.data.DataTestBase
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.BiayaDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.master.*
import snr.keikopos.feature.shared.loadPagedDataPage
import snr.keikopos.feature.shared.stockLine
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.EDCModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.UsersModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BiayaRepository
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.StockPerLokasi
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MasterTest : DataTestBase() {
    /** Runs [block] while every snackbar it shows is noted and dismissed at once. */
    private fun withSnackbar(block: suspend CoroutineScope.(SnackbarHostState, MutableList<String>) -> Unit) = runBlocking {
        val host = SnackbarHostState()
        val shown = mutableListOf<String>()
        // Polls every 2 ms and dismisses whatever is showing. A snackbar host shows one message at
        // a time, and a later show waits until the current one is gone.
        val dismisser = launch {
            while (true) {
                host.currentSnackbarData?.let { shown += it.visuals.message; it.dismiss() }
                delay(2)
            }
        }
        block(host, shown)
        // Gives the poller time to record a snackbar shown by the block's last step before it is
        // cancelled.
        delay(20)
        dismisser.cancel()
    }

    @Test
    fun `jenis is added, edited and soft deleted through the screen's actions`() = runBlocking {
        // The second save, with isEdit true, updates the same code instead of adding a row.
        assertTrue(saveJenis(JenisModel("MKN", "Makanan"), isEdit = false).ok)
        assertTrue(saveJenis(JenisModel("MKN", "Makanan Ringan"), isEdit = true).ok)
        assertEquals(listOf("Makanan Ringan"), loadJenis().map { it.nama })
        assertTrue(deleteJenis(JenisModel("MKN")).ok)
        assertTrue(loadJenis().isEmpty())
        // Delete is soft: the row stays in the table marked deleted, and load hides it.
        assertEquals(1, db.jenisDao().selectAllList().single().isDeleted)
    }

    @Test
    fun `a duplicate kode and an empty name are refused with the program's messages`() = runBlocking {
        saveLokasi(LokasiEntity("", "TK", "Toko"), isEdit = false)
        // A refused duplicate returns a Warning, and the first location's row is left unchanged,
        // as checked below.
        assertEquals(Outcome(ToastLevel.Warning, "Kode TK sudah digunakan"), saveLokasi(LokasiEntity("", "TK", "Gudang"), false))
        // A name that is only a space counts as empty.
        assertEquals("Nama tidak boleh kosong", saveSupplier(SupplierEntity("", "SPL0001", " "), false).message)
        assertEquals("Kode tidak boleh kosong", saveJenis(JenisModel("", "Minuman"), false).message)
        assertEquals("Toko", loadLokasi().single().nama)
        assertTrue(deleteLokasi(LokasiEntity("", "TK")).ok)
        assertTrue(loadLokasi().isEmpty())
    }

    @Test
    fun `supplier and customer get the next code on an empty kode`() = runBlocking {
        val supplier = mutableStateOf(SupplierEntity("", ""))
        val isEdit = mutableStateOf(true)
        // An empty kode gets the next free supplier code and switches to add mode. After one save
        // the next code is SPL0002, while a kode that already exists loads that record and
        // switches to edit.
        checkSupplier(supplier, isEdit)
        assertEquals("SPL0001", supplier.value.kode)
        assertFalse(isEdit.value)
        saveSupplier(supplier.value.copy(nama = "PT Sumber"), false)
        supplier.value = SupplierEntity("", ""); checkSupplier(supplier, isEdit)
        assertEquals("SPL0002", supplier.value.kode)
        supplier.value = SupplierEntity("", "SPL0001"); checkSupplier(supplier, isEdit)
        assertEquals("PT Sumber", supplier.value.nama)
        assertTrue(isEdit.value)

        val customer = mutableStateOf(CustomerEntity("", ""))
        // Customers are numbered from CST0001 in the same way.
        checkCustomer(customer, isEdit)
        assertTrue(saveCustomer(customer.value.copy(nama = "Budi", tipeHarga = "Umum"), false).ok)
        assertEquals(listOf("CST0001"), loadCustomer().map { it.kode })
        assertTrue(deleteCustomer(customer.value).ok)
        assertTrue(loadCustomer().isEmpty())
    }

    @Test
    fun `an edit that changes the kode renames the record, may not take another's kode, and delete keeps to the loaded one`() = runBlocking {
        saveSupplier(SupplierEntity("", "SPL0001", "PT Sumber"), false)
        // An edit with a new kode renames in place, so there is still one supplier, now SPL0009.
        assertTrue(saveSupplier(loadSupplier().single().copy(kode = "SPL0009"), true).ok)
        assertEquals(listOf("SPL0009"), loadSupplier().map { it.kode })

        saveCustomer(CustomerEntity("", "C1", "Budi"), false); saveCustomer(CustomerEntity("", "C2", "Ani"), false)
        val budi = loadCustomer().first { it.kode == "C1" }
        // An edit onto a kode another record holds is refused, and that record keeps its data.
        assertEquals("Kode C2 sudah digunakan", saveCustomer(budi.copy(kode = "C2"), true).message)
        assertEquals("Ani", loadCustomer().first { it.kode == "C2" }.nama)
        // Delete goes by the record as it was loaded, not by its edited kode: C1 is removed and C2
        // stays.
        assertTrue(deleteCustomer(budi.copy(kode = "C2")).ok)
        assertEquals(listOf("C2"), loadCustomer().map { it.kode })

        saveUser(UsersModel(userId = "spv", userName = "Sari", password = "123", level = "SUPERVISOR"), false)
        // Changing userId on an edit renames the user instead of adding a second one.
        val user = mutableStateOf(loadUsers().single().copy(userId = "kasir")); val isEdit = mutableStateOf(true)
        checkUser(user, isEdit)
        assertTrue(saveUser(user.value.copy(userName = "Kasir"), isEdit.value).ok)
        assertEquals(listOf("kasir", "spv"), loadUsers().map { it.userId }.sorted())
    }

    @Test
    fun `a new customer type becomes a price column of barang`() = runBlocking {
        // A second type that differs only in case is refused. The price saveBarang receives under
        // the type's name is stored against that type's id.
        assertTrue(saveCustomerType(null, "Grosir", "1").ok)
        assertEquals("Tipe 'grosir' sudah ada", saveCustomerType(null, "grosir", "2").message)
        val grosir = loadCustomerTypes().single()
        saveBarang(BarangModel("A1", "Apel", harga = 10000.0), false, mapOf("Grosir" to 9000.0), "", 0.0, "", "", 0.0)
        val price = db.barangHargaCustomerDao().selectByBarang("A1").single()
        assertEquals(grosir.id to 9000.0, price.customerTypeId to price.harga)
        assertTrue(deleteCustomerType(grosir).ok)
        assertTrue(loadCustomerTypes().isEmpty())
    }

    @Test
    fun `barang keeps its opening stock and batch, edits move the stock, delete hides it`() = runBlocking {
        val kode = nextBarangKode("MKN")
        // The generated code starts with the type prefix, ends in 001 and is ten characters long.
        assertTrue(kode.startsWith("MKN") && kode.endsWith("001") && kode.length == 10)
        val apel = BarangModel(kode, "Apel", jenis = "MKN", hpp = 8000.0, harga = 10000.0)
        // The arguments after the price map are location, opening stock, batch number, expiry and
        // batch stock.
        assertTrue(saveBarang(apel, false, emptyMap(), "TK", 10.0, "B1", "2027-01-31", 10.0).ok)
        assertEquals("Kode $kode sudah digunakan", saveBarang(apel, false, emptyMap(), "TK", 10.0, "", "", 0.0).message)
        // An edit with 12 sets both opening and current stock to 12. The batch saved earlier keeps
        // its expiry even though this call passes no batch.
        saveBarang(apel.copy(nama = "Apel Merah"), true, emptyMap(), "TK", 12.0, "", "", 0.0)
        val stock = db.stockDao().selectByKode(kode).single()
        assertEquals(12.0 to 12.0, stock.awal to stock.stok)
        assertEquals("2027-01-31", db.batchStockDao().selectByBarang(kode).single().tglExpired)
        assertEquals("Apel Merah", db.barangDao().selectByKode(kode)?.nama)
        assertTrue(deleteBarang(apel).ok)
        // After delete, the item is no longer returned by its code.
        assertNull(db.barangDao().selectByKode(kode))
    }

    @Test
    fun `an item is found by its barcode where the till and purchase look up a kode`() = runBlocking {
        saveBarang(BarangModel("A1", "Apel", barcode = "8991234567890"), false, emptyMap(), "TK", 3.0, "", "", 0.0)
        val repo = RepositoryHelper.switcher.barangRepository
        // Lookup by kode also accepts the barcode and returns the stock at that location.
        assertEquals("A1" to 3.0, repo.getVBarangByKodeAndLokasi("8991234567890", "TK")?.let { it.kode to it.stok })
        assertEquals("8991234567890", repo.getBarangByKode("A1")?.barcode)
        deleteBarang(BarangModel("A1"))
        assertNull(repo.getVBarangByKodeAndLokasi("8991234567890", "TK"))
    }

    @Test
    fun `editing shows and saves the stock and batch of the lokasi shown`() = runBlocking<Unit> {
        val apel = BarangModel("A1", "Apel")
        saveBarang(apel, false, emptyMap(), "GD", 50.0, "B1", "", 50.0)
        // This batch exists only at TK, while the item's stock and batch B1 sit at GD.
        db.batchStockDao().upsert(BatchStockEntity("TK-A1-B2", "A1", "B2", null, "TK", 4.0))
        val lokasi = mutableStateOf("TK")
        val stokAwal = mutableDoubleStateOf(-1.0)
        val noBatch = mutableStateOf("")
        val batchStok = mutableDoubleStateOf(0.0)
        suspend fun load() = loadSelectedBarang(db, v_BarangModel("A1"), lokasi, stokAwal, noBatch, mutableStateOf(""), batchStok)
        // TK has no stock row, so the opening stock reads 0 in place of the -1 it started at, and
        // batch B2 comes in with its 4.
        load()
        assertEquals(Triple(0.0, "B2", 4.0), Triple(stokAwal.doubleValue, noBatch.value, batchStok.doubleValue))
        // Saving at TK with batch stock 5 changes only TK's batch; GD keeps 50 in both tables.
        saveBarang(apel, true, emptyMap(), lokasi.value, stokAwal.doubleValue, noBatch.value, "", 5.0)
        lokasi.value = "GD"; load()
        assertEquals(Triple(50.0, "B1", 50.0), Triple(stokAwal.doubleValue, noBatch.value, batchStok.doubleValue))
        assertEquals(mapOf("GD" to 50.0, "TK" to 0.0), db.stockDao().selectByKode("A1").associate { it.lokasi.orEmpty() to it.stok })
        assertEquals(listOf("GD" to 50.0, "TK" to 5.0), db.batchStockDao().selectByBarang("A1").map { it.lokasi to it.stok }.sortedBy { it.first })
    }

    @Test
    fun `multi prices and units of an item`() = runBlocking {
        assertEquals("Qty harus lebih dari 0", saveMultiPrice("A1", BarangMultiPriceModel(satuan = "PCS", qty = 0.0, harga = 900.0)).message)
        saveMultiPrice("A1", BarangMultiPriceModel(satuan = "PCS", qty = 12.0, harga = 900.0))
        val tier = loadMultiPrice("A1").single()
        // hargaGab is qty times harga: 12 × 900 = 10800.
        assertEquals(10800.0, tier.hargaGab)
        deleteMultiPrice(tier)
        assertTrue(loadMultiPrice("A1").isEmpty())

        // The unit code must be unique, and the sale price given as text is stored as a number.
        assertTrue(saveUnit("HP1", null, "IMEI-1", "HP", "1", "2500000", "", "TK").ok)
        assertEquals("Kode IMEI-1 sudah digunakan", saveUnit("HP1", null, "IMEI-1", "HP", "1", "", "", "").message)
        assertEquals(2500000.0, loadUnits("HP1").single().hargaJual)
    }

    @Test
    fun `user with an access level that holds its rights`() = runBlocking {
        // Rights are a comma-separated list. Editing is the right the stock opname screen checks
        // before a history delete or restore.
        assertTrue(saveHakAkses(HakAksesEntity("", "SUPERVISOR", "Barang,Editing"), false).ok)
        assertEquals("Level SUPERVISOR sudah ada", saveHakAkses(HakAksesEntity("", "SUPERVISOR"), false).message)
        assertTrue(loadHakAkses().single().hasPermission("Editing"))
        val user = UsersModel(userId = "spv", userName = "Sari", password = "123", level = "SUPERVISOR")
        assertTrue(saveUser(user, false).ok)
        assertEquals("User ID spv sudah digunakan", saveUser(user.copy(userName = "Lain"), false).message)
        val saved = loadUsers().single()
        // Login finds the user by name rather than id and carries the user's level.
        assertEquals("SUPERVISOR", RepositoryHelper.switcher.userRepository.validateUser("Sari", "123")?.level)
        // Saving the loaded user again keeps the stored password.
        assertTrue(saveUser(saved, true).ok)
        assertEquals("SUPERVISOR", RepositoryHelper.switcher.userRepository.validateUser("Sari", "123")?.level)
        assertTrue(deleteUser(saved).ok)
        assertTrue(loadUsers().isEmpty())
        assertTrue(deleteHakAkses(loadHakAkses().single()).ok)
    }

    @Test
    fun `perusahaan keeps its business type`() = runBlocking {
        // The business type is required, and the saved one also appears on the session's current
        // company.
        assertEquals("Jenis usaha tidak boleh kosong", savePerusahaan(PerusahaanEntity(naPer = "Toko Keiko")).message)
        savePerusahaan(PerusahaanEntity(naPer = "Toko Keiko", tipeUsaha = "APOTEK"))
        assertEquals("APOTEK", db.perusahaanDao().getPerusahaan()?.tipeUsaha)
        assertEquals("APOTEK", SessionManager.getInstance().currentPerusahaan?.tipeUsaha)
    }

    @Test
    fun `edc save writes its debit account under 111102 and moves to the next suffix`() = withSnackbar { host, shown ->
        SessionManager.getInstance().userId = "admin"
        val switcher = RepositoryHelper.switcher
        val allAkun = mutableStateOf(emptyList<AkunEntity>())
        val listEdc = mutableStateOf(emptyList<EDCModel>())
        val loadData: suspend () -> Unit = { allAkun.value = db.akunDao().selectAllList(); listEdc.value = loadEdc() }
        // EDC_PREFIX followed by the suffix forms the account number, here 1111020001.
        val edcItem = mutableStateOf(EDCModel("", "BCA", EDC_PREFIX + "0001"))
        val edcSuffix = mutableStateOf("0001")
        // After the save, the account exists under header 111102 as a debit account and the EDC
        // list reloads. Both the suffix and the next account number move on to 0002.
        saveEdc(SessionManager.getInstance(), host, EDCRepository(), switcher, this, loadData, FocusRequester(),
            mutableStateOf(ToastLevel.Info), edcSuffix, edcItem, mutableStateOf(false), mutableStateOf(false), allAkun)
        val akun = db.akunDao().selectById("1111020001")
        assertEquals(Triple(111102, "BCA", "Debet"), Triple(akun?.headerId, akun?.nama, akun?.tipeSaldo))
        assertEquals("BCA", listEdc.value.single().bank)
        assertEquals("0002", edcSuffix.value)
        assertEquals("1111020002", edcItem.value.noAccount)
        // checkEdc finds the saved EDC by its account number. The id is blanked before comparing
        // because it was generated.
        assertEquals(EDCModel("", "BCA", "1111020001"), checkEdc("1111020001")?.copy(id = ""))
        assertTrue(deleteEdcItem(listEdc.value.single()).ok)
        assertTrue(loadEdc().isEmpty())
        // Deleting the EDC deactivates its account instead of removing it.
        assertEquals(0, db.akunDao().selectById("1111020001")?.isActive)
        // A second save with no bank name is refused with a snackbar warning. The earlier success
        // message must also be among those shown, and none may start with Error.
        edcItem.value = EDCModel("", null, "1111020002")
        saveEdc(SessionManager.getInstance(), host, EDCRepository(), switcher, this, loadData, FocusRequester(),
            mutableStateOf(ToastLevel.Info), edcSuffix, edcItem, mutableStateOf(false), mutableStateOf(false), allAkun)
        assertTrue("Nama Bank tidak boleh kosong" in shown)
        assertTrue("Berhasil Menyimpan Data EDC" in shown && shown.none { it.startsWith("Error") }, shown.toString())
    }

    @Test
    fun `biaya save writes its account under the chosen header`() = withSnackbar { host, _ ->
        SessionManager.getInstance().userId = "admin"
        // There is one header in the expense group. With an empty account list the computed suffix
        // is 0001.
        db.akunHeaderDao().upsert(AkunHeaderEntity(611101, nama = "BEBAN OPERASIONAL", groupId = BEBAN_GROUP))
        val header = mutableStateOf<AkunHeaderEntity?>(db.akunHeaderDao().selectAllList().single())
        val allAkun = mutableStateOf(emptyList<AkunEntity>())
        val kodeSuffix = mutableStateOf(computeNextSuffix(allAkun, 611101))
        val biayaItem = mutableStateOf(BiayaModel("", "611101" + kodeSuffix.value, "Listrik"))
        val loadData: suspend () -> Unit = { allAkun.value = db.akunDao().selectAllList() }
        // BiayaSaveAction builds an action object, and the trailing parentheses invoke it at once.
        BiayaSaveAction(SessionManager.getInstance(), host, BiayaRepository(), RepositoryHelper.switcher, this, loadData, FocusRequester(),
            mutableStateOf(ToastLevel.Info), biayaItem, mutableStateOf(false), header, allAkun, kodeSuffix)()
        assertEquals("Listrik", db.akunDao().selectById("6111010001")?.nama)
        assertEquals(611101, db.akunDao().selectById("6111010001")?.headerId)
        // The suffix advances after the save, ready for the next expense.
        assertEquals("0002", kodeSuffix.value)
        val biaya = loadBiaya().single()
        assertTrue(deleteBiaya(biaya).ok)
        // Delete is soft for both the expense row and its account.
        assertEquals(1, BiayaDao(db).selectAllList().single().isDeleted)
        assertEquals(0, db.akunDao().selectById("6111010001")?.isActive)
    }

    @Test
    fun `the item picker pages what was added, with stock at the lokasi`() = runBlocking {
        saveBarang(BarangModel("A1", "Apel", harga = 10000.0, tipeProduk = "BUAH"), false, emptyMap(), "TK", 5.0, "", "", 0.0)
        saveBarang(BarangModel("B1", "Beras"), false, emptyMap(), "GD", 7.0, "", "", 0.0)
        val stockMap = mutableStateOf(emptyMap<String, List<StockPerLokasi>>())
        val list = mutableStateOf(emptyList<v_BarangModel>())
        val search = mutableStateOf("")
        val total = mutableIntStateOf(0)
        // Loads page 1 with a page size of 20. The other holders are the picker's state, and
        // stockMap collects each item's stock per location.
        suspend fun load() = loadPagedDataPage(20, RepositoryHelper.switcher.barangRepository, null, mutableStateOf(false),
            mutableIntStateOf(1), stockMap, mutableStateOf(emptyMap()), mutableStateOf(emptyMap()), mutableStateOf(emptyMap()),
            mutableStateOf(emptyMap()), mutableListOf(), search, mutableStateOf("Semua"), total, mutableIntStateOf(1), list, mutableIntStateOf(-1))
        load()
        assertEquals(listOf("A1", "B1"), list.value.map { it.kode }.sorted())
        // The search ignores case: "ber" finds Beras.
        search.value = "ber"; load()
        assertEquals(listOf("Beras"), list.value.map { it.nama })
        deleteBarang(BarangModel("B1")); load()
        assertTrue(list.value.isEmpty())
        // A location with no stock row for the item reads as 0.
        assertEquals("Stok 5", stockLine("A1", "TK", stockMap.value, emptyMap(), emptyMap(), emptyMap()))
        assertEquals("Stok 0", stockLine("A1", "GD", stockMap.value, emptyMap(), emptyMap(), emptyMap()))
    }

    @Test
    fun `next suffix follows the highest account of its own header`() {
        // Two accounts sit under 111102 and one under 611101.
        val akun = mutableStateOf(listOf(AkunEntity("1111020001", 111102, "A"), AkunEntity("1111020007", 111102, "B"),
            AkunEntity("6111010003", 611101, "C")))
        // Without a header the result follows 0007 as 0008. With 611101 it follows that header's
        // 0003, and a header with no accounts starts at 0001.
        assertEquals("0008", computeNextSuffix(akun))
        assertEquals("0004", computeNextSuffix(akun, 611101))
        assertEquals("0001", computeNextSuffix(akun, 611102))
        assertEquals("0001", computeNextSuffix(akun, 1))
    }
}
