/*
 * Builds the production-order (SPK) list report, with one group per order that passes the status,
 * item, location, production-type and date filters. All orders are loaded and filtered in memory
 * inside a blocking coroutine. Then each order's material uses, overhead costs, plans and results
 * are read to build its header lines, cost rows and subtotal row. The report-wide totals are then
 * parsed back out of the formatted subtotal cells.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * Each filter argument, when empty, disables its condition. The dates dari and sampai are compared
 * as strings, so they only match calendar order when they share one sortable format such as
 * year-month-day.
 */
fun buildLaporanSpk(
    selectedStatus: String,
    selectedBarang: String,
    selectedLokasi: String,
    selectedTipeProduksi: String,
    dari: String,
    sampai: String,
    labels: ProductionLabels
): ListReportData {
    // runBlocking holds the calling thread until every DAO call below has finished, and yields one
    // ReportGroup per kept order.
    val groups = runBlocking {
        val allOrders = DatabaseHelper.database.productionOrderDao().selectAllList()
        // An order with a null tanggal compares as "", so it is dropped whenever dari is set but
        // passes any sampai bound.
        val orders = allOrders.filter { o ->
            (selectedStatus.isEmpty() || o.status == selectedStatus)
                    && (selectedBarang.isEmpty() || o.kode == selectedBarang)
                    && (selectedLokasi.isEmpty() || o.lokasi == selectedLokasi)
                    && (selectedTipeProduksi.isEmpty() || o.tipeProduksi == selectedTipeProduksi)
                    && (dari.isEmpty() || (o.tanggal ?: "") >= dari)
                    && (sampai.isEmpty() || (o.tanggal ?: "") <= sampai)
        }
        val barDao = DatabaseHelper.database.barangDao()
        val varianDao = DatabaseHelper.database.barangVarianDao()
        val rekananDao = DatabaseHelper.database.rekananDao()
        orders.map { o ->
            val barangName = try { barDao.selectByKode(o.kode)?.nama ?: o.kode } catch (_: Throwable) { o.kode }
            val materials = DatabaseHelper.database.productionMaterialUseDao().selectByNoSpk(o.noSpk)
            var totalQtyBahan = 0.0
            var totalBiayaSpk = 0.0
            val itemRows = mutableListOf<List<String>>()

            for (m in materials) {
                // The code cell is cut to at most 15 characters. Lookups still use the full
                // barangKode.
                val kode = m.barangKode.take(15)
                var nama = try { barDao.selectByKode(m.barangKode)?.nama ?: m.barangKode } catch (_: Throwable) { m.barangKode }
                if (m.barangVarianId != null) {
                    // A variant label is appended in parentheses, for example nilai1 "A" and
                    // nilai2 "B" give "Nama (A / B)". A blank label adds nothing.
                    val v = try { varianDao.selectById(m.barangVarianId!!) } catch (_: Throwable) { null }
                    if (v != null) {
                        val vLabel = buildString { append(v.nilai1 ?: ""); if (v.nilai2 != null) append(" / ${v.nilai2}") }
                        if (vLabel.isNotBlank()) nama += " ($vLabel)"
                    }
                }
                // HPP comes from the item master and is 0 when the item is missing. For example,
                // qty 2.5 at HPP 4000 adds 10000 to the SPK cost.
                val hpp = try { barDao.selectByKode(m.barangKode)?.hpp ?: 0.0 } catch (_: Throwable) { 0.0 }
                val totalHarga = m.qty * hpp
                totalQtyBahan += m.qty
                totalBiayaSpk += totalHarga
                itemRows.add(listOf(kode, nama, formatReportNumber(m.qty), m.satuan ?: "", formatReportNumber(hpp), formatReportNumber(totalHarga)))
            }

            val overheads = DatabaseHelper.database.productionOverheadCostDao().selectByNoSpk(o.noSpk)
            // Overhead rows fill only the name and total columns, and they follow the material
            // rows in allRows.
            val overheadRows = overheads.map { oh -> listOf("", oh.namaBiaya, "", "", "", formatReportNumber(oh.jumlah)) }
            val overheadTotal = overheads.sumOf { it.jumlah }
            val allRows = itemRows + overheadRows
            // Order cost is materials plus overheads, and HPP per unit divides it by the produced
            // quantity. For example, 150000 / 30 gives 5000. With zero output the result is 0
            // rather than a division.
            val grandTotal = totalBiayaSpk + overheadTotal
            val hppPerUnit = if (o.qtyHasil > 0) grandTotal / o.qtyHasil else 0.0
            // Known status codes map to display labels, and any other status is shown unchanged.
            val statusLabel = when (o.status) { "OPEN" -> "BUKA"; "IN_PROGRESS" -> "PROSES"; "COMPLETED" -> "SELESAI"; "CANCELLED" -> "BATAL"; else -> o.status }
            // Every type other than TITIP is labelled IN_HOUSE, including a null or unknown type.
            val tipeLabel = if (o.tipeProduksi == "TITIP") "TITIP" else "IN_HOUSE"

            var rekananNama = ""
            if (o.tipeProduksi == "TITIP" && !o.rekananId.isNullOrBlank()) {
                val r = try { rekananDao.selectById(o.rekananId!!) } catch (_: Exception) { null }
                // If the partner is not found, the raw rekananId is shown instead.
                rekananNama = r?.nama ?: o.rekananId!!
            }

            val kontekstTop = buildList {
                add("No.SPK: ${o.noSpk}")
                add("Tgl: ${o.tanggal ?: ""}")
                add("Tipe: $tipeLabel")
                if (rekananNama.isNotBlank()) add("Rekanan: $rekananNama")
                if (!o.tglKirim.isNullOrBlank()) add("Kirim: ${o.tglKirim}")
                if (!o.tglTerima.isNullOrBlank()) add("Terima: ${o.tglTerima}")
                if (!o.tglMulai.isNullOrBlank()) add("Mulai: ${o.tglMulai}")
                if (!o.tglSelesai.isNullOrBlank()) add("Selesai: ${o.tglSelesai}")
                // A literal "|" entry sits between the dates block and the product lines.
                add("|")
                val plans = try { DatabaseHelper.database.productionPlanDao().selectByNoSpk(o.noSpk) } catch (_: Throwable) { null }
                // A missing or empty plan list falls back to a single product line with the
                // order's own item name.
                if (!plans.isNullOrEmpty()) {
                    plans.forEachIndexed { i, plan ->
                        val bName = try { barDao.selectByKode(plan.kode)?.nama ?: plan.kode } catch (_: Throwable) { plan.kode }
                        val varianInfo = if (plan.varianId != null) {
                            val v = try { varianDao.selectById(plan.varianId!!) } catch (_: Throwable) { null }
                            if (v != null) { val vL = buildString { append(v.nilai1 ?: ""); if (v.nilai2 != null) append(" / ${v.nilai2}") }; if (vL.isNotBlank()) " [$vL]" else "" } else ""
                        } else ""
                        add("Produk ${i + 1}: $bName (${formatReportNumber(plan.qtyRencana)})$varianInfo")
                    }
                } else {
                    add("Produk: $barangName")
                }
                val hasil = try { DatabaseHelper.database.productionResultDao().selectByNoSpk(o.noSpk) } catch (_: Throwable) { null }
                if (!hasil.isNullOrEmpty()) {
                    hasil.forEachIndexed { i, h ->
                        val hName = try { barDao.selectByKode(h.kodeProduk)?.nama ?: h.kodeProduk } catch (_: Throwable) { h.kodeProduk }
                        val hVarian = if (h.idVarian != null) {
                            val v = try { varianDao.selectById(h.idVarian!!) } catch (_: Throwable) { null }
                            if (v != null) { val vL = buildString { append(v.nilai1 ?: ""); if (v.nilai2 != null) append(" / ${v.nilai2}") }; if (vL.isNotBlank()) " [$vL]" else "" } else ""
                        } else ""
                        // The failed quantity is shown only when it is positive, placed before the
                        // variant suffix.
                        val gInfo = if (h.qtyGagal > 0) " Gagal:${formatReportNumber(h.qtyGagal)}" else ""
                        add("Hasil ${i + 1}: $hName (${formatReportNumber(h.qtySelesai)})$gInfo$hVarian")
                    }
                }
                add("Rencana: ${formatReportNumber(o.qtyRencana)}")
                add("Hasil: ${formatReportNumber(o.qtyHasil)}")
                if (o.qtyGagal > 0) add("Gagal: ${formatReportNumber(o.qtyGagal)}")
                if (o.qtyHasil > 0) add("HPP/Unit: ${formatReportNumber(hppPerUnit)}")
                add("Status: $statusLabel")
                if (!o.keterangan.isNullOrBlank()) add("Ket: ${o.keterangan}")
                if (!o.lokasi.isNullOrBlank()) add("Lokasi: ${o.lokasi}")
                add("Biaya: ${formatReportNumber(grandTotal)}")
            }

            val itemSS = listOf("Kode", "Nama Bahan", "Qty", "Sat", "HPP", "Total")
            // The Qty cell sums only material quantities, with overheads excluded. The Total cell
            // uses grandTotal, which includes overheads.
            val subtotal = listOf("", "Total", formatReportNumber(totalQtyBahan), "", "", formatReportNumber(grandTotal))
            ReportGroup(
                kontekstTop = kontekstTop,
                kolomSS = itemSS,
                items = allRows,
                subtotalRow = subtotal
            )
        }
    }

    // Grand totals are summed back from the formatted subtotal cells (qty and total columns)
    val grandTotalQty = groups.sumOf { (it.subtotalRow[2]).replace(",", "").toDoubleOrNull() ?: 0.0 }
    // Commas are stripped before parsing, and any cell that still fails to parse counts as 0.
    val grandTotalBiaya = groups.sumOf { (it.subtotalRow[5]).replace(",", "").toDoubleOrNull() ?: 0.0 }

    // The title uses the configurable SPK label, and the second field is passed as an empty
    // string.
    return ListReportData(
        "DAFTAR ${labels.spk}",
        "",
        grandTotalRow = listOf("GRAND TOTAL", "", formatReportNumber(grandTotalQty), "", "", formatReportNumber(grandTotalBiaya)),
        groups = groups
    )
}
