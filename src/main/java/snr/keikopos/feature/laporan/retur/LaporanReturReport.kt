/*
 * Builds a return report as ListReportData, for sale returns or for purchase returns. It loads
 * every return header from the matching DAO and keeps those dated within dari..sampai whose
 * customer or supplier matches. It then fetches each kept header's detail lines and turns them
 * into one ReportGroup. All DAO calls block the caller through runBlocking.
 */
package snr.keikopos.feature.laporan.retur

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import snr.keikopos.db.dao.ReturBeliDao
import snr.keikopos.db.dao.ReturJualDao
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup

fun generateReturReport(
    selectedReport  : String,   // "Retur Jual", selain itu Retur Beli
    dari            : String,
    sampai          : String,
    selectedCustomer: String,   // kosong = semua customer
    selectedSupplier: String,   // kosong = semua supplier
    returJualDao    : ReturJualDao,
    returBeliDao    : ReturBeliDao,
    fmt             : (Double) -> String
): ListReportData {

    // Only the exact text "Retur Jual" selects sale returns, and any other value falls through to
    // purchase returns.
    return if (selectedReport == "Retur Jual") {
        // first() takes a single snapshot of the header flow instead of observing it, and
        // runBlocking holds the calling thread until that snapshot arrives.
        val heads = runBlocking { returJualDao.selectAllHeads().first() }
            .filter { h ->
                val t = h.tanggal
                // Dates are compared as strings, so the inclusive range only holds if tanggal,
                // dari and sampai share one sortable format. Headers with a null date are always
                // dropped.
                t != null && t >= dari && t <= sampai &&
                (selectedCustomer.isEmpty() || h.namaCustomer == selectedCustomer)
            }

        // Details are queried once per kept header.
        val groups = heads.map { h ->
            val dets = runBlocking { returJualDao.selectDetailsByNoTrx(h.noTrx) }
            // Null subHarga counts as 0, so lines of 5000, null and 2500 give 7500, which appears
            // in both the group header and the subtotal row.
            val subtotalNota = dets.sumOf { it.subHarga ?: 0.0 }
            ReportGroup(
                headerCols = listOf(h.noTrx, h.tanggal ?: "", h.namaCustomer ?: "-", fmt(subtotalNota)),
                headers    = listOf("#", "Kode", "Nama Barang", "Harga", "Qty", "Subtotal"),
                rows       = dets.mapIndexed { i, d ->
                    listOf(
                        "${i+1}",
                        d.kodeBarang ?: "",
                        d.namaBarang ?: "",
                        fmt(d.harga ?: 0.0),
                        fmt(d.qty   ?: 0.0),
                        fmt(d.subHarga ?: 0.0)
                    )
                },
                subRowVals = listOf("", "", "Subtotal", "", "", fmt(subtotalNota))
            )
        }

        ListReportData(
            title     = "LAPORAN RETUR JUAL",
            periode   = "Periode: $dari s/d $sampai",
            groups    = groups,
            totalVals = listOf("TOTAL SEMUA", "", "", "", "", fmt(heads.sumOf { it.nominal ?: 0.0 }))
        )

    } else {
        // Mirrors the sale branch, filtering on supplier instead of customer.
        val heads = runBlocking { returBeliDao.selectAllHeads().first() }
            .filter { h ->
                val t = h.tanggal
                t != null && t >= dari && t <= sampai &&
                (selectedSupplier.isEmpty() || h.namaSupplier == selectedSupplier)
            }

        val groups = heads.map { h ->
            val dets = runBlocking { returBeliDao.selectDetailsByNoTrx(h.noTrx) }
            val subtotalNota = dets.sumOf { it.subHarga ?: 0.0 }
            ReportGroup(
                headerCols = listOf(h.noTrx, h.tanggal ?: "", h.namaSupplier ?: "-", fmt(subtotalNota)),
                headers    = listOf("#", "Kode", "Nama Barang", "Harga", "Qty", "Subtotal"),
                rows       = dets.mapIndexed { i, d ->
                    listOf(
                        "${i+1}",
                        d.kodeBarang ?: "",
                        d.namaBarang ?: "",
                        fmt(d.harga ?: 0.0),
                        fmt(d.qty   ?: 0.0),
                        fmt(d.subHarga ?: 0.0)
                    )
                },
                subRowVals = listOf("", "", "Subtotal", "", "", fmt(subtotalNota))
            )
        }

        ListReportData(
            title     = "LAPORAN RETUR BELI",
            periode   = "Periode: $dari s/d $sampai",
            groups    = groups,
            totalVals = listOf("TOTAL SEMUA", "", "", "", "", fmt(heads.sumOf { it.total ?: 0.0 }))
        )
    }
}
