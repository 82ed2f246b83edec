/*
 * Keeps two sets of the same repositories, one that only writes locally and one built with sync
 * on, and picks between them on every property read by checking the session's operation mode.
 * Because the choice is made on each access, a caller that holds a repository across a mode change
 * keeps the one it got. The local… properties and getLocalDailyUserRepository always return the
 * non-sync set, and the auth repository is shared by both modes.
 */
package snr.keikopos.shared.repository

import snr.keikopos.data.SessionManager

/**
 * Hands out the repositories by the session's operation mode. `local…` ones always work on the
 * local database only; the plain ones do too, and in "CLOUD_VPS" mode they also hand what they
 * write on for upload. In "STAND_ALONE" mode both are the same local repositories.
 */
class RepositorySwitcher(private val session: SessionManager = SessionManager.getInstance()) {
    /** The repositories of one kind: [sync] ones upload what they write. */
    private class RepositorySet(sync: Boolean) {
        val barang = BarangRepository(sync)
        val coa = CoARepository(sync)
        val customer = CustomerRepository(sync)
        val user = UserRepository(sync)
        val hakAkses = HakAksesRepository(sync)
        val hutang = HutangRepository(sync)
        val piutang = PiutangRepository(sync)
        val lokasi = LokasiRepository(sync)
        val transferStock = TransferStockRepository(sync)
        val laporanAkuntansi = LaporanAkuntansiRepository(sync)
        val dailyUser = DailyUserRepository(sync)
        val jual = JualRepository(sync)
        val returJual = ReturJualRepository(sync)
        val returBeli = ReturBeliRepository(sync)
        val stockOpname = StockOpnameRepository(sync)
    }

    /**
     * Built eagerly, so every local repository exists as soon as the switcher does.
     */
    private val local = RepositorySet(false)
    /**
     * Created on first use through current, which happens only in CLOUD_VPS mode, so stand-alone
     * use never builds the sync set.
     */
    private val cloud by lazy { RepositorySet(true) }

    /**
     * Compared against the exact string, so any other mode, or a null one, counts as local.
     */
    val isCloud: Boolean get() = session.operationMode == "CLOUD_VPS"
    private val current: RepositorySet get() = if (isCloud) cloud else local

    private val auth by lazy { AuthRepository() }

    /** The account/licence server; the same in both modes. */
    val authRepository: AuthRepository @JvmName("authRepositoryValue") get() = auth
    val barangRepository: BarangRepository @JvmName("barangRepositoryValue") get() = current.barang
    val coARepository: CoARepository @JvmName("coARepositoryValue") get() = current.coa
    val customerRepository: CustomerRepository get() = current.customer
    val userRepository: UserRepository get() = current.user
    val localUserRepository: UserRepository get() = local.user
    val hakAksesRepository: HakAksesRepository get() = current.hakAkses
    val localHakAksesRepository: HakAksesRepository get() = local.hakAkses
    val hutangRepository: HutangRepository get() = current.hutang
    val localHutangRepository: HutangRepository get() = local.hutang
    val piutangRepository: PiutangRepository get() = current.piutang
    val localPiutangRepository: PiutangRepository get() = local.piutang
    val lokasiRepository: LokasiRepository get() = current.lokasi
    val transferStockRepository: TransferStockRepository get() = current.transferStock
    val laporanAkuntansiRepository: LaporanAkuntansiRepository get() = current.laporanAkuntansi
    val jualRepository: JualRepository get() = current.jual
    val returJualRepository: ReturJualRepository get() = current.returJual
    val localReturJualRepository: ReturJualRepository get() = local.returJual
    val returBeliRepository: ReturBeliRepository get() = current.returBeli
    val localReturBeliRepository: ReturBeliRepository get() = local.returBeli
    val stockOpnameRepository: StockOpnameRepository get() = current.stockOpname
    val localStockOpnameRepository: StockOpnameRepository get() = local.stockOpname

    /**
     * Function forms of the properties, resolved by the current mode in the same way on each call.
     */
    fun getAuthRepository(): AuthRepository = authRepository
    fun getBarangRepository(): BarangRepository = barangRepository
    fun getCoARepository(): CoARepository = coARepository
    /**
     * The daily-user figures have no mode-dependent property; they are always read from the local
     * set.
     */
    fun getLocalDailyUserRepository(): DailyUserRepository = local.dailyUser
}
