package snr.keikopos.feature.tools

import java.time.LocalDate

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.SupplierEntity

/**
 * Logic validasi, grouping, dan generate kode untuk Import Barang Excel.
 * Parsing Excel ada di parseBarangExcelFile().
 */
object ImportParser {

    private const val MIN_PREFIX_LENGTH = 5  // minimal prefix untuk grouping varian
    private const val MIN_PREFIX_RATIO = 0.35  // min 35% dari nama pendek harus jadi prefix

    // =====================================================================
    // Validasi & Preview
    // =====================================================================

    suspend fun parseBarangExcel(
        filePath: String,
        options: ImportOptions
    ): ImportSummary {
        // Parse Excel
        val rows = readBarangRows(filePath)

        // Process
        return processRows(rows, options)
    }

    /**
     * Proses rows: auto-grouping, matching DB, build summary.
     */
    suspend fun processRows(
        rows: List<ImportRow>,
        options: ImportOptions
    ): ImportSummary {
        val db = DatabaseHelper.database
        val barangDao = db.barangDao()
        val jenisDao = db.jenisDao()
        val supplierDao = db.supplierDao()

        // Get existing data for matching
        val existingBarang = barangDao.selectAllVBarang()
            .associateBy { it.kode }
        // Keys are uppercased names; a null nama maps to "", and later duplicates with the same
        // key overwrite earlier ones.
        val existingJenis = jenisDao.selectAllList()
            .associateBy { (it.nama ?: "").uppercase() }
        val existingSupplierKode = supplierDao.selectAllList()
            .associateBy { it.kode.uppercase() }
        // Suppliers are matched by kode first and by nama second, so both maps are built from the
        // same list.
        val existingSupplierNama = supplierDao.selectAllList()
            .associateBy { (it.nama ?: "").uppercase() }

        // Customer Types dari DB (untuk matching kolom "Harga Jual X")
        val existingTypes = db.customerTypeDao().selectAllList()
            .associateBy { it.nama.uppercase() }

        // Detect jenis baru
        val newJenisSet = mutableSetOf<String>()
        for (row in rows) {
            if (row.jenis.isNotBlank()) {
                val jenisUpper = row.jenis.uppercase()
                // Nothing is collected when autoTambahJenis is off.
                if (existingJenis[jenisUpper] == null && options.autoTambahJenis) {
                    newJenisSet.add(jenisUpper)
                }
            }
        }

        // Resolve supplier yang akan di-insert
        val newSupplierSet = mutableSetOf<String>()
        for (row in rows) {
            val sup = row.supplier
            if (sup != null && sup.isNotBlank()) {
                val resolved = resolveSupplier(sup, existingSupplierKode, existingSupplierNama)
                // resolveSupplier already reports isNew; the set stays empty when
                // autoTambahSupplier is off.
                if (resolved.isNew && options.autoTambahSupplier) {
                    newSupplierSet.add(resolved.nama)
                }
            }
        }

        // Mark duplikat kode
        for (row in rows) {
            if (row.kode.isNotBlank()) {
                val existing = existingBarang[row.kode]
                if (existing != null) {
                    // Matching on kode is exact and case-sensitive, unlike jenis and supplier
                    // matching.
                    row.existingKode = row.kode
                }
            }
        }

        // Grouping varian (jika diaktifkan)
        val groups = if (options.autoGabungVarian) {
            groupRows(rows)
        } else {
            // Flat — tiap row jadi group sendiri
            rows.mapIndexed { idx, row ->
                ImportGroup(
                    groupIndex = idx + 1,
                    barangInduk = row,
                    isMerged = false
                )
            }
        }

        // Hitung jenis plan dari ALL rows (bukan dari groups saja)
        val allJenisUsed = mutableSetOf<String>()
        val jenisPlan = mutableListOf<JenisPreviewItem>()
        for (row in rows) {
            if (row.jenis.isBlank()) continue
            val jenisKey = row.jenis.uppercase()
            // Each jenis appears once in the plan, keyed case-insensitively; the first row's
            // spelling is kept as nama.
            if (jenisKey in allJenisUsed) continue
            allJenisUsed.add(jenisKey)
            val existingEntry = existingJenis[jenisKey]
            if (existingEntry != null) {
                jenisPlan.add(JenisPreviewItem(
                    row.jenis,
                    existingEntry.kode,
                    false,
                    existingEntry.kode
                ))
            } else {
                // Cek kode dari barang lama dengan jenis yang sama
                val barangLamaDgnJenis = existingBarang.values.firstOrNull { vb ->
                    vb.jenis.equals(row.jenis, ignoreCase = true)
                }
                // Falls back to the uppercased jenis name as kode when no existing barang uses
                // this jenis.
                val kodeAuto = barangLamaDgnJenis?.jenis ?: row.jenis.uppercase()
                jenisPlan.add(JenisPreviewItem(
                    row.jenis,
                    kodeAuto,
                    true
                ))
            }
        }

        // Hitung supplier plan dari ALL rows
        val allSupUsed = mutableSetOf<String>()
        val supplierPlan = mutableListOf<SupplierPreviewItem>()
        for (row in rows) {
            val sup = row.supplier
            if (sup != null && sup.isNotBlank()) {
                val supKey = sup.uppercase().trim()
                if (supKey in allSupUsed) continue
                allSupUsed.add(supKey)
                val exByKode = existingSupplierKode[supKey]
                val exByNama = existingSupplierNama[supKey]
                // A supplier is new only if its text matches neither an existing kode nor an
                // existing nama.
                val isNew = exByKode == null && exByNama == null
                supplierPlan.add(SupplierPreviewItem(
                    sup.trim(),
                    sup.trim(),
                    isNew
                ))
            }
        }

        // Hitung customer type plan dari kolom "Harga Jual X"
        val allCtUsed = mutableSetOf<String>()
        val customerTypePlan = mutableListOf<CustomerTypePreviewItem>()
        for (row in rows) {
            for (typeName in row.hargaPerType.keys) {
                val typeKey = typeName.uppercase().trim()
                if (typeKey in allCtUsed) continue
                allCtUsed.add(typeKey)
                val existingCt = existingTypes[typeKey]
                customerTypePlan.add(CustomerTypePreviewItem(
                    typeName.trim(),
                    existingCt == null,
                    existingCt?.id
                ))
            }
        }

        // Hitung summary
        val totalBarangBaru = groups.count { it.barangInduk.existingKode == null }
        // Duplicates are counted per group by the induk row only; duplicate kodes among varian
        // rows are not counted.
        val totalBarangDuplikat = groups.count { it.barangInduk.existingKode != null }
        val totalJenisBaru = jenisPlan.count { it.isNew }
        val jenisBaru = jenisPlan.filter { it.isNew }.map { it.nama }
        val totalSupplierBaru = supplierPlan.count { it.isNew }
        val supplierBaru = supplierPlan.filter { it.isNew }.map { it.nama }

        return ImportSummary(
            groups = groups,
            totalBarangBaru = totalBarangBaru,
            totalBarangDuplikat = totalBarangDuplikat,
            totalJenisBaru = totalJenisBaru,
            jenisBaru = jenisBaru,
            totalSupplierBaru = totalSupplierBaru,
            supplierBaru = supplierBaru,
            totalRowAsli = rows.size,
            jenisPlan = jenisPlan,
            supplierPlan = supplierPlan,
            customerTypePlan = customerTypePlan
        )
    }

