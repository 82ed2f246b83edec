/*
 * Renders active stock items (status 1) as an HTML report body, grouped first by product type and
 * then by jenis, with one table per jenis group. Items with no type fall under PERSEDIAAN and
 * items with no jenis under an empty key. The perhitungan flag switches to a stock-count layout
 * with blank Stok Fisik and Selisih cells, and in that layout showNilai has no effect. The
 * finished tables go to buildReportHtml with the company details, in landscape mode.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.models.v_BarangModel

fun buildStockHtml(
    title: String,
    subtitle: String,
    items: List<v_BarangModel>,
    showNilai: Boolean = false,
    jenisNamaMap: Map<String, String> = emptyMap(),
    perhitungan: Boolean = false,
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = ""
): String {
    // groupBy keeps the order in which each key first appears, so type sections follow the order
    // of the input list.
    val tipeMap = items.filter { it.status == 1 }.groupBy { it.tipeProduk ?: "PERSEDIAAN" }
    val tbl = StringBuilder()
    tipeMap.forEach { (tipe, listTipe) ->
        val jenisMap = listTipe.groupBy { it.jenis ?: "" }
        // Known type codes get spaced labels, and any other code is shown as it is.
        val tipeLabel = when (tipe) {
            "BAHAN_BAKU"           -> "BAHAN BAKU"
            "BARANG_SETENGAH_JADI" -> "BARANG SETENGAH JADI"
            "BARANG_JADI"          -> "BARANG JADI"
            "PERSEDIAAN"           -> "PERSEDIAAN"
            else                   -> tipe
        }
        tbl.append("<div style=\"margin-top:6px;font-weight:bold;font-size:10pt;color:#1a237e;\">TIPE PRODUK : ${escHtml(tipeLabel)}</div>")
        jenisMap.forEach { (jenis, prods) ->
            if (prods.isNotEmpty()) {
                // A jenis missing from jenisNamaMap still gets its heading, with an empty name
                // after the dash.
                val jenisNama = jenisNamaMap[jenis] ?: ""
                tbl.append("<div style=\"margin:2px 0 2px 0px;font-weight:bold;font-size:10pt;color:#1a237e;\">JENIS : ${escHtml(jenis)} - ${escHtml(jenisNama)}</div>")
                tbl.append("<table><thead><tr>")
                tbl.append("<th style=\"width:10%\">Kode</th>")
                // Count-sheet widths add up to 100% (10+40+7+12+10+15+6). The default layout adds
                // up to 85%, or 100% once the 15% Nilai column is included.
                if (perhitungan) {
                    tbl.append("<th style=\"width:40%\">Nama</th>")
                    tbl.append("<th style=\"width:7%\">Sat</th>")
                    tbl.append("<th style=\"width:12%\" class=\"right\">Harga</th>")
                    tbl.append("<th style=\"width:10%\" class=\"right\">Stok</th>")
                    tbl.append("<th style=\"width:15%\">Stok Fisik</th>")
                    tbl.append("<th style=\"width:6%\">Selisih</th>")
                } else {
                    tbl.append("<th style=\"width:40%\">Nama</th>")
                    tbl.append("<th style=\"width:7%\">Sat</th>")
                    tbl.append("<th style=\"width:10%\" class=\"right\">HPP</th>")
                    tbl.append("<th style=\"width:10%\" class=\"right\">Harga</th>")
                    tbl.append("<th style=\"width:8%\" class=\"right\">Stok</th>")
                    if (showNilai) tbl.append("<th style=\"width:15%\" class=\"right\">Nilai</th>")
                }
                tbl.append("</tr></thead><tbody>")
                prods.forEach { p ->
                    val hpp   = p.hpp   ?: 0.0
                    // Stock value is HPP times stock, with null treated as zero; for example HPP
                    // 2500 and stock 4 give 10000.
                    val nilai = hpp * (p.stok ?: 0.0)
                    tbl.append("<tr>")
                    tbl.append("<td>${escHtml(p.kode)}</td>")
                    tbl.append("<td>${escHtml(p.nama ?: "")}</td>")
                    tbl.append("<td>${escHtml(p.satuan ?: "")}</td>")
                    if (perhitungan) {
                        tbl.append("<td class=\"right\">${formatReportNumber(p.harga ?: 0.0)}</td>")
                        tbl.append("<td class=\"right\">${formatReportNumber(p.stok ?: 0.0)}</td>")
                        // These cells stay empty so the physical count and difference can be
                        // filled in by hand.
                        tbl.append("<td></td>")
                        tbl.append("<td></td>")
                    } else {
                        tbl.append("<td class=\"right\">${formatReportNumber(p.hpp ?: 0.0)}</td>")
                        tbl.append("<td class=\"right\">${formatReportNumber(p.harga ?: 0.0)}</td>")
                        tbl.append("<td class=\"right\">${formatReportNumber(p.stok ?: 0.0)}</td>")
                        // The Nilai cell is added only when its header was, so every row has as
                        // many cells as the header.
                        if (showNilai) tbl.append("<td class=\"right\">${formatReportNumber(nilai)}</td>")
                    }
                    tbl.append("</tr>")
                }
                tbl.append("</tbody></table>")
            }
        }
    }
    val content = tbl.toString()
    return buildReportHtml(title, subtitle, content, companyName, companyAddress, companyPhone, landscapeMode = true)
}
