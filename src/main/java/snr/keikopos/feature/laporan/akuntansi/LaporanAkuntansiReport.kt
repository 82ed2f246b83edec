/*
 * Builds the accounting reports (profit and loss, balance sheets, balance movement, ledger, cash
 * flow, equity changes, profit and loss by month) from the posted journal lines in the local
 * database. Two queries share the join and filter in FROM_JURNAL. saldoAkun sums debit and credit
 * per account, and jurnalLines returns each line in date order. Both widen their span to whole
 * days through startOf and endOf. Each generator shapes those rows into a ListReportData, either
 * as a flat table or as ReportGroups, and formats amounts through the fmt the caller passes. A
 * balance is always debit minus credit, so credit-side groups are negated for display. An opening
 * balance is every journal from 0000-01-01 through the day before dari.
 */
package snr.keikopos.feature.laporan.akuntansi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.shared.repository.CoARepository

/** Debit and credit of one account over a span of posted journals; groupId as in [CoARepository.GROUPS] (0: no header). */
data class AkunSaldo(val kode: String, val nama: String, val groupId: Int, val debet: Double, val kredit: Double) {
    /**
     * Debit minus credit: debet 500 and kredit 200 give 300, and an account that is mostly
     * credited gives a negative saldo.
     */
    val saldo get() = debet - kredit
}

/** A line of a journal, with the account's group, for the ledger and cash-flow reports. */
data class JurnalLine(val tanggal: String, val noJurnal: String, val keterangan: String, val kodeAkun: String,
    val nama: String, val groupId: Int, val debet: Double, val kredit: Double)

/**
 * Both queries keep only lines whose detail and head are not deleted and whose head date falls
 * within the two ? bounds, bound in that order to start and end. The LEFT JOINs keep lines whose
 * account or header row is missing; those lines fall back to the detail's namaAkun and group 0.
 * The trailing space lets GROUP BY or ORDER BY be appended directly.
 */
private const val FROM_JURNAL = "FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal " +
    "LEFT JOIN akun a ON a.kode = d.kodeAkun LEFT JOIN akun_header ah ON ah.id = a.headerId " +
    "WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.tanggal BETWEEN ? AND ? "

/** The accounting presets send midnight as sampai: a span takes whole days, as getNeraca does. */
private fun startOf(dari: String) = dari.take(10)
/**
 * The date is cut to its first ten characters and the last second of that day is appended, so the
 * BETWEEN still takes journals stamped later on the final day when sampai is midnight.
 */
private fun endOf(sampai: String) = sampai.take(10) + " 23:59:59"
/**
 * Parses the first ten characters as an ISO yyyy-MM-dd date, which throws if dari has any other
 * form. Callers pass the result as an upper bound, and endOf then stretches it to the end of that
 * day.
 */
private fun dayBefore(dari: String) = java.time.LocalDate.parse(dari.take(10)).minusDays(1).toString()

/** Balances per account of the journals dated [from] to [to] (bare or full dates). */
fun saldoAkun(from: String, to: String): List<AkunSaldo> = runBlocking {
    // Groups by account code and orders by it. The column aliases name the AkunSaldo fields, a
    // missing header gives groupId 0, and the name comes from akun, or else from the journal
    // detail.
    DatabaseHelper.database.query(AkunSaldo::class,
        "SELECT d.kodeAkun AS kode, COALESCE(a.nama, d.namaAkun) AS nama, IFNULL(ah.groupId, 0) AS groupId, " +
            "SUM(d.debet) AS debet, SUM(d.kredit) AS kredit " + FROM_JURNAL + "GROUP BY d.kodeAkun ORDER BY d.kodeAkun",
        startOf(from), endOf(to))
}

/**
 * Returns one row per journal line, sorted by date and then journal number so the lines of one
 * journal stay together. An empty line description falls back to the head's, and then to ''.
 */
private fun jurnalLines(from: String, to: String): List<JurnalLine> = runBlocking {
    DatabaseHelper.database.query(JurnalLine::class,
        "SELECT h.tanggal AS tanggal, h.noJurnal AS noJurnal, COALESCE(NULLIF(d.keterangan, ''), h.keterangan, '') AS keterangan, " +
            "d.kodeAkun AS kodeAkun, COALESCE(a.nama, d.namaAkun) AS nama, IFNULL(ah.groupId, 0) AS groupId, d.debet AS debet, " +
            "d.kredit AS kredit " + FROM_JURNAL + "ORDER BY h.tanggal, h.noJurnal", startOf(from), endOf(to))
}

/**
 * Shows only the date part of both bounds, whatever time the presets attach.
 */
private fun periode(dari: String, sampai: String) = "Periode: ${dari.take(10)} s/d ${sampai.take(10)}"

