/*
 * Turns a business-type code into a fixed set of display strings for the production screens.
 * Callers pass the code to the companion's get and read the returned fields. Each call builds a
 * new instance, but data-class equality makes two results for the same code equal. Four codes get
 * their own wording, and any other value falls back to generic production labels. The label map
 * keys differ: the fallback uses BAHAN_BAKU where the four named types use BARANG_SETENGAH_JADI.
 */
package snr.keikopos.feature.produksi

/**
 * Holds all business-type-specific label overrides for the Produksi module.
 *
 * Usage:
 *   val lbl = ProductionLabels.get(tipeUsaha)
 *   // then use lbl.topBarTitle, lbl.biayaProduksi, etc.
 */
data class ProductionLabels(
    val menuProduksi     : String,   // "Produksi" | "Servis" | "Service" | "Perakitan" | "Peracikan"
    val bom              : String,   // "BOM" | "Rincian Part" | "Rincian Komponen" | "Paket" | "Resep"
    val spk              : String,   // "SPK" | "Perintah Kerja" | "Perakitan"
    val subtitle         : String,   // Module subtitle
    val topBarTitle      : String,   // Top-bar title
    val biayaProduksi    : String,   // e.g. "Biaya Produksi" | "Biaya Servis"
    val rekanan          : String,   // e.g. "Partner Produksi" | "Partner Servis"
    val tipeProdukJadi   : String,   // e.g. "Barang Jadi" | "Hasil Servis"
    val tipeProdukLabelMap: Map<String, String>  // key = product type name
) {
    /**
     * The only way the shown code builds these label sets is through this factory, so all wording
     * lives in one place.
     */
    companion object {
        /**
         * Matching is an exact, case-sensitive string comparison. For example, "bengkel" or
         * "BENGKEL " lands in else and yields "Produksi", "BOM" and "SPK", and so does null. A
         * lookup in the returned tipeProdukLabelMap gives null for an absent key:
         * get("RETAIL").tipeProdukLabelMap["BAHAN_BAKU"] is null, while get(null) has no
         * "BARANG_SETENGAH_JADI" entry. RETAIL and APOTEK share spk = "Perakitan", so that field
         * alone does not tell those two apart.
         */
        fun get(tipeUsaha: String?): ProductionLabels = when (tipeUsaha) {

            "BENGKEL" -> ProductionLabels(
                menuProduksi     = "Service",
                bom              = "Rincian Part",
                spk              = "Perintah Kerja",
                subtitle         = "Proses Service / Pengerjaan",
                topBarTitle      = "Perintah Kerja",
                biayaProduksi    = "Biaya Service",
                rekanan          = "Partner Service",
                tipeProdukJadi   = "Hasil Service",
                tipeProdukLabelMap = mapOf(
                    "BARANG_SETENGAH_JADI" to "Spare Part",
                    "BARANG_JADI"  to "Hasil Service",
                    "PERSEDIAAN"   to "Persediaan"
                )
            )

            "ELEKTRONIK" -> ProductionLabels(
                menuProduksi     = "Servis",
                bom              = "Rincian Komponen",
                spk              = "Perintah Kerja",
                subtitle         = "Proses Servis / Perbaikan",
                topBarTitle      = "Perintah Kerja",
                biayaProduksi    = "Biaya Servis",
                rekanan          = "Partner Servis",
                tipeProdukJadi   = "Hasil Servis",
                tipeProdukLabelMap = mapOf(
                    "BARANG_SETENGAH_JADI" to "Komponen",
                    "BARANG_JADI"        to "Hasil Servis",
                    "PERSEDIAAN"         to "Persediaan"
                )
            )

            "RETAIL" -> ProductionLabels(
                menuProduksi     = "Perakitan",
                bom              = "Paket",
                spk              = "Perakitan",
                subtitle         = "Proses Perakitan Barang",
                topBarTitle      = "Perakitan Barang",
                biayaProduksi    = "Biaya Perakitan",
                rekanan          = "Partner Produksi",
                tipeProdukJadi   = "Paket",
                tipeProdukLabelMap = mapOf(
                    "BARANG_SETENGAH_JADI" to "Komponen",
                    "BARANG_JADI"        to "Paket",
                    "PERSEDIAAN"         to "Persediaan"
                )
            )

            "APOTEK" -> ProductionLabels(
                menuProduksi     = "Peracikan",
                bom              = "Resep",
                spk              = "Perakitan",
                subtitle         = "Proses Peracikan Obat",
                topBarTitle      = "Resep Peracikan",
                biayaProduksi    = "Biaya Peracikan",
                rekanan          = "Partner Racik",
                tipeProdukJadi   = "Obat Racikan",
                tipeProdukLabelMap = mapOf(
                    "BARANG_SETENGAH_JADI" to "Bahan Racikan",
                    "BARANG_JADI"        to "Obat Racikan",
                    "PERSEDIAAN"         to "Persediaan"
                )
            )

            else -> ProductionLabels(
                menuProduksi     = "Produksi",
                bom              = "BOM",
                spk              = "SPK",
                subtitle         = "Proses Produksi Barang",
                topBarTitle      = "Surat Perintah Kerja",
                biayaProduksi    = "Biaya Produksi",
                rekanan          = "Partner Produksi",
                tipeProdukJadi   = "Barang Jadi",
                tipeProdukLabelMap = mapOf(
                    "BAHAN_BAKU"   to "Bahan Baku",
                    "BARANG_JADI"  to "Barang Jadi",
                    "PERSEDIAAN"   to "Persediaan"
                )
            )
        }
    }
}
