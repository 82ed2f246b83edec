/*
 * Imports items and suppliers from the first sheet of an Excel workbook. Items go through the
 * shared parser and summary saver. Suppliers are read row by row on the IO dispatcher and written
 * through the supplier DAO, and a short count message is returned.
 */
package snr.keikopos.import_data

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.tools.ImportOptions
import snr.keikopos.feature.tools.ImportParser
import snr.keikopos.feature.tools.saveImportSummary
import snr.keikopos.feature.tools.text

/** Items of sheet 0 straight into the database: parsed and grouped as the preview does, then saved. */
suspend fun ExcelImporter.importBarang(file: File): String =
    saveImportSummary(ImportParser.parseBarangExcel(file.path, ImportOptions()))

/**
 * Suppliers of sheet 0 (row 0 is the header): 0 kode, 1 nama (required), 2 alamat, 3 telepon,
 * 4 email, 5 npwp, 6 cp; a blank or taken kode gets the next free SPL number.
 */
suspend fun ExcelImporter.importSupplier(file: File): String = withContext(Dispatchers.IO) {
    val dao = DatabaseHelper.database.supplierDao()
    // Codes saved from this file are added too, so later rows cannot reuse them.
    val existingKodes = dao.selectAllList().map { it.kode }.toMutableSet()
    var c = 0
    XSSFWorkbook(file).use { wb ->
        val sheet = wb.getSheetAt(0)
        for (r in 1..sheet.lastRowNum) {
            val row = sheet.getRow(r) ?: continue
            val nama = row.getCell(1).text()
            if (nama.isBlank()) continue
            var kode = row.getCell(0).text()
            if (kode.isBlank() || kode in existingKodes) {
                // The next code is one past the highest numeric suffix among SPL codes, e.g.
                // SPL0007 and SPL12 give SPL0013; suffixes that are not numbers are ignored.
                val maxNum = existingKodes.filter { it.startsWith("SPL") }.mapNotNull { it.substring(3).toIntOrNull() }.maxOrNull() ?: 0
                kode = "SPL" + (maxNum + 1).toString().padStart(4, '0')
            }
            fun cell(i: Int) = row.getCell(i).text().ifBlank { null }
            dao.upsert(SupplierEntity(UUID.randomUUID().toString(), kode, nama, cell(2), cell(3), cell(4), cell(5), cell(6), changedAt = System.currentTimeMillis()))
            existingKodes += kode
            // Counts only rows that have a name, and all of those are saved.
            c++
        }
    }
    "Supplier: $c baru"
}