    // =====================================================================
    // Auto-grouping (Algoritma Longest Common Prefix)
    // =====================================================================

    /**
     * Deduplicate: buang row yang persis sama (nama + hpp + harga).
     */
    fun deduplicateRows(rows: List<ImportRow>): List<ImportRow> {
        val seen = mutableSetOf<String>()
        return rows.filter { row ->
            val key = "${row.nama.uppercase().trim()}|${row.hpp}|${row.harga}"
            // Set.add returns false for a key already seen, so only the first occurrence of each
            // nama+hpp+harga combination is kept.
            seen.add(key)
        }
    }

    /**
     * Auto-grouping berdasarkan longest common prefix.
     * Syarat grouping: jenis sama, HPP sama, harga sama, supplier sama, prefix >= MIN_PREFIX_LENGTH.
     */
    fun groupRows(rows: List<ImportRow>): List<ImportGroup> {
        val groups = mutableListOf<ImportGroup>()
        val used = mutableSetOf<Int>()

        var groupIdx = 0
        for (i in rows.indices) {
            if (i in used) continue
            groupIdx++

            val group = ImportGroup(
                groupIndex = groupIdx,
                barangInduk = rows[i]
            )
            used.add(i)

            // Cari row lain yang cocok untuk digabung ke group ini
            for (j in i + 1 until rows.size) {
                // Rows are scanned in input order and a row joins the first group that accepts it,
                // so the grouping depends on row order.
                if (j in used) continue

                // Cek apakah bisa digabung ke group ini
                if (canJoinGroup(group.allRows, rows[j])) {
                    group.varian.add(rows[j])
                    used.add(j)
                }
            }

            // Hitung nama induk + tipe untuk semua anggota group
            if (group.varian.isNotEmpty()) {
                val allNames = group.allRows.map { it.nama }
                val prefix = longestCommonPrefix(allNames)
                // Checked again because canJoinGroup only checked prefix length per join; trimEnd
                // then drops trailing spaces before the remainder becomes tipe.
                if (prefix.isNotBlank() && prefix.length >= MIN_PREFIX_LENGTH) {
                    val cleanPrefix = prefix.trimEnd()
                    group.barangInduk.namaInduk = cleanPrefix
                    // If the name equals the prefix, tipe becomes an empty string.
                    group.barangInduk.tipe = group.barangInduk.nama.removePrefix(cleanPrefix).trim()
                    for (vrow in group.varian) {
                        vrow.namaInduk = cleanPrefix
                        vrow.tipe = vrow.nama.removePrefix(cleanPrefix).trim()
                    }
                }
            }

            groups.add(group)
        }

        return groups
    }

