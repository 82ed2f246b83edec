/*
 * Maps a company's business type to screen labels, scan button text, list titles, status choices
 * and field visibility flags. The four label and option getters come in pairs: the composable
 * overload reads the current company from LocalSessionManager and uses an empty string when there
 * is none. It then delegates to the plain overload, which matches the type case-insensitively and
 * falls back to a default branch. The show flags compare the session type directly instead of
 * delegating. Composable overloads can only be called during composition.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.Composable
import snr.keikopos.LocalSessionManager

/**
 * Helper untuk mendapatkan label dan opsi berdasarkan tipe usaha perusahaan.
 */
object UnitLabelHelper {

    // Label identifikasi unit
    @Composable
    fun getUnitLabel(): String {
        val sessionManager = LocalSessionManager.current
        // With no current company the type is empty, so the else branch applies and the result is
        // "Unit".
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        return getUnitLabel(tipe)
    }

    /**
     * Matching goes through uppercase(), so "elektronik" yields "IMEI". MANUFAKTUR and BENGKEL
     * return the same value as the default.
     */
    fun getUnitLabel(tipeUsaha: String): String = when (tipeUsaha.uppercase()) {
        "MANUFAKTUR" -> "Unit"
        "ELEKTRONIK" -> "IMEI"
        "BENGKEL"    -> "Unit"
        "APOTEK"     -> "Batch"
        else         -> "Unit"
    }

    // Teks tombol scan
    @Composable
    fun getScanLabel(): String {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        return getScanLabel(tipe)
    }

    fun getScanLabel(tipeUsaha: String): String = when (tipeUsaha.uppercase()) {
        "ELEKTRONIK" -> "Scan IMEI"
        "BENGKEL"    -> "Scan Plat/ID"
        "APOTEK"     -> "Scan Batch"
        else         -> "Scan Barcode"
    }

    // Label header list unit
    @Composable
    fun getListTitle(): String {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        return getListTitle(tipe)
    }

    fun getListTitle(tipeUsaha: String): String = when (tipeUsaha.uppercase()) {
        "ELEKTRONIK" -> "Daftar IMEI"
        "BENGKEL"    -> "Daftar Unit"
        "APOTEK"     -> "Daftar Batch"
        else         -> "Daftar Unit"
    }

    // Opsi status sesuai tipe usaha
    @Composable
    fun getStatusOptions(): List<String> {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        return getStatusOptions(tipe)
    }

    /**
     * Each call builds a new list. Unknown types get the default list, which is the only one
     * containing WIP.
     */
    fun getStatusOptions(tipeUsaha: String): List<String> = when (tipeUsaha.uppercase()) {
        "ELEKTRONIK" -> listOf("BARU", "BEKAS", "SERVICE", "TERJUAL")
        "BENGKEL"    -> listOf("DITERIMA", "DIPROSES", "SELESAI")
        "APOTEK"     -> listOf("AKTIF", "EXPIRED", "HABIS")
        else         -> listOf("TERSEDIA", "WIP", "TERJUAL", "HABIS")
    }

    // Apakah tipe usaha ini pakai field warna, kondisi dan garansi
    @Composable
    fun showWarna(): Boolean {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        // Only a case-insensitive "ELEKTRONIK" enables this. Surrounding spaces are not trimmed,
        // so " ELEKTRONIK" returns false.
        return tipe.uppercase() == "ELEKTRONIK"
    }

    @Composable
    fun showKondisi(): Boolean {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        return tipe.uppercase() == "ELEKTRONIK"
    }

    @Composable
    fun showGaransi(): Boolean {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        return tipe.uppercase() == "ELEKTRONIK"
    }

    // Apakah tipe usaha ini pakai kode produksi
    @Composable
    fun showKodeProduksi(): Boolean {
        val sessionManager = LocalSessionManager.current
        val tipe = sessionManager.currentPerusahaan?.tipeUsaha ?: ""
        // Also true when no company is set, because the empty fallback is blank. For example,
        // "retail" and "  " both return true.
        return tipe.uppercase() == "RETAIL" || tipe.isBlank()
    }
}
