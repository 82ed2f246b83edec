/*
 * Converts between database entities and screen models in both directions, with one extension per
 * pair. Most map field by field, by name or by position, so a positional call must follow the
 * constructor's parameter order. Some also fill defaults for nulls or turn Int flags into
 * booleans. Others stamp the current time as the change time when writing back.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.*

fun HakAksesEntity.toModel() = HakAksesModel(id, level, akses, isDeleted)
/**
 * The model has no time field, so every conversion back stamps the current time.
 */
fun HakAksesModel.toEntity() = HakAksesEntity(id, level, akses, System.currentTimeMillis(), isDeleted)

/**
 * Null userId, userName and password become empty strings; going back, only a null level becomes
 * empty.
 */
fun UserEntity.toModel() = UsersModel(id, userId.orEmpty(), userName.orEmpty(), password.orEmpty(), level, rowVersion, isDeleted)
fun UsersModel.toEntity() = UserEntity(id, userId, userName, password, level ?: "", rowVersion, isDeleted)

/**
 * updatedAt is carried as mtime.
 */
fun BarangEntity.toModel() = BarangModel(
    kode = kode, nama = nama, satuan = satuan, jenis = jenis, supplier = supplier, hpp = hpp, harga = harga,
    bkp = bkp, tipeProduk = tipeProduk, barcode = barcode, mtime = updatedAt, isDeleted = isDeleted
)

fun VBarangEntity.toModel() = v_BarangModel(
    kode = kode, nama = nama, satuan = satuan, jenis = jenis, supplier = supplier, tipeProduk = tipeProduk,
    hpp = hpp, harga = harga, stok = stok, lastHpp = lastHpp, bkp = bkp, lokasi = lokasi, status = status,
    isDeleted = isDeleted
)

/**
 * Stock, location and status of the view model are not carried over, while barcode and multiPrices
 * are.
 */
fun v_BarangModel.toModel() = BarangModel(
    kode = kode, nama = nama, satuan = satuan, jenis = jenis, supplier = supplier, hpp = hpp, harga = harga,
    bkp = bkp, tipeProduk = tipeProduk, barcode = barcode, isDeleted = isDeleted, multiPrices = multiPrices
)

/**
 * harga fills both hargaReal and harga, isDefault is always empty, and hargaGab is harga times
 * qtyMin with nulls as 0 and 1, e.g. 5000 and 12 give 60000.
 */
fun BarangMultiPriceEntity.toModel() = BarangMultiPriceModel(
    id = id, satuan = satuan, kodeBarang = kodeBarang, qty = qtyMin, hargaReal = harga, harga = harga,
    isDefault = "", hargaGab = (harga ?: 0.0) * (qtyMin ?: 1.0), barcode = barcode, isDeleted = isDeleted
)

fun LokasiEntity.toModel() = LokasiModel(id, kode, nama)
fun JenisEntity.toModel() = JenisModel(kode, nama, id)
/**
 * saldo defaults to the stored saldoAkhir, so a caller can pass a freshly worked-out balance
 * instead.
 */
fun CustomerEntity.toModel(saldo: Double? = saldoAkhir) = CustomerModel(kode, nama, alamat, telepon, tipeHarga, saldo, isDeleted)
fun SupplierEntity.toModel(saldo: Double? = saldoAkhir) = SupplierModel(kode, nama, alamat, telepon, saldo, isDeleted)
fun RekananEntity.toModel() = RekananModel(id, nama, alamat, telepon, jenisProses)
fun EdcEntity.toModel() = EDCModel(id, bank, noAccount)
fun EDCModel.toEntity() = EdcEntity(id, bank, noAccount)
fun BiayaEntity.toModel() = BiayaModel(id, kode, nama)
fun BiayaModel.toEntity() = BiayaEntity(id, kode, nama)

/**
 * Only 1 reads as true; the other way writes 1 or 0.
 */
fun BoundedDeviceEntity.toModel() =
    BoundedDeviceModel(id, deviceId, terminalId, deviceName, isActive == 1, createdAtMillis, updatedAt, isDeleted == 1)
