/*
 * Builds printable report pages as HTML. Text values pass through escHtml before they go into the
 * markup. buildReportHtml places a company header, a title and a subtitle above a table fragment
 * that the caller supplies. StockCardRow holds one line of a stock card: masuk and keluar are the
 * movement, and saldo is the running balance.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.global.getCurrentDateTimeString

/**
 * The ampersand is replaced first, so the entities made by the later replacements are not escaped
 * a second time; for example "<" becomes "&lt;" and not "&amp;lt;". Single quotes stay as they
 * are, so escaped values belong in text or in double-quoted attributes.
 */
fun escHtml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun getCurrentDateTime(): String = getCurrentDateTimeString()

/** Row of the stock card (Kartu Stock) report. */
data class StockCardRow(
    val tanggal: String,
    val noTrx: String = "",
    val keterangan: String = "",
    val masuk: Double = 0.0,
    val keluar: Double = 0.0,
    val saldo: Double = 0.0,
)

/** Wraps a report body in a page with the company header, title, subtitle and the table styles. */
fun buildReportHtml(
    title: String,
    subtitle: String,
    tableHtml: String,
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = "",
    compactMode: Boolean = false,
    landscapeMode: Boolean = false
): String {
    // compactMode only lowers the body font from 10pt to 9pt. landscapeMode only changes the @page
    // size used when printing, and the 10 mm margin is the same in both cases.
    val font = if (compactMode) "9pt" else "10pt"
    val page = if (landscapeMode) "A4 landscape" else "A4"
    // tableHtml is inserted without escaping, so callers must escape their cell text themselves.
    // The phone is added after the address as " - Telp. " plus the phone only when it is not
    // blank.
    return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${escHtml(title)}</title>
<style>
@page { size: $page; margin: 10mm; }
body { font-family: Arial, sans-serif; font-size: $font; }
table { width: 100%; border-collapse: collapse; margin-bottom: 6px; }
th { background: #e8eaf6; border: 1px solid #999; padding: 3px; text-align: left; }
td { border: 1px solid #ccc; padding: 2px 3px; }
.right { text-align: right; }
</style></head><body>
<div style="font-weight:bold;font-size:12pt;">${escHtml(companyName)}</div>
<div>${escHtml(companyAddress)}${if (companyPhone.isNotBlank()) " - Telp. " + escHtml(companyPhone) else ""}</div>
<h3 style="margin:8px 0 2px 0;">${escHtml(title)}</h3>
<div style="margin-bottom:8px;">${escHtml(subtitle)}</div>
$tableHtml
</body></html>"""
}