/** Income (group 4, credit side) less expenses (group 5, debit side) of [rows]. */
private fun laba(rows: List<AkunSaldo>) = -rows.filter { it.groupId == 4 || it.groupId == 5 }.sumOf { it.saldo }

/** Laba Rugi: income less expenses of the posted journals in the period. */
fun generateLabaRugi(dari: String, sampai: String, fmt: (Double) -> String): ListReportData {
    // Reads only the period's journals, so balances from before dari are not included.
    val rows = saldoAkun(dari, sampai)
    val pendapatan = rows.filter { it.groupId == 4 }
    val beban = rows.filter { it.groupId == 5 }
    // sign turns the stored balance into a displayed amount: income credited 1000 has saldo -1000
    // and is shown as 1000 with sign -1.0, while expenses keep their debit sign.
    fun group(title: String, list: List<AkunSaldo>, sign: Double) = ReportGroup(infoLines = listOf(title),
        headers = listOf("Kode", "Akun", "Jumlah"), rows = list.map { listOf(it.kode, it.nama, fmt(sign * it.saldo)) },
        subtotalRow = listOf("", "Total $title", fmt(sign * list.sumOf { it.saldo })))
    // The net line uses laba over all rows: income saldo -1000 and expenses 600 give -(-400) = 400
    // profit.
    return ListReportData("Laba Rugi", periodeText = periode(dari, sampai),
        groups = listOf(group("Pendapatan", pendapatan, -1.0), group("Beban", beban, 1.0)),
        totalRow = listOf("", "Laba (Rugi) Bersih", fmt(laba(rows))))
}

/** The balance sheet as of sampai: assets against liabilities, equity and the profit to date, as TutupBuku checks it. */
private fun neracaSides(sampai: String): Pair<List<Pair<String, Double>>, List<Pair<String, Double>>> {
    // Starts at 0000-01-01, so this is every posted journal up to the end of sampai's day.
    val rows = saldoAkun("0000-01-01", sampai)
    val aktiva = rows.filter { it.groupId == 1 }.map { "${it.kode} ${it.nama}" to it.saldo }
    // Passiva is every group other than assets, income and expenses, group 0 included, negated so
    // that credit balances read positive. The profit to date closes the gap. When every journal
    // balances, all saldo values sum to 0, so the Passiva total equals the Aktiva total.
    val passiva = rows.filter { it.groupId !in setOf(1, 4, 5) }.map { "${it.kode} ${it.nama}" to -it.saldo } +
        ("Laba (Rugi) Berjalan" to laba(rows))
    return aktiva to passiva
}

/** Neraca - Skontro (aktiva beside passiva) or - Staffel (aktiva above passiva). */
fun generateNeraca(name: String, sampai: String, fmt: (Double) -> String): ListReportData {
    // Both sides are lists of label and amount pairs, so the two layouts below can share them.
    val (aktiva, passiva) = neracaSides(sampai)
    val total = listOf("Total Aktiva", fmt(aktiva.sumOf { it.second }), "Total Passiva", fmt(passiva.sumOf { it.second }))
    val subtitle = "Per ${sampai.take(10)}"
    // Only this exact name gives the side-by-side layout; any other name falls through to the
    // stacked groups. The shorter side is padded with blank cells: 3 asset lines and 5 passiva
    // lines make 5 rows, the last two with an empty Aktiva pair.
    if (name == "Neraca - Skontro") return ListReportData(name, periodeText = subtitle,
        headers = listOf("Aktiva", "Saldo", "Passiva", "Saldo"),
        rows = (0 until maxOf(aktiva.size, passiva.size)).map { i ->
            listOf(aktiva.getOrNull(i)?.first ?: "", aktiva.getOrNull(i)?.second?.let(fmt) ?: "",
                passiva.getOrNull(i)?.first ?: "", passiva.getOrNull(i)?.second?.let(fmt) ?: "")
        }, totalRow = total)
    // The stacked layout carries each side's total in its own subtotal row, so this branch sets no
    // totalRow.
    fun group(title: String, list: List<Pair<String, Double>>) = ReportGroup(infoLines = listOf(title),
        headers = listOf("Akun", "Saldo"), rows = list.map { listOf(it.first, fmt(it.second)) },
        subtotalRow = listOf("Total $title", fmt(list.sumOf { it.second })))
    return ListReportData(name, periodeText = subtitle, groups = listOf(group("Aktiva", aktiva), group("Passiva", passiva)))
}

