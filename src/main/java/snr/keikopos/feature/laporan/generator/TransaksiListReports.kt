/*
 * Builds the sales, purchase, receivable, payable, payment, customer, supplier and operating-cost
 * reports from the local database, choosing the report by its exact name. transaksiReport reads
 * the dialog's filter values once and then enters a when branch for the name. Each branch loads
 * heads and, where needed, each head's detail lines, applies the customer, supplier, lokasi and
 * item filters, and shapes the result into a flat ListReportData or one ReportGroup per
 * transaction. Everything runs in runBlocking, and the head tables exposed as flows are read only
 * once, through first(). Amounts go through formatReportNumber, and an empty filter value always
 * means no filter.
 */
package snr.keikopos.feature.laporan.generator

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.HutangDao
import snr.keikopos.db.dao.PiutangDao
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.ReportFilterState

// Local generators of the sales summaries, purchases, receivables, payables, customer/supplier lists
// and operating costs (the reports that had only a server route), from the local database.

/** Reports made here; the runner sends them to [transaksiReport]. */
val transaksiReportNames = listOf("Sales Sumaries", "Sales Sumaries NoDetail", "Sales Sumaries BKP/NonBKP",
    "Sales Sumaries With Detail", "Sales Sumaries WIth More Detail", "By Nota", "By Barang", "By Supplier",
    "Head Detail", "Daftar Piutang", "Piutang Jatuh Tempo", "Penerimaan Piutang", "Daftar Hutang",
    "Hutang Jatuh Tempo", "Pembayaran Hutang", "Daftar Customer", "Daftar Supplier", "Biaya Operasional")

/**
 * One formatter shared by every report here.
 */
private val fmt: (Double) -> String = ::formatReportNumber

/** The dialog's lokasi list shows the name (else the code); transactions and stock hold the code. */
internal fun lokasiKodeOf(f: ReportFilterState): String = f.selectedLokasi.value.let { v ->
    runBlocking { DatabaseHelper.database.lokasiDao().selectAllList() }.firstOrNull { it.nama == v }?.kode ?: v
}

/**
 * Names outside the explicit branches, including "Biaya Operasional", fall to the final else
 * branch.
 */