fun BoundedDeviceModel.toEntity() = BoundedDeviceEntity(
    id, deviceId, terminalId, deviceName, if (isActive) 1 else 0, createdAtMillis, updatedAt, if (isDeleted) 1 else 0
)

fun JualHeadEntity.toModel() = JualHeadModel(
    id = id, noTrx = noTrx, tanggal = tanggal.orEmpty(), customer = customer, namaCustomer = namaCustomer,
    userId = userId, total = total, charge = charge, discAkhir = discAkhir, tunai = tunai, nonTunai = nonTunai,
    pointPay = pointPay, pointGet = pointGet, change = change, jTempo = jTempo, sisa = sisa,
    sisaFaktur = sisaFaktur, lunas = lunas, isDeleted = isDeleted, bank = bank, noKartu = noKartu
)

/**
 * The stored total fills both netto and total, and tanggal fills tglTrx as is but tanggal as empty
 * when null.
 */
fun BeliHeadEntity.toModel() = BeliHeadModel(
    id = id, noTrx = noTrx, offlineId = offlineId, tanggal = tanggal.orEmpty(), tglTrx = tanggal,
    kodeSupplier = kodeSupplier, namaSupplier = namaSupplier, bruto = bruto, disc = disc, discAkhir = discAkhir,
    ppn = ppn, ongkir = ongkir, netto = total, total = total, tunai = tunai, nonTunai = nonTunai, sisa = sisa,
    sisaFaktur = sisaFaktur, jTempo = jTempo, userId = userId, isDeleted = isDeleted
)

fun PiutangEntity.toModel() = PiutangModel(
    id, trxNo, tgl, kodeCustomer, customer, noFaktur, bayar, tunai, nonTunai, bank, keterangan, metodeBayar,
    noBG, tglTempo, jatuhTempo, bankBG, userId, isDeleted
)
/**
 * Null bayar, tunai and nonTunai are stored as 0.0.
 */
fun PiutangModel.toEntity() = PiutangEntity(
    id, trxNo, tgl, kodeCustomer, customer, noFaktur, bayar ?: 0.0, tunai ?: 0.0, nonTunai ?: 0.0, bank,
    keterangan, metodeBayar, noBG, tglTempo, jatuhTempo, bankBG, userId, isDeleted
)

fun HutangEntity.toModel() = HutangModel(
    id, trxNo, tgl, supplier, supplierNama, fakturTrxNo, bayar, tunai, nonTunai, bank, keterangan, cara, noBG,
    tglBG, jthTempo, bankBG, userId, isDeleted
)
fun HutangModel.toEntity() = HutangEntity(
    id, trxNo, tgl, supplier, supplierNama, fakturTrxNo, bayar ?: 0.0, tunai ?: 0.0, nonTunai ?: 0.0, bank,
    keterangan, cara, noBG, tglBG, jthTempo, bankBG, userid, isDeleted
)

/**
 * The totals are not stored on the head, so the caller passes them; they default to 0.
 */
fun TransferStockHeadEntity.toModel(totalQty: Double = 0.0, totalItem: Int = 0) = TransferStockHeadModel(
    id, noTrx, tanggal, lokasiAsal, lokasiTujuan, totalQty, totalItem, keterangan, userId, isDeleted
)
/**
 * The totals are dropped and the current time is stamped as the change time.
 */
fun TransferStockHeadModel.toEntity() = TransferStockHeadEntity(
    id, noTrx, tanggal, lokasiAsal, lokasiTujuan, keterangan, userId, System.currentTimeMillis(), isDeleted
)
/**
 * The date and both locations come from the head; without one they stay null.
 */
fun TransferStockDetailEntity.toModel(head: TransferStockHeadEntity? = null) = TransferStockDetailModel(
    id = id, noTrx = noTrx, tanggal = head?.tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty,
    satuan = satuan, lokasiAsal = head?.lokasiAsal, lokasiTujuan = head?.lokasiTujuan, varianId = varianId,
    unitId = unitId, noBatch = noBatch
)
/**
 * Stored in the base unit, with [baseSatuan] when a larger unit was entered: the transfer view model
 * already gives qty in the base unit (entered qty times konversi).
 */
