package snr.keikopos.shared.repository

import snr.keikopos.data.AppSettingService
import snr.keikopos.db.dao.BiayaDao
import snr.keikopos.db.dao.BoundedDeviceDao
import snr.keikopos.db.dao.EdcDao
import snr.keikopos.models.*
import snr.keikopos.util.PasswordHash

class UserRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getAllUsers(): List<UsersModel> = db.userDao().getActiveUsers().map { it.toModel() }

    suspend fun getAllUserNames(): List<String> = db.userDao().getActiveUsers().mapNotNull { it.userName }

    /** The active user with this name and password, or null. */
    suspend fun validateUser(userName: String, password: String): UsersModel? =
        db.userDao().selectByUserName(userName)?.takeIf { PasswordHash.matches(it.password, password) }?.toModel()
}

class HakAksesRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getAllHakAkses(): List<HakAksesModel> =
        db.hakAksesDao().selectAllList().filter { it.isDeleted == 0 }.map { it.toModel() }

    suspend fun getHakAksesByLevel(level: String): HakAksesModel? = db.hakAksesDao().selectByLevel(level)?.toModel()
}

/** Stock of a product at one location. */
data class StockPerLokasi(val lokasi: String, val stok: Double)

class BarangRepository(sync: Boolean = false) : LocalRepository(sync) {
    /** The v_barang rows of the items not deleted (the ones a picker offers). */
    suspend fun getVBarangList(): List<v_BarangModel> = db.barangDao().selectAllVBarang().filter { it.isDeleted == 0 }.map { it.toModel() }

    suspend fun getVBarangByKodeAndLokasi(kode: String, lokasi: String?): v_BarangModel? =
        db.barangDao().selectVBarangByKodeAndLokasi(kode, lokasi.orEmpty())?.toModel()

    suspend fun getBarangByKode(kode: String): BarangModel? =
        db.barangDao().selectByKode(kode)?.toModel()?.copy(multiPrices = getMultiPriceByBarang(kode))

    suspend fun getMultiPriceByBarang(kode: String): List<BarangMultiPriceModel> =
        db.barangMultiPriceDao().selectByBarang(kode).map { it.toModel() }

    suspend fun getBarangCount(): Int = db.barangDao().countActive()
    suspend fun getAllBarangCount(): Int = count("SELECT COUNT(*) FROM barang")
}

class LokasiRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getLokasiList(): List<LokasiModel> =
        db.lokasiDao().selectAllList().filter { it.isDeleted == 0 }.map { it.toModel() }

    suspend fun getAllLokasiCount(): Int = count("SELECT COUNT(*) FROM lokasi")
}

class CustomerRepository(sync: Boolean = false) : LocalRepository(sync) {
    /** The customer with its receivable: opening balance plus what its sales still owe. */
    suspend fun getCustomerByKode(kode: String): CustomerModel? = db.customerDao().selectByKode(kode)?.let {
        it.toModel(saldo = (it.saldoAwal ?: 0.0) +
            sum("SELECT SUM(sisaFaktur) FROM jual_head WHERE customer = ? AND isDeleted = 0", kode))
    }
}

class SupplierRepository(sync: Boolean = false) : LocalRepository(sync) {
    /** The supplier with its payable: opening balance plus what its purchases still owe. */
    suspend fun getSupplierByKode(kode: String): SupplierModel? = db.supplierDao().selectByKode(kode)?.let {
        it.toModel(saldo = (it.saldoAwal ?: 0.0) +
            sum("SELECT SUM(sisaFaktur) FROM beli_head WHERE kodeSupplier = ? AND isDeleted = 0", kode))
    }
}

class BiayaRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun saveBiaya(biaya: BiayaModel) = BiayaDao(db).upsert(biaya.toEntity())
}

class EDCRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun saveEDC(edc: EDCModel) = EdcDao(db).upsert(edc.toEntity())
}

class BoundedDeviceRepository(sync: Boolean = false) : LocalRepository(sync) {
    suspend fun getByDeviceId(deviceId: String): BoundedDeviceModel? = BoundedDeviceDao(db).selectByDeviceId(deviceId)?.toModel()
    suspend fun getByTerminalId(terminalId: String): BoundedDeviceModel? = BoundedDeviceDao(db).selectByTerminalId(terminalId)?.toModel()
    suspend fun getAll(): List<BoundedDeviceModel> = BoundedDeviceDao(db).selectAllList().map { it.toModel() }
    suspend fun upsert(device: BoundedDeviceModel) = BoundedDeviceDao(db).upsert(device.toEntity())
}

/**
 * Row limits of the multi plan (licence type "4"): master_barang_multi, master_lokasi_multi and
 * master_transaksi_multi as the account server hands them on; 0 while none were received.
 */
class MultiTabelRepository {
    private fun limit(key: String) = AppSettingService().getItem(key)?.trim()?.toIntOrNull() ?: 0
    suspend fun getMmBrg(): Int = limit("master_barang_multi")
    suspend fun getMmLokasi(): Int = limit("master_lokasi_multi")
    suspend fun getMmTransaksi(): Int = limit("master_transaksi_multi")
}

/** Price list of prepaid/postpaid products (PPOB); handed to the price pickers. */
class MopulPrepaidRepository