/** Neraca - Mutasi: per account its balance before the period, the period's debit and credit, and the closing balance. */
fun generateNeracaMutasi(dari: String, sampai: String, fmt: (Double) -> String): ListReportData {
    // Keyed by account code so the opening and period sets can be joined. The opening covers
    // everything through the day before dari.
    val awal = saldoAkun("0000-01-01", dayBefore(dari)).associateBy { it.kode }
    val mutasi = saldoAkun(dari, sampai).associateBy { it.kode }
    // The set union lists an account once, whether it has only an opening balance, only period
    // movement, or both.
    val kode = (awal.keys + mutasi.keys).sorted()
    val rows = kode.map { k ->
        val a = awal[k]?.saldo ?: 0.0; val m = mutasi[k]
        // The name comes from whichever set has the account, and getValue cannot miss because k
        // came from one of the two key sets. Closing equals opening plus the period's net: opening
        // 100, debit 50 and credit 30 give 120.
        listOf(k, (m ?: awal.getValue(k)).nama, fmt(a), fmt(m?.debet ?: 0.0), fmt(m?.kredit ?: 0.0), fmt(a + (m?.saldo ?: 0.0)))
    }
    // The totals run over all accounts, so in balanced books the opening and closing totals come
    // to 0.
    return ListReportData("Neraca - Mutasi", periodeText = periode(dari, sampai),
        headers = listOf("Kode", "Akun", "Saldo Awal", "Debet", "Kredit", "Saldo Akhir"), rows = rows,
        totalRow = listOf("", "Total", fmt(awal.values.sumOf { it.saldo }), fmt(mutasi.values.sumOf { it.debet }),
            fmt(mutasi.values.sumOf { it.kredit }), fmt(awal.values.sumOf { it.saldo } + mutasi.values.sumOf { it.saldo })))
}

/** Buku Besar: per account (or the chosen one) its opening balance, its journal lines and the running balance. */
fun generateBukuBesar(dari: String, sampai: String, selectedAkun: String, fmt: (Double) -> String): ListReportData {
    // Codes of accounts whose tipeSaldo is "Kredit", compared without regard to case; their ledger
    // runs with the sign flipped.
    val kredit = runBlocking { DatabaseHelper.database.akunDao().selectAllList() }
        .filter { it.tipeSaldo.equals("Kredit", true) }.map { it.kode }.toSet()
    val awal = saldoAkun("0000-01-01", dayBefore(dari)).associateBy { it.kode }
    // An empty selectedAkun keeps every account; otherwise only that code remains.
    val lines = jurnalLines(dari, sampai).filter { selectedAkun.isEmpty() || it.kodeAkun == selectedAkun }.groupBy { it.kodeAkun }
    // Sorted by code. Only accounts that have lines in the period get a group, so an account with
    // an opening balance but no movement is left out.
    val groups = lines.toSortedMap().map { (kode, list) ->
        val sign = if (kode in kredit) -1.0 else 1.0
        // saldo is captured by the rows lambda below and advanced once per line in date order, so
        // the order of rows fixes every running figure.
        var saldo = sign * (awal[kode]?.saldo ?: 0.0)
        val opening = saldo
        ReportGroup(infoLines = listOf("$kode - ${list.first().nama}", "Saldo Awal: ${fmt(opening)}"),
            headers = listOf("Tanggal", "No Jurnal", "Keterangan", "Debet", "Kredit", "Saldo"),
            rows = list.map { l -> saldo += sign * (l.debet - l.kredit); listOf(l.tanggal, l.noJurnal, l.keterangan, fmt(l.debet), fmt(l.kredit), fmt(saldo)) },
            subtotalRow = listOf("", "", "Total", fmt(list.sumOf { it.debet }), fmt(list.sumOf { it.kredit }), fmt(saldo)))
    }
    return ListReportData("Buku Besar", periodeText = periode(dari, sampai), groups = groups)
}

/**
 * Arus Kas: the cash and bank accounts (connected accounts KAS and BANK) from their opening to their
 * closing balance, the movement put against the other accounts of the journals that touch them.
 */