    /**
     * Cek apakah row baru bisa digabung ke dalam group yang sudah ada.
     * Syarat: jenis sama, HPP sama, harga sama, supplier sama, prefix >= MIN_PREFIX_LENGTH.
     */
    private fun canJoinGroup(existingRows: List<ImportRow>, newRow: ImportRow): Boolean {
        // Jenis harus sama
        if (existingRows.first().jenis.uppercase().trim() != newRow.jenis.uppercase().trim()) return false

        // HPP harus sama
        if (newRow.hpp != existingRows.first().hpp) return false

        // Harga umum harus sama
        if (newRow.harga != existingRows.first().harga) return false

        // Supplier harus sama (kalau ada)
        val supA = existingRows.first().supplier?.uppercase()?.trim() ?: ""
        val supB = newRow.supplier?.uppercase()?.trim() ?: ""
        if (supA != supB) return false

        // Prefix harus cukup panjang
        val allNames = existingRows.map { it.nama } + newRow.nama
        val prefix = longestCommonPrefix(allNames)
        val minPanjangNama = allNames.minOf { it.length }
        // Both limits must hold. Example: shortest name 20 chars needs prefix >= 7 (20 * 0.35), so
        // a 5-char prefix is rejected even though it meets MIN_PREFIX_LENGTH; for short names the
        // fixed 5 dominates.
        return (prefix.length >= MIN_PREFIX_LENGTH && prefix.length >= minPanjangNama * MIN_PREFIX_RATIO)
    }

    /**
     * Longest Common Prefix dari list string.
     */
    private fun longestCommonPrefix(names: List<String>): String {
        if (names.isEmpty()) return ""
        if (names.size == 1) return names[0]

        val lowerNames = names.map { it.lowercase() }
        var prefix = lowerNames[0]
        for (i in 1 until lowerNames.size) {
            val current = lowerNames[i]
            // Shrinks one character at a time until every name starts with the prefix. Example:
            // "kopi susu 250" and "kopi susu 500" end at "kopi susu " (10 chars). Runs on
            // lowercased copies, so case differences never break the prefix.
            while (!current.startsWith(prefix)) {
                prefix = prefix.dropLast(1)
                // A prefix of only spaces counts as no prefix, so names that share nothing but
                // leading whitespace give "".
                if (prefix.isBlank()) return ""
            }
        }
        // Kembalikan dengan original case dari nama pertama
        return names[0].take(prefix.length)
    }