fun TransferStockDetailModel.toEntity(baseSatuan: String? = satuan) = TransferStockDetailEntity(
    id, noTrx, kodeBarang.orEmpty(), namaBarang, qty ?: 0.0,
    if ((konversi ?: 1.0) == 1.0) satuan else baseSatuan, varianId, unitId, noBatch
)

fun ReturJualHeadEntity.toModel() = ReturJualHeadModel(
    id = id, noTrx = noTrx, tanggal = tanggal.orEmpty(), customer = customer, namaCustomer = namaCustomer,
    total = nominal, tunai = tunai, nonTunai = nonTunai, bank = bank, metodeBayar = metodeBayar, noBG = noBG,
    keterangan = keterangan, userId = userId, isDeleted = isDeleted
)
/**
 * A blank id falls back to noTrx.
 */
fun ReturJualHeadModel.toEntity() = ReturJualHeadEntity(
    id.ifBlank { noTrx }, noTrx, tanggal, customer, namaCustomer, userId, total, tunai, nonTunai, bank, metodeBayar,
    noBG, keterangan, System.currentTimeMillis(), isDeleted
)
fun ReturJualDetailEntity.toModel() = ReturJualModel(
    id = id, noTrx = noTrx, kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty, harga = harga,
    subHarga = subHarga, varianId = varianId, unitId = unitId, noBatch = noBatch, lokasi = lokasi, isDeleted = isDeleted
)
/**
 * The noTrx argument is written instead of the model's own, and harga comes before qty in the
 * entity's order.
 */
fun ReturJualModel.toEntity(noTrx: String) = ReturJualDetailEntity(
    id, noTrx, kodeBarang, namaBarang, harga, qty, subHarga, varianId, unitId, noBatch, lokasi, isDeleted
)

/**
 * The entity's kodeSupplier is carried as supplier.
 */
fun ReturBeliHeadEntity.toModel() = ReturBeliHeadModel(
    id = id, noTrx = noTrx, tanggal = tanggal.orEmpty(), supplier = kodeSupplier, namaSupplier = namaSupplier,
    total = total, tunai = tunai, nonTunai = nonTunai, metodeBayar = metodeBayar, noBG = noBG,
    keterangan = keterangan, userId = userId, isDeleted = isDeleted
)
fun ReturBeliHeadModel.toEntity() = ReturBeliHeadEntity(
    id.ifBlank { noTrx }, noTrx, tanggal, supplier, namaSupplier, userId, total, tunai, nonTunai, metodeBayar, noBG,
    keterangan, System.currentTimeMillis(), isDeleted
)
fun ReturBeliDetailEntity.toModel() = ReturBeliModel(
    id = id, noTrx = noTrx, kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty, harga = harga,
    subHarga = subHarga, varianId = varianId, unitId = unitId, noBatch = noBatch, lokasi = lokasi, isDeleted = isDeleted
)
fun ReturBeliModel.toEntity(noTrx: String) = ReturBeliDetailEntity(
    id, noTrx, kodeBarang, namaBarang, harga, qty, subHarga, varianId, unitId, noBatch, lokasi, isDeleted
)

/**
 * sebelum becomes stokSistem, and sekarang fills both stokFisik and sekarang.
 */
fun StockOpnameEntity.toModel() = StockOpnameModel(
    id = id, noTrx = noTrx, tanggal = tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang, lokasi = lokasi,
    varianId = varianId, noBatch = noBatch, stokSistem = sebelum, stokFisik = sekarang, sekarang = sekarang,
    keterangan = keterangan, userId = userId, isDeleted = isDeleted
)
/**
 * The physical count is stokFisik, or sekarang when that is null, and the stored difference is
 * physical minus system with nulls as 0, e.g. system 10 and physical 7 give -3.
 */
fun StockOpnameModel.toEntity() = StockOpnameEntity(
    id, noTrx, tanggal, kodeBarang.orEmpty(), namaBarang, lokasi, varianId, noBatch, stokSistem,
    stokFisik ?: sekarang, (stokFisik ?: sekarang ?: 0.0) - (stokSistem ?: 0.0), keterangan, userId,
    System.currentTimeMillis(), isDeleted
)