fun transaksiReport(name: String, f: ReportFilterState): ListReportData = runBlocking {
    val db = DatabaseHelper.database
    val dari = f.dari.value
    val sampai = f.sampai.value
    // The periode text shows only the dates, while the queries below receive dari and sampai in
    // full.
    val periode = "Periode: ${dari.take(10)} s/d ${sampai.take(10)}"
    val cust = f.selectedCustomer.value
    val supp = f.selectedSupplier.value
    val lokasi = lokasiKodeOf(f)
    val barang = f.selectedBarang.value
    // Each filter applies only when its value is set: with no customer chosen but a lokasi set,
    // only the lokasi is compared.
    val jualOk = { h: JualHeadEntity -> (cust.isEmpty() || h.customer == cust) && (lokasi.isEmpty() || h.lokasi == lokasi) }
    val beliOk = { h: BeliHeadEntity -> (supp.isEmpty() || h.kodeSupplier == supp) && (lokasi.isEmpty() || h.lokasi == lokasi) }
    when (name) {
        "Sales Sumaries", "Sales Sumaries NoDetail", "Sales Sumaries BKP/NonBKP",
        "Sales Sumaries With Detail", "Sales Sumaries WIth More Detail" -> {
            val jual = db.jualDao()
            // Sales heads are limited to the period first, then filtered by customer and lokasi.
            val heads = jual.selectHeadsByPeriod(dari, sampai).filter(jualOk)
            // Runs one detail query per nota and drops deleted lines. With an item chosen, notas
            // that do not contain it are removed, but the notas that remain keep all their lines.
            val details = heads.associate { h -> h.noTrx to jual.selectDetailsByNoTrx(h.noTrx).filter { it.isDeleted == 0 } }
                .filterValues { d -> barang.isEmpty() || d.any { it.kodeBarang == barang } }
            // Filtering heads, rather than the map, keeps the heads' original order.
            val notas = heads.filter { it.noTrx in details }
            // The credit amount is the head's sisa, with null counting as 0.
            val kredit = { h: JualHeadEntity -> h.sisa ?: 0.0 }
            val title = "LAPORAN ${name.uppercase()}"
            when (name) {
                "Sales Sumaries" -> {
                    // Groups by the date part; heads without a date gather under "".
                    val days = notas.groupBy { it.tanggal?.take(10) ?: "" }
                    ListReportData(title, periode, listOf("Tanggal", "Nota", "Total", "Tunai", "Non Tunai", "Kredit"),
                        days.map { (d, hs) -> listOf(d, "${hs.size}", fmt(hs.sumOf { it.total }), fmt(hs.sumOf { it.tunai ?: 0.0 }),
                            fmt(hs.sumOf { it.nonTunai ?: 0.0 }), fmt(hs.sumOf(kredit))) },
                        totalRow = listOf("TOTAL", "${notas.size}", fmt(notas.sumOf { it.total }), fmt(notas.sumOf { it.tunai ?: 0.0 }),
                            fmt(notas.sumOf { it.nonTunai ?: 0.0 }), fmt(notas.sumOf(kredit))))
                }
                "Sales Sumaries NoDetail" -> ListReportData(title, periode,
                    listOf("No Nota", "Tanggal", "Customer", "Total", "Tunai", "Non Tunai", "Kredit"),
                    notas.map { h -> listOf(h.noTrx, h.tanggal ?: "", h.namaCustomer ?: "-", fmt(h.total), fmt(h.tunai ?: 0.0),
                        fmt(h.nonTunai ?: 0.0), fmt(kredit(h))) },
                    totalRow = listOf("TOTAL", "", "", fmt(notas.sumOf { it.total }), fmt(notas.sumOf { it.tunai ?: 0.0 }),
                        fmt(notas.sumOf { it.nonTunai ?: 0.0 }), fmt(notas.sumOf(kredit))))
                "Sales Sumaries BKP/NonBKP" -> {
                    // Splits each nota's lines into those with bkp == 1 and all others, and sums
                    // subTotal on each side. The Total column is the head's total, not the sum of
                    // the two sides.
                    val split = notas.map { h -> details.getValue(h.noTrx).partition { it.bkp == 1 }
                        .let { (b, n) -> h to (b.sumOf { it.subTotal ?: 0.0 } to n.sumOf { it.subTotal ?: 0.0 }) } }
                    ListReportData(title, periode, listOf("No Nota", "Tanggal", "Customer", "BKP", "Non BKP", "Total"),
                        split.map { (h, s) -> listOf(h.noTrx, h.tanggal ?: "", h.namaCustomer ?: "-", fmt(s.first), fmt(s.second), fmt(h.total)) },
                        totalRow = listOf("TOTAL", "", "", fmt(split.sumOf { it.second.first }), fmt(split.sumOf { it.second.second }),
                            fmt(notas.sumOf { it.total })))
                }
                else -> {
                    // The name is matched exactly, including its "WIth" spelling, and decides
                    // whether the three extra columns appear.
                    val more = name == "Sales Sumaries WIth More Detail"
                    ListReportData(title, periode, isDetail = true, groups = notas.map { h ->
                        val d = details.getValue(h.noTrx)
                        // The profit in the extra columns is the line's subTotal minus its subHpp,
                        // with null counting as 0.
                        ReportGroup(headerCols = listOf(h.noTrx, h.tanggal ?: "", h.namaCustomer ?: "-", h.userId ?: "", fmt(h.total)),
                            headers = listOf("Kode", "Nama Barang", "Qty", "Satuan", "Harga", "Subtotal") +
                                (if (more) listOf("Diskon", "HPP", "Laba") else emptyList()),
                            rows = d.map { l -> listOf(l.kodeBarang ?: "", l.namaBarang ?: "", fmt(l.qty ?: 0.0), l.satuan ?: "",
                                fmt(l.harga ?: 0.0), fmt(l.subTotal ?: 0.0)) + (if (more) listOf(fmt(l.subDiscount ?: 0.0),
                                fmt(l.subHpp ?: 0.0), fmt((l.subTotal ?: 0.0) - (l.subHpp ?: 0.0))) else emptyList()) })
                    }, totalVals = listOf("TOTAL", fmt(notas.sumOf { it.total })))
                }
            }
        }
        "By Nota", "Head Detail", "By Barang", "By Supplier" -> {
            // Purchase heads are limited to the period, then filtered by supplier and lokasi.
            val beli = db.beliDao()
            val heads = beli.selectHeadsByPeriod(dari, sampai).filter(beliOk)
            val total = { h: BeliHeadEntity -> h.total ?: 0.0 }
            when (name) {
                "By Supplier" -> ListReportData("LAPORAN PEMBELIAN PER SUPPLIER", periode,
                    listOf("Kode", "Supplier", "Nota", "Tunai", "Non Tunai", "Sisa", "Total"),
                    heads.groupBy { it.kodeSupplier ?: "" }.map { (k, hs) -> listOf(k, hs.first().namaSupplier ?: "-", "${hs.size}",
                        fmt(hs.sumOf { it.tunai ?: 0.0 }), fmt(hs.sumOf { it.nonTunai ?: 0.0 }), fmt(hs.sumOf { it.sisa ?: 0.0 }), fmt(hs.sumOf(total))) },
                    totalRow = listOf("TOTAL", "", "${heads.size}", fmt(heads.sumOf { it.tunai ?: 0.0 }),
                        fmt(heads.sumOf { it.nonTunai ?: 0.0 }), fmt(heads.sumOf { it.sisa ?: 0.0 }), fmt(heads.sumOf(total))))
                "By Barang" -> {
                    // Runs one detail query per head and drops deleted lines and, when an item is
                    // chosen, other items.
                    val lines = heads.flatMap { beli.selectDetailsByNoTrx(it.noTrx) }
                        .filter { it.isDeleted == 0 && (barang.isEmpty() || it.kodeBarang == barang) }
                    // Quantities of one item code are summed across all its lines, and the unit
                    // shown is taken from the first line.
                    ListReportData("LAPORAN PEMBELIAN PER BARANG", periode, listOf("Kode", "Nama Barang", "Qty", "Satuan", "Total"),
                        lines.groupBy { it.kodeBarang ?: "" }.map { (k, ls) -> listOf(k, ls.first().namaBarang ?: "",
                            fmt(ls.sumOf { it.qty ?: 0.0 }), ls.first().satuan ?: "", fmt(ls.sumOf { it.subTotal ?: 0.0 })) },
                        totalRow = listOf("TOTAL", "", "", "", fmt(lines.sumOf { it.subTotal ?: 0.0 })))
                }
                else -> ListReportData(if (name == "By Nota") "LAPORAN PEMBELIAN PER NOTA" else "LAPORAN PEMBELIAN HEAD DETAIL",
                    periode, isDetail = true, groups = heads.map { h ->
                        val d = beli.selectDetailsByNoTrx(h.noTrx).filter { it.isDeleted == 0 }
                        // Head Detail inserts bruto, discount, PPN, ongkir and sisa into the
                        // header. The head's total is always the last header cell.
                        ReportGroup(headerCols = listOf(h.noTrx, h.tanggal ?: "", h.namaSupplier ?: "-") + (if (name == "Head Detail")
                            listOf("Bruto ${fmt(h.bruto ?: 0.0)}", "Disc ${fmt(h.disc ?: 0.0)}", "PPN ${fmt(h.ppn ?: 0.0)}",
                                "Ongkir ${fmt(h.ongkir ?: 0.0)}", "Sisa ${fmt(h.sisa ?: 0.0)}") else emptyList()) + fmt(total(h)),
                            headers = listOf("Kode", "Nama Barang", "Qty", "Satuan", "HPP", "Diskon", "Subtotal"),
                            rows = d.map { l -> listOf(l.kodeBarang ?: "", l.namaBarang ?: "", fmt(l.qty ?: 0.0), l.satuan ?: "",
                                fmt(l.hpp ?: 0.0), fmt(l.subDiscount ?: 0.0), fmt(l.subTotal ?: 0.0)) },
                            subRowVals = listOf("Subtotal", "", "", "", "", "", fmt(d.sumOf { it.subTotal ?: 0.0 })))
                    }, totalVals = listOf("TOTAL", fmt(heads.sumOf(total))))
            }
        }
        // Open invoices: what a sale still owes (sisaFaktur, lowered by the payments), due on jTempo.
        "Daftar Piutang", "Piutang Jatuh Tempo" -> {
            // Jatuh tempo compares the first ten characters of jTempo and sampai as strings, which
            // orders correctly for yyyy-MM-dd. A sale without a jTempo is excluded from the due
            // list.
            val due = name == "Piutang Jatuh Tempo"
            // Open sales are taken from all heads, not just the period. Only a sisaFaktur above 0
            // counts, and the customer and lokasi filters still apply.
            val open = db.jualDao().selectAllHeads().first().filter { h ->
                (h.sisaFaktur ?: 0.0) > 0 && jualOk(h) && (!due || (!h.jTempo.isNullOrBlank() && h.jTempo.take(10) <= sampai.take(10)))
            }.sortedBy { it.tanggal }
            // The plain list has no subtitle, since it is not bound to the period.
            ListReportData(if (due) "LAPORAN PIUTANG JATUH TEMPO" else "LAPORAN DAFTAR PIUTANG", if (due) "Jatuh tempo s/d ${sampai.take(10)}" else "",
                listOf("No Nota", "Tanggal", "Customer", "Jatuh Tempo", "Total", "Sisa"),
                open.map { h -> listOf(h.noTrx, h.tanggal ?: "", h.namaCustomer ?: "-", h.jTempo ?: "", fmt(h.total), fmt(h.sisaFaktur ?: 0.0)) },
                totalRow = listOf("TOTAL", "", "", "", fmt(open.sumOf { it.total }), fmt(open.sumOf { it.sisaFaktur ?: 0.0 })))
        }
        "Daftar Hutang", "Hutang Jatuh Tempo" -> {
            val due = name == "Hutang Jatuh Tempo"
            val open = db.beliDao().selectAllHeads().first().filter { h ->
                (h.sisaFaktur ?: 0.0) > 0 && beliOk(h) && (!due || (!h.jTempo.isNullOrBlank() && h.jTempo.take(10) <= sampai.take(10)))
            }.sortedBy { it.tanggal }
            ListReportData(if (due) "LAPORAN HUTANG JATUH TEMPO" else "LAPORAN DAFTAR HUTANG", if (due) "Jatuh tempo s/d ${sampai.take(10)}" else "",
                listOf("No Nota", "Tanggal", "Supplier", "Jatuh Tempo", "Total", "Sisa"),
                open.map { h -> listOf(h.noTrx, h.tanggal ?: "", h.namaSupplier ?: "-", h.jTempo ?: "", fmt(h.total ?: 0.0), fmt(h.sisaFaktur ?: 0.0)) },
                totalRow = listOf("TOTAL", "", "", "", fmt(open.sumOf { it.total ?: 0.0 }), fmt(open.sumOf { it.sisaFaktur ?: 0.0 })))
        }
        "Penerimaan Piutang" -> {
            // Payments are kept from dari's date through sampai, compared as strings, and can be
            // narrowed to one customer code.
            val rows = PiutangDao(db).selectAllList().filter { p ->
                p.isDeleted == 0 && p.tgl >= dari.take(10) && p.tgl <= sampai && (cust.isEmpty() || p.kodeCustomer == cust)
            }.sortedBy { it.tgl }
            ListReportData("LAPORAN PENERIMAAN PIUTANG", periode, listOf("No", "Tanggal", "Customer", "Faktur", "Tunai", "Non Tunai", "Bayar"),
                rows.map { p -> listOf(p.trxNo, p.tgl, p.customer ?: p.kodeCustomer ?: "-", p.noFaktur ?: "", fmt(p.tunai), fmt(p.nonTunai), fmt(p.bayar)) },
                totalRow = listOf("TOTAL", "", "", "", fmt(rows.sumOf { it.tunai }), fmt(rows.sumOf { it.nonTunai }), fmt(rows.sumOf { it.bayar })))
        }
        "Pembayaran Hutang" -> {
            // The same rule as the receipts above, with the supplier code as the optional filter.
            val rows = HutangDao(db).selectAllList().filter { p ->
                p.isDeleted == 0 && p.tgl >= dari.take(10) && p.tgl <= sampai && (supp.isEmpty() || p.supplier == supp)
            }.sortedBy { it.tgl }
            ListReportData("LAPORAN PEMBAYARAN HUTANG", periode, listOf("No", "Tanggal", "Supplier", "Faktur", "Tunai", "Non Tunai", "Bayar"),
                rows.map { p -> listOf(p.trxNo, p.tgl, p.supplierNama ?: p.supplier ?: "-", p.fakturTrxNo ?: "", fmt(p.tunai), fmt(p.nonTunai), fmt(p.bayar)) },
                totalRow = listOf("TOTAL", "", "", "", fmt(rows.sumOf { it.tunai }), fmt(rows.sumOf { it.nonTunai }), fmt(rows.sumOf { it.bayar })))
        }
        // The balance of a customer/supplier: its opening balance plus what its invoices still owe.
        "Daftar Customer" -> {
            // Sums what each customer's sales still owe across every sale, whatever the period.
            val sisa = db.jualDao().selectAllHeads().first().groupBy { it.customer }.mapValues { (_, hs) -> hs.sumOf { it.sisaFaktur ?: 0.0 } }
            val list = db.customerDao().selectAllList().filter { it.isDeleted == 0 && (cust.isEmpty() || it.kode == cust) }.sortedBy { it.kode }
            // A customer with a saldoAwal of 100 and open invoices of 250 shows 350. Every listed
            // code is a key here, so getValue below cannot miss.
            val saldo = list.associate { it.kode to (it.saldoAwal ?: 0.0) + (sisa[it.kode] ?: 0.0) }
            ListReportData("LAPORAN DAFTAR CUSTOMER", "", listOf("Kode", "Nama", "Alamat", "Telepon", "Tipe Harga", "Piutang"),
                list.map { c -> listOf(c.kode, c.nama ?: "", c.alamat ?: "", c.telepon ?: c.hp ?: "", c.tipeHarga ?: "", fmt(saldo.getValue(c.kode))) },
                totalRow = listOf("TOTAL", "", "", "", "", fmt(saldo.values.sum())))
        }
        "Daftar Supplier" -> {
            // Sums each supplier's unpaid purchases across all periods.
            val sisa = db.beliDao().selectAllHeads().first().groupBy { it.kodeSupplier }.mapValues { (_, hs) -> hs.sumOf { it.sisaFaktur ?: 0.0 } }
            val list = db.supplierDao().selectAllList().filter { it.isDeleted == 0 && (supp.isEmpty() || it.kode == supp) }.sortedBy { it.kode }
            // The same sum as for customers: the opening balance plus the open purchase invoices.
            val saldo = list.associate { it.kode to (it.saldoAwal ?: 0.0) + (sisa[it.kode] ?: 0.0) }
            ListReportData("LAPORAN DAFTAR SUPPLIER", "", listOf("Kode", "Nama", "Alamat", "Telepon", "Hutang"),
                list.map { s -> listOf(s.kode, s.nama ?: "", s.alamat ?: "", s.telepon ?: "", fmt(saldo.getValue(s.kode))) },
                totalRow = listOf("TOTAL", "", "", "", fmt(saldo.values.sum())))
        }
        // Operating costs are cash journals with sumber BIAYA_OPERASIONAL; referensi is the cost account.
        else -> {
            // Account names by code, used to label the cost account.
            val akun = db.akunDao().selectAllList().associate { it.kode to it.nama }
            // Keeps the period's journals whose sumber is BIAYA_OPERASIONAL. The nominal is the
            // debit total of each journal's lines, fetched with one query per journal.
            val rows = db.jurnalHeadDao().selectByPeriod(dari, sampai).filter { it.sumber == "BIAYA_OPERASIONAL" }
                .map { h -> h to db.jurnalDetailDao().selectByNoJurnal(h.noJurnal).sumOf { it.debet } }
            ListReportData("LAPORAN BIAYA OPERASIONAL", periode, listOf("No", "Tanggal", "Akun", "Keterangan", "User", "Nominal"),
                rows.map { (h, n) -> listOf(h.noJurnal, h.tanggal, akun[h.referensi] ?: h.referensi ?: "", h.keterangan ?: "", h.userId ?: "", fmt(n)) },
                totalRow = listOf("TOTAL", "", "", "", "", fmt(rows.sumOf { it.second })))
        }
    }
}