    // =====================================================================
    // Fuzzy name similarity check
    // =====================================================================

    /**
     * Cek apakah dua nama mirip.
     * Kriteria: sama persis (case-insensitive), atau common prefix ≥ MIN_PREFIX_LENGTH.
     */
    fun isSimilarName(a: String, b: String): Boolean {
        val na = a.lowercase().trim()
        val nb = b.lowercase().trim()
        if (na == nb) return true
        if (na.isBlank() || nb.isBlank()) return false

        // The original strings, not the trimmed ones, are passed, so leading spaces can make two
        // names fail the prefix test.
        val prefix = longestCommonPrefix(listOf(a, b))
        return prefix.length >= MIN_PREFIX_LENGTH
    }

    // =====================================================================
    // Helper: resolve supplier dengan smart matching
    // =====================================================================

    fun resolveSupplier(
        input: String,
        byKode: Map<String, SupplierEntity>,
        byNama: Map<String, SupplierEntity>
    ): ResolvedSupplier {
        val upper = input.uppercase().trim()

        // Exact match kode
        byKode[upper]?.let {
            return ResolvedSupplier(it.kode, it.nama ?: "", false, "kode")
        }

        // Exact match nama
        byNama[upper]?.let {
            return ResolvedSupplier(it.kode, it.nama ?: "", false, "nama")
        }

        // Tidak ditemukan → akan generate kode baru
        // Kode berbasis jumlah supplier (size + 1), lewati kode yang sudah dipakai
        var next = byKode.size + 1
        while ("SPL" + next.toString().padStart(4, '0') in byKode) next++
        val nextKode = "SPL" + next.toString().padStart(4, '0')
        return ResolvedSupplier(
            kode = nextKode,
            nama = input.trim(),
            isNew = true,
            matchedBy = ""
        )
    }

    // =====================================================================
    // Helper: resolve jenis dengan exact match
    // =====================================================================

    fun resolveJenis(
        input: String,
        existingJenis: Map<String, JenisEntity>
    ): Pair<String, Boolean> {
        val upper = input.uppercase().trim()

        // Exact match
        existingJenis[upper]?.let {
            return it.kode to false
        }

        // Tidak ditemukan → fallback: generate kode 3 char
        val kodeAuto = upper.take(3).padEnd(3, 'X')
        return kodeAuto to true
    }

    // =====================================================================
    // Helper: baca row dari Excel
    // =====================================================================

    private fun readBarangRows(filePath: String): List<ImportRow> {
        return parseBarangExcelFile(filePath)
    }

    // =====================================================================
    // Generate Kode Barang
    // =====================================================================

    /**
     * Generate kode barang: JENISKODE + YYMM + 3-digit increment.
     * Counter dilanjutkan dari max counter pada kode yang sudah ada / sudah dipakai.
     */
    fun generateKodeBarang(
        jenisKode: String,
        existingBarangKodes: Set<String>,  // set semua kode yang sudah ada
        usedKodes: Set<String> = mutableSetOf()  // kode yang sudah di-assign di sesi ini
    ): String {
        val today = LocalDate.now()
        // Prefix uses the current date at call time, so the counter restarts at 001 each new month
        // for the same jenis.
        val yy = today.year.toString().takeLast(2)
        val mm = today.monthValue.toString().padStart(2, '0')
        val prefix = "${jenisKode.uppercase()}$yy$mm"

        // Cari max counter dari existing kode yang cocok prefix
        val allKodes = existingBarangKodes + usedKodes
        val maxCounter = allKodes
            .filter { it.startsWith(prefix) }
            .mapNotNull { it.substring(prefix.length).toIntOrNull() }
            .maxOrNull() ?: 0

        val nextCounter = maxCounter + 1
        // Counter is padded to at least three digits. Example: prefix "MKN2405" with max 7 gives
        // "MKN2405008"; past 999 the kode grows to four digits.
        return "$prefix${nextCounter.toString().padStart(3, '0')}"
    }
}
