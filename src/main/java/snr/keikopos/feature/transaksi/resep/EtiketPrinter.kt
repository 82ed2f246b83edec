package snr.keikopos.feature.transaksi.resep

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ResepDetailEntity

object EtiketPrinter {

    /**
     * Generate teks etiket obat untuk setiap item resep.
     * Format: Apotek | Tgl | No | Nama Pasien | Obat | Jml | Aturan
     *
     * @param data Data resep + itemnya
     * @return String teks etiket siap print
     */
    fun generateEtiket(data: EtiketData): String {
        return buildString {
            // Each item gets its own complete label, repeating the header fields, so one label can
            // be cut per item.
            data.items.forEach { item ->
                appendLine("================================")
                appendLine(data.namaApotek)
                appendLine("Tgl: ${data.tglResep}")
                appendLine("No: ${data.noResep}")
                appendLine("Nama: ${data.namaPasien}")
                appendLine("--------------------------------")
                // namaBarang falls back to kodeBarang when it is null.
                val namaObat = item.namaBarang ?: item.kodeBarang
                appendLine("Obat: $namaObat")
                if (item.qtyDilayani > 0) {
                    // Whole-unit printing: toLong() truncates toward zero, so 2.5 prints as "Jml:
                    // 2". A null satuan leaves a trailing space after the number.
                    appendLine("Jml: ${item.qtyDilayani.toLong()} ${item.satuan.orEmpty()}")
                }
                val aturan = buildString {
                    val freq = item.frekuensi
                    if (freq != null) {
                        append(freq)
                    }
                    val dosis = item.dosisPerMinum
                    if (dosis != null) {
                        // Parts are joined with a single space only when something precedes them,
                        // so a missing freq leaves no leading space.
                        if (isNotEmpty()) append(" ")
                        append(dosis)
                    }
                    val waktu = item.waktuMinum
                    if (waktu != null) {
                        if (isNotEmpty()) append(" ")
                        append(waktu)
                    }
                    val ket = item.keteranganMinum
                    if (ket != null) {
                        // keteranganMinum is set off with a dash instead of a space; when it is
                        // the only part, it appears alone without the dash.
                        if (isNotEmpty()) append(" — ")
                        append(ket)
                    }
                }
                // isNotBlank also drops the line when every part is null or only whitespace.
                if (aturan.isNotBlank()) {
                    appendLine("Aturan: $aturan")
                }
                appendLine("================================")
                appendLine()
            }
        }
    }

    /**
     * Siapkan data etiket dari DB dan generate string-nya.
     *
     * @param noResep Nomor resep yang akan dicetak etiketnya
     * @return String teks etiket siap print, atau "" jika data tidak ditemukan
     */
    fun generateAllEtiket(noResep: String): String {
        val db = DatabaseHelper.getDatabase()
        // runBlocking blocks the calling thread for each DAO call, so this must not run on the
        // main thread.
        val resep = runBlocking {
            db.resepHeadDao().selectByNoResep(noResep)
        } ?: return ""
        val items = runBlocking {
            db.resepDetailDao().selectByNoResep(noResep)
        }
        val perusahaan = runBlocking { db.perusahaanDao().getPerusahaan() }
        val data = EtiketData(
            noResep = resep.noResep,
            tglResep = resep.tglResep ?: "",
            namaApotek = perusahaan?.naPer ?: "APOTEK",
            namaPasien = resep.namaPasien ?: "",
            items = items
        )
        return generateEtiket(data)
    }

    /**
     * Data yang dibutuhkan untuk mencetak etiket.
     */
    data class EtiketData(
        val noResep: String,
        val tglResep: String,
        val namaApotek: String,
        val namaPasien: String,
        val items: List<ResepDetailEntity>
    )
}
