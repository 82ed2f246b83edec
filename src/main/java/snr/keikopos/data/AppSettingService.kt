/*
 * Turns named entries in a PlainFileStore into typed settings with defaults. Each instance loads
 * the file when it is made, so callers create one where needed, and every setter rewrites the
 * whole file at once. Text settings read as "" when absent, and numeric ones fall back to their
 * default.
 */
package snr.keikopos.data

/** Program settings (printer, store header, receipt layouts), kept in settings.properties in the data folder. */
class AppSettingService {
    /**
     * Loaded when this instance is made, so a change written later by another instance is not seen
     * here.
     */
    private val store = PlainFileStore("settings.properties")

    fun getItem(key: String): String? = store[key]

    /**
     * A null value removes the key.
     */
    fun setItem(key: String, value: String?) {
        store[key] = value
    }

    /**
     * Trims before parsing, so " 80 " gives 80, while a missing key, "80mm" or "80.5" gives the
     * default.
     */
    private fun int(key: String, default: Int) = getItem(key)?.trim()?.toIntOrNull() ?: default

    /** OS printer name; "" or "none" = no printer. */
    var printerName: String
        /**
         * The JVM getter is renamed so it does not clash with getPrinterName() below; printerWidth
         * does the same for getPrinterWidth().
         */
        @JvmName("printerNameValue") get() = getItem("printer_name") ?: ""
        set(value) = setItem("printer_name", value)

    /** Paper width in mm (58 or 80). */
    var printerWidth: Int
        @JvmName("printerWidthValue") get() = int("printer_width", 58)
        set(value) = setItem("printer_width", value.toString())

    fun getPrinterName(): String = printerName
    fun getPrinterWidth(): Int = printerWidth

    /**
     * Only the exact text "true" turns it on; a missing key or "TRUE" reads false.
     */
    var isPrinterSupportAutocut: Boolean
        get() = getItem("printer_autocut") == "true"
        set(value) = setItem("printer_autocut", value.toString())

    var storeName: String
        get() = getItem("store_name") ?: ""
        set(value) = setItem("store_name", value)
    var storeAddress: String
        get() = getItem("store_address") ?: ""
        set(value) = setItem("store_address", value)
    var storePhone: String
        get() = getItem("store_phone") ?: ""
        set(value) = setItem("store_phone", value)
    var storeNpwp: String
        get() = getItem("store_npwp") ?: ""
        set(value) = setItem("store_npwp", value)
    var promoText: String
        get() = getItem("promo_text") ?: ""
        set(value) = setItem("promo_text", value)

    // Layout of the MEDIUM (dot-matrix, half page) and WARTEL receipts: characters per line,
    // width of the item name, items per page, line feeds after a page.
    val mediumCpl: Int get() = int("medium_cpl", 80)
    val mediumLenNama: Int get() = int("medium_len_nama", 30)
    val mediumIpp: Int get() = int("medium_ipp", 10)
    val mediumLf: Int get() = int("medium_lf", 3)
    val wartelCpl: Int get() = int("wartel_cpl", 40)
    val wartelLenNama: Int get() = int("wartel_len_nama", 20)
    val wartelIpp: Int get() = int("wartel_ipp", 10)
    val wartelLf: Int get() = int("wartel_lf", 3)
}
