/*
 * Keeps the signed-in user, the master account, the device and terminal binding and the operation
 * mode as keys in session.properties, through delegated properties that read and write the store
 * directly. getInstance makes the one shared instance, which App also provides through
 * LocalSessionManager. The company row is read from the database on first use and held in memory
 * only. Terminal registration, the licence refresh and the version check hand their work to
 * feature-package functions and the auth repository. requestDirectSync forwards row changes to a
 * handler that the sync service installs.
 */
package snr.keikopos.data

import snr.keikopos.BuildKonfig
import androidx.compose.runtime.mutableStateOf
import snr.keikopos.feature.MessageType
import snr.keikopos.feature.registerBoundedDevice
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.feature.refreshLicenseExpiry
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.util.DateTimeUtils

/**
 * The signed-in user, the master (licence) account, the device/terminal binding and the operation
 * mode. Everything but the company row is kept in session.properties in the data folder, so it
 * survives a restart. Members read both as properties and as getX()/setX() exist in both forms.
 */
class SessionManager internal constructor() {
    /**
     * Loaded once when the shared instance is made; every assignment rewrites the file at once.
     */
    private val store = PlainFileStore("session.properties")

    /**
     * Builds a delegate bound to one key: reading asks the store, and assigning writes through it,
     * so null removes the key.
     */
    private fun stored(key: String) = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = store[key]
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) { store[key] = value }
    }

    // ----- signed-in user -----
    @get:JvmName("userIdValue") @set:JvmName("userIdAssign")
    var userId: String? by stored("userId")
    /**
     * As with userId, the JVM accessor names are changed so that they do not clash with the
     * explicit getX/setX functions below.
     */
    @get:JvmName("userNameValue") @set:JvmName("userNameAssign")
    var userName: String? by stored("userName")
    @set:JvmName("levelAssign")
    var level: String? by stored("level")
    @set:JvmName("keikoTokenAssign")
    var keikoToken: String? by stored("keikoToken")
    /**
     * Not cleared by clearUserSession; only softLogout removes it.
     */
    var jwtToken: String? by stored("jwtToken")

    /** The session's id: the signed-in user (ids of new rows are prefixed with it); blank when signed out. */
    val id: String
        /**
         * Renamed so it does not clash with getId() below; a signed-out session gives "".
         */
        @JvmName("idValue") get() = userId.orEmpty()

    /** Rights of the user's level; kept as level and permission list. */
    var currentHakAkses: HakAksesEntity?
        @JvmName("currentHakAksesValue") get() = store["hakAksesId"]?.let {
            HakAksesEntity(it, store["hakAksesLevel"].orEmpty(), store["hakAksesAkses"].orEmpty())
        }
        /**
         * The id is written last and is the only key the getter tests, so a row is never read back
         * before its level and permissions are stored; null removes all three.
         */
        @JvmName("currentHakAksesAssign") set(value) {
            store["hakAksesAkses"] = value?.akses
            store["hakAksesLevel"] = value?.level
            store["hakAksesId"] = value?.id
        }

    fun getId(): String = id
    fun getUserId(): String? = userId
    fun setUserId(value: String?) { userId = value }
    fun getUserName(): String? = userName
    fun setUserName(value: String?) { userName = value }
    fun setLevel(value: String?) { level = value }
    fun setKeikoToken(value: String?) { keikoToken = value }
    fun getCurrentHakAkses(): HakAksesEntity? = currentHakAkses
    fun setCurrentHakAkses(value: HakAksesEntity?) { currentHakAkses = value }

    // ----- remembered login -----
    @set:JvmName("rememberedUserNameAssign")
    var rememberedUserName: String? by stored("rememberedUserName")
    @set:JvmName("rememberedPasswordAssign")
    var rememberedPassword: String? by stored("rememberedPassword")
    /**
     * Null when never set; any other text than "true" (case ignored) reads false.
     */
    var rememberMeUser: Boolean?
        get() = store["rememberMeUser"]?.toBoolean()
        @JvmName("rememberMeUserAssign") set(value) { store["rememberMeUser"] = value?.toString() }

    fun setRememberedUserName(value: String?) { rememberedUserName = value }
    fun setRememberedPassword(value: String?) { rememberedPassword = value }
    fun setRememberMeUser(value: Boolean?) { rememberMeUser = value }

    /** Ends the user's session (the master account and the device binding stay). */
    fun clearUserSession() {
        // The JWT token, the remembered login, the master account, the device id, the terminal and
        // the operation mode are all kept.
        userId = null
        userName = null
        level = null
        keikoToken = null
        currentHakAkses = null
    }

    /**
     * onComplete runs right after the keys are removed, on the caller's thread.
     */
    fun logout(onComplete: () -> Unit) {
        clearUserSession()
        onComplete()
    }

    /** Ends the user's session and the server tokens; the master account must sign in again. */
    suspend fun softLogout() {
        clearUserSession()
        jwtToken = null
    }

    // ----- master (licence) account -----
    var masterUserEmail: String? by stored("masterUserEmail")
    /**
     * Another name for masterUserEmail; both read and write the same key.
     */
    var muEmail: String?
        get() = masterUserEmail
        set(value) { masterUserEmail = value }
    @get:JvmName("muTypeValue")
    var muType: String? by stored("muType")
    var muExpired: String? by stored("muExpired")

    fun getMuType(): String? = muType
    fun clearMasterUserEmail() { masterUserEmail = null }

    /** "STAND_ALONE" (no sync) or "CLOUD_VPS". */
    var operationMode: String
        get() = store["operationMode"] ?: "STAND_ALONE"
        set(value) { store["operationMode"] = value }

    // ----- shop, location, settings -----
    private var perusahaan: PerusahaanEntity? = null

    /** The company row, read from the database once and then cached. */
    var currentPerusahaan: PerusahaanEntity?
        @JvmName("currentPerusahaanValue") get() = perusahaan
            ?: runBlocking { DatabaseHelper.database.perusahaanDao().getPerusahaan() }?.also { perusahaan = it }
        set(value) { perusahaan = value }

    /**
     * A null company row is not cached, so until a row exists each read goes back to the database
     * through runBlocking, which blocks the calling thread.
     */
    fun getCurrentPerusahaan(): PerusahaanEntity? = currentPerusahaan
    /**
     * "" while no company row exists.
     */
    val perusahaanNama: String get() = currentPerusahaan?.naPer ?: ""
    var cabangNama: String? by stored("cabangNama")

    /** Location code of this till; "TK" (Toko) until another is chosen. */
    var lokasi: String
        /**
         * "TK" is only returned and never written, so the key stays absent until a location is
         * set.
         */
        @JvmName("lokasiValue") get() = store["lokasi"] ?: "TK"
        set(value) { store["lokasi"] = value }

    fun getLokasi(): String = lokasi

    /**
     * Held in memory only, so it is false again after every restart.
     */
    var isInitialDataLoaded: Boolean = false
    var iakApiKey: String? by stored("iakApiKey")

    /** The system date ("yyyy-MM-dd"). */
    val tglSistem: Flow<String> get() = flow { emit(DateTimeUtils.getCurrentDateTimeString().take(10)) }

    /**
     * A new AppSettingService reads settings.properties on every call; a stored name that matches
     * no ReceiptFormat gives POS.
     */
    fun getPrinterFormat(): ReceiptFormat =
        AppSettingService().getItem("printer_format")?.let { f -> ReceiptFormat.entries.firstOrNull { it.name == f } }
            ?: ReceiptFormat.POS

    /**
     * Each of these creates an AppSettingService and so reads settings.properties from disk.
     */
    fun getStoreName(): String = AppSettingService().storeName
    fun getStoreAddress(): String = AppSettingService().storeAddress
    fun getStorePhone(): String = AppSettingService().storePhone

    // ----- device and terminal -----
    /** This machine's id, made once and kept. */
    val deviceId: String
        /**
         * The first read makes a random UUID and stores it, so later reads, including those after
         * a restart, return the same id.
         */
        @JvmName("deviceIdValue") get() = store["deviceId"] ?: UUID.randomUUID().toString().also { store["deviceId"] = it }

    fun getDeviceId(): String = deviceId
    /**
     * "01" until another terminal id is stored.
     */
    fun getTerminalId(): String = store["terminalId"] ?: "01"
    fun setTerminalId(value: String) { store["terminalId"] = value }

    /** Stores a new terminal id and moves this device's binding to it. */
    suspend fun saveTerminalId(value: String) {
        // The new id is stored first; registerBoundedDevice gets it in a fresh state holder whose
        // later contents are not read back here.
        setTerminalId(value)
        registerBoundedDevice(this, mutableStateOf(value))
    }

    /**
     * Binds this device to the terminal id through [registerBoundedDevice]: a device already bound
     * takes its stored terminal id; a terminal id held by another device is a conflict; otherwise
     * the binding is made.
     */
    suspend fun registerTerminal(onConflict: (String) -> Unit, onSuccess: (String) -> Unit) {
        // registerBoundedDevice reports through these holders: terminalId may be replaced by the
        // id the device is already bound to, and showConflict with conflictMessage tells of a
        // clash.
        val terminalId = mutableStateOf(getTerminalId())
        val conflictMessage = mutableStateOf("")
        val showConflict = mutableStateOf(false)
        // The fourth holder is never read afterwards.
        registerBoundedDevice(this, terminalId, conflictMessage, mutableStateOf(""), showConflict)
        // For example, a device already bound to terminal "03" ends with terminalId holding "03",
        // so onSuccess gets "03" whatever id was stored before.
        if (showConflict.value) onConflict(conflictMessage.value) else onSuccess(terminalId.value)
    }

    /** Refreshes the licence (expiry and type) of the master account from the account server. */
    class LicenseManager(private val session: SessionManager) {
        /**
         * Hands this session to refreshLicenseExpiry, which updates the licence keys stored here.
         */
        suspend fun initialize() = refreshLicenseExpiry(session)
    }

    /**
     * Made together with the instance, so it always works on this session.
     */
    val licenseManager = LicenseManager(this)

    /** Set by the sync service: sends one changed row to the server at once. */
    var directSyncHandler: (suspend (tableName: String, operation: String, data: Any) -> Unit)? = null

    /** Pushes a change straight to the server; stand-alone installs never sync. */
    suspend fun requestDirectSync(tableName: String, operation: String, data: Any) {
        // STAND_ALONE is the default, so nothing is sent until the mode is set to CLOUD_VPS; with
        // no handler set, CLOUD_VPS changes are not sent either.
        if (operationMode != "CLOUD_VPS") return
        directSyncHandler?.invoke(tableName, operation, data)
    }

    /**
     * Asks the account server whether this program version is still served: ERROR when it is not
     * (the caller then logs out), WARNING when the server cannot be reached, INFO otherwise.
     */
    suspend fun runVersionCheck(context: String, updateUI: (String, Any, Any?, Any?) -> Unit) {
        // A null result means the server gave no answer.
        val result = RepositoryHelper.switcher.getAuthRepository().checkVersion(BuildKonfig.APP_VERSION)
        when {
            result == null -> updateUI("Server versi tidak dapat dihubungi ($context)", MessageType.WARNING, context, null)
            // INFO and ERROR pass the program version as the fourth argument; WARNING passes null.
            result.success -> updateUI(result.message, MessageType.INFO, context, BuildKonfig.APP_VERSION)
            else -> updateUI(result.message, MessageType.ERROR, context, BuildKonfig.APP_VERSION)
        }
    }

    companion object {
        /**
         * Volatile so that a thread reading instance outside the lock sees a fully built object.
         */
        @Volatile
        private var instance: SessionManager? = null

        /**
         * Double-checked: the lock is taken only while instance is null, and the second check
         * inside it keeps two threads from each making one.
         */
        @JvmStatic
        fun getInstance(): SessionManager = instance ?: synchronized(this) { instance ?: SessionManager().also { instance = it } }
    }
}
