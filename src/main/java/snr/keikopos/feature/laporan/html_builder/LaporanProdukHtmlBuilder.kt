/*
 * Builds the HTML for the product list report from active products (status 1). It first collects
 * the customer type names, which become the extra price columns. It then groups products by
 * product type and then by jenis code, and writes a heading and a table for each group. Each
 * product gets a main row, then a row per multi price, then a row per variant read from the
 * database. The result is wrapped by buildReportHtml.
 */
package snr.keikopos.feature.laporan.html_builder

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.LaporanProdukReport
import snr.keikopos.feature.laporan.generator.formatReportNumber

fun buildLaporanProdukHtml(
    data             : List<LaporanProdukReport>,
    jenisNamaMap     : Map<String, String> = emptyMap(),
    companyName      : String = "",
    companyAddress   : String = "",
    companyPhone     : String = ""
): String {
    // 1. Kumpulkan semua customer_type nama yang ada
    val customerTypeNames = mutableListOf<String>()
    // Rows with any other status are dropped before columns are built, so customer types used only
    // by inactive products get no column.
    val aktif = data.filter { it.produk.status == 1 }
    for (r in aktif) {
        // Destructuring each entry takes its key. The list keeps the order of first appearance and
        // skips duplicates, so every table shares the same columns in the same order.
        for ((ctName) in r.hargaPerCustomerType) {
            if (ctName !in customerTypeNames) customerTypeNames.add(ctName)
        }
    }

    // 2. Group: tipe_produk -> jenis -> list
    val grouped = aktif
        .groupBy { it.produk.tipeProduk ?: "PERSEDIAAN" }
        .mapValues { (_, rows) -> rows.groupBy { it.produk.jenis ?: "" } }

    val html = buildString {
        // Unknown type codes are printed unchanged.
        fun tipeLabel(t: String) = when (t) {
            "BAHAN_BAKU" -> "BAHAN BAKU"
            "BARANG_SETENGAH_JADI" -> "BARANG SETENGAH JADI"
            "BARANG_JADI" -> "BARANG JADI"
            "PERSEDIAAN" -> "PERSEDIAAN"
            else -> t
        }

        // groupBy keeps the order in which keys first appear, so sections follow the input order.
        // Products with a null type fall under PERSEDIAAN.
        for ((tipe, jenisMap) in grouped) {
            // === Level 1: Tipe Produk ===
            append("""<div style="margin-top:6px;font-weight:bold;font-size:10pt;color:#1a237e;">TIPE PRODUK : ${escHtml(tipeLabel(tipe))}</div>""")

            for ((jenisKode, rows) in jenisMap) {
                // groupBy only creates a key when a row exists, so this guard only matters for
                // lists built elsewhere.
                if (rows.isEmpty()) continue
                // A jenis code with no name still prints, with an empty part after the dash.
                val jenisNama = jenisNamaMap[jenisKode] ?: ""
                // === Level 2: Jenis ===
                append("""<div style="margin:2px 0 2px 0px;font-weight:bold;font-size:10pt;color:#1a237e;">JENIS : ${escHtml(jenisKode)} - ${escHtml(jenisNama)} (${rows.size})</div>""")

                // === Level 3: Produk Table ===
                append("""<table style="table-layout:fixed;width:100%;">""")
                // colgroup untuk lebar kolom
                append("<colgroup>")
                val priceColCount = 1 + customerTypeNames.size
                // This is integer division. Two customer types give 3 price columns of 42/3 = 14%
                // each. Four give 5 columns of 8%, which totals 40%, so the widths may add up to a
                // little under 100%.
                val hargaWidth = 42 / priceColCount  // total 42% untuk semua kolom harga
                append("""<col style="width:12%">""")  // Kode
                append("""<col style="width:38%">""")   // Nama
                append("""<col style="width:8%">""")    // Satuan
                for (i in 0 until priceColCount) {
                    append("""<col style="width:${hargaWidth}%">""")
                }
                append("</colgroup>")
                append("<thead><tr>")
                append("<th>Kode</th>")
                append("<th>Nama</th>")
                append("<th>Sat</th>")
                append("<th class=\"right\">Harga</th>")
                for (ctName in customerTypeNames) {
                    append("<th class=\"right\">H.${escHtml(ctName)}</th>")
                }
                append("</tr></thead><tbody>")

                for (row in rows) {
                    // Baris utama produk
                    val kode = row.produk.kode
                    append("<tr>")
                    append("<td>${escHtml(kode)}</td>")
                    append("<td>${escHtml(row.produk.nama ?: "")}</td>")
                    append("<td>${escHtml(row.produk.satuan ?: "")}</td>")
                    append("<td class=\"right\">${formatReportNumber(row.produk.harga ?: 0.0)}</td>")
                    for (ctName in customerTypeNames) {
                        // A product with no price for a customer type shows 0 in that column.
                        val hrg = row.hargaPerCustomerType[ctName] ?: 0.0
                        append("<td class=\"right\">${formatReportNumber(hrg)}</td>")
                    }
                    append("</tr>")

                    // Baris multi price
                    for (mp in row.multiPrices) {
                        // A null quantity counts as 0, so its customer prices below also become 0.
                        val qtyVal = mp.qty ?: 0.0
                        val satGab = "${escHtml(mp.satuan ?: "")}(${formatReportNumber(qtyVal)})"
                        append("<tr style=\"color:#1a237e;\">")
                        append("<td>${escHtml(mp.barcode ?: "")}</td>")
                        append("<td></td>")
                        append("<td>$satGab</td>")
                        append("<td class=\"right\">${formatReportNumber(mp.harga ?: 0.0)}</td>")
                        for (ctName in customerTypeNames) {
                            val hrgProduk = row.hargaPerCustomerType[ctName] ?: 0.0
                            // The customer price for a pack is its quantity times the product's
                            // unit price for that customer type. For example, qty 12 at 5000 gives
                            // 60000. When there is no customer price, 0 is shown.
                            val hrgMulti = if (hrgProduk > 0.0) qtyVal * hrgProduk else 0.0
                            append("<td class=\"right\">${formatReportNumber(hrgMulti)}</td>")
                        }
                        append("</tr>")
                    }

                    // Baris varian (jika ada)
                    val varianList = try {
                        // This makes one blocking database query per product on the calling
                        // thread. Any exception is treated as having no variants.
                        runBlocking {
                            DatabaseHelper.database.barangVarianDao().selectByBarang(kode)
                        }
                    } catch (_: Exception) { emptyList() }

                    for (varian in varianList) {
                        val namaVarian = buildString {
                            append(varian.nilai1 ?: "")
                            if (varian.nilai2 != null) append(" / ${varian.nilai2}")
                        }
                        val barcodeVarian = varian.barcode ?: ""
                        append("<tr style=\"color:#7b1fa2;font-size:9pt;\">")
                        append("<td>${escHtml(barcodeVarian)}</td>")
                        append("<td style=\"padding-left:16px;\">↳ ${escHtml(namaVarian)}</td>")
                        append("<td></td>")
                        // A variant with no price of its own shows the product price, or 0 if that
                        // is also null.
                        val hargaVarian = varian.harga ?: (row.produk.harga ?: 0.0)
                        append("<td class=\"right\">${formatReportNumber(hargaVarian)}</td>")
                        // These empty cells keep variant rows the same width as the header.
                        for (ctName in customerTypeNames) {
                            append("<td></td>")
                        }
                        append("</tr>")
                    }
                }
                append("</tbody></table>")
            }
        }
    }

    // The grouped tables go into a compact, portrait page whose subtitle carries the print time.
    return buildReportHtml(
        title         = "Daftar Produk",
        subtitle      = "Dicetak: ${getCurrentDateTime()}",
        tableHtml     = html,
        companyName   = companyName,
        companyAddress= companyAddress,
        companyPhone  = companyPhone,
        compactMode   = true,
        landscapeMode = false
    )
}