fun generateArusKas(dari: String, sampai: String, fmt: (Double) -> String): ListReportData {
    // Cash accounts are the connected accounts that are not deleted and whose functionCode is KAS
    // or BANK.
    val kas = runBlocking { DatabaseHelper.database.connectedAccountDao().selectAllList() }
        .filter { it.isDeleted == 0 && (it.functionCode == "KAS" || it.functionCode == "BANK") }.map { it.kodeAkun }.toSet()
    // The opening cash balance is the debit balance of those accounts through the day before dari.
    val awal = saldoAkun("0000-01-01", dayBefore(dari)).filter { it.kode in kas }.sumOf { it.saldo }
    // Keeps the whole of every journal in the period that has at least one cash line.
    val byJurnal = jurnalLines(dari, sampai).groupBy { it.noJurnal }.values.filter { j -> j.any { it.kodeAkun in kas } }
    // Each non-cash account's kredit minus debet across those journals. A sale that debits cash
    // 100 and credits income 100 gives income +100, which means cash in. A transfer between two
    // cash accounts has no counter line and so adds nothing. Accounts that net to zero are
    // dropped.
    val lawan = byJurnal.flatten().filter { it.kodeAkun !in kas }.groupBy { it.kodeAkun }
        .map { (k, l) -> listOf(k, l.first().nama) to l.sumOf { it.kredit - it.debet } }.filter { it.second != 0.0 }
    val masuk = lawan.filter { it.second > 0 }
    val keluar = lawan.filter { it.second < 0 }
    fun group(title: String, list: List<Pair<List<String>, Double>>) = ReportGroup(infoLines = listOf(title),
        headers = listOf("Kode", "Akun", "Jumlah"), rows = list.map { it.first + fmt(it.second) },
        subtotalRow = listOf("", "Total $title", fmt(list.sumOf { it.second })))
    // For balanced journals this sum equals the cash accounts' net debit for the period, so awal
    // plus net is the closing cash.
    val net = lawan.sumOf { it.second }
    return ListReportData("Arus Kas", periodeText = periode(dari, sampai) + "  |  Saldo Kas Awal: ${fmt(awal)}",
        groups = listOf(group("Kas Masuk", masuk), group("Kas Keluar", keluar)),
        totalRow = listOf("", "Kenaikan (Penurunan) Kas ${fmt(net)}", "Saldo Kas Akhir ${fmt(awal + net)}"))
}

/** Perubahan Modal: equity at the start, the period's profit, the other equity movements, equity at the end. */
fun generatePerubahanModal(dari: String, sampai: String, fmt: (Double) -> String): ListReportData {
    // Opening: everything through the day before dari. Period: dari through sampai.
    val before = saldoAkun("0000-01-01", dayBefore(dari))
    val period = saldoAkun(dari, sampai)
    // Equity credited 1000 has saldo -1000, which gives 1000; adding the profit earned before the
    // period, say 200, gives a Modal Awal of 1200.
    val modalAwal = -before.filter { it.groupId == 3 }.sumOf { it.saldo } + laba(before)
    val labaPeriode = laba(period)
    // Equity accounts that moved in the period. They are shown negated, so capital paid in reads
    // positive and withdrawals read negative.
    val mutasi = period.filter { it.groupId == 3 }
    // Subtracting saldo adds equity credits: a 300 capital credit (saldo -300) adds 300, and a 100
    // withdrawal debit subtracts 100.
    val akhir = modalAwal + labaPeriode - mutasi.sumOf { it.saldo }
    val rows = listOf(listOf("Modal Awal", fmt(modalAwal)), listOf("Laba (Rugi) Periode", fmt(labaPeriode))) +
        mutasi.map { listOf("${it.kode} ${it.nama}", fmt(-it.saldo)) }
    return ListReportData("Perubahan Modal", periodeText = periode(dari, sampai), headers = listOf("Keterangan", "Jumlah"),
        rows = rows, totalRow = listOf("Modal Akhir", fmt(akhir)))
}

/** Laba Rugi Multi-Bulan: income and expense accounts per month of dari's year, with the profit per month. */
fun generateLabaRugiMultiBulan(dari: String, fmt: (Double) -> String): ListReportData {
    // The year is the first four characters of dari; the rest of dari is ignored.
    val tahun = dari.take(4)
    // Twelve yyyy-MM keys; one saldoAkun query runs for each of them.
    val bulan = (1..12).map { m -> "$tahun-${m.toString().padStart(2, '0')}" }
    // Each month spans its first day through the last day that YearMonth gives. Only income and
    // expense accounts are kept.
    val perBulan = bulan.map { b -> saldoAkun("$b-01", java.time.YearMonth.parse(b).atEndOfMonth().toString())
        .filter { it.groupId == 4 || it.groupId == 5 }.associateBy { it.kode } }
    // Every account seen in any month appears once, named from its first occurrence. Sorting by
    // group and then code puts income before expenses.
    val akun = perBulan.flatMap { it.values }.distinctBy { it.kode }.sortedWith(compareBy({ it.groupId }, { it.kode }))
    // Income is negated to read positive. A month with no movement for the account shows 0 as
    // formatted by fmt.
    val rows = akun.map { a -> listOf(a.kode, a.nama) + perBulan.map { m -> fmt((m[a.kode]?.saldo ?: 0.0) * if (a.groupId == 4) -1 else 1) } }
    return ListReportData("Laba Rugi Multi-Bulan", periodeText = "Tahun $tahun",
        headers = listOf("Kode", "Akun") + bulan.map { it.takeLast(2) }, rows = rows,
        totalRow = listOf("", "Laba (Rugi)") + perBulan.map { m -> fmt(laba(m.values.toList())) })
}
