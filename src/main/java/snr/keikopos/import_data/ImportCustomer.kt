/*
 * Reads the first sheet of an .xlsx workbook on the IO dispatcher and stores one new customer per
 * data row through the customer DAO. Column 1 holds the name and column 0 the code, and columns 2
 * to 5 fill further fields. A map of the codes already stored is built once and grows with each
 * inserted row, so a repeated code in the file also gets a generated one. The result is a short
 * text holding the number of customers added.
 */
package snr.keikopos.import_data

import java.io.File
import java.io.FileInputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerEntity

object ExcelImporter {

    suspend fun importCustomer(file: File): String = withContext(Dispatchers.IO) {
        val wb = XSSFWorkbook(FileInputStream(file))
        val sheet = wb.getSheetAt(0)
        val db = DatabaseHelper.database
        val dao = db.customerDao()
        val now = System.currentTimeMillis()
        val fmt = DataFormatter()
        var c = 0

        // Keying by kode lets both the duplicate check and the scan for the highest generated
        // number see stored customers as well as rows added earlier in this same run.
        val existingKodes = dao.selectAllList().associateBy { it.kode }.toMutableMap()

        // Row 0 is never read, and rows the sheet does not define come back as null and are
        // skipped.
        for (r in 1..sheet.lastRowNum) {
            val row = sheet.getRow(r) ?: continue
            val nama = row.getCell(1)?.toString()?.trim() ?: continue
            if (nama.isBlank()) continue
            var kode = row.getCell(0)?.let { fmt.formatCellValue(it) }?.trim() ?: ""

            // Blank or already used codes get the next free CST number
            if (kode.isBlank() || existingKodes.containsKey(kode)) {
                // For example, the keys CST0007 and CST12 give a maximum of 12 and the code
                // CST0013. With no parsable CST keys the code is CST0001, and a number past four
                // digits is not cut, so 12345 becomes CST12346.
                val maxNum = existingKodes.keys
                    .filter { it.startsWith("CST") }
                    .mapNotNull { it.substring(3).toIntOrNull() }
                    .maxOrNull() ?: 0
                kode = "CST" + (maxNum + 1).toString().padStart(4, '0')
            }
            // If the code is still present after this step, the row is dropped rather than
            // overwriting an existing customer.
            if (existingKodes.containsKey(kode)) continue

            // A row whose entity construction or upsert throws is skipped silently and is not
            // counted in c.
            try {
                val entity = CustomerEntity(
                    UUID.randomUUID().toString(),
                    kode,
                    nama,
                    row.getCell(2)?.let { fmt.formatCellValue(it) }?.trim(),
                    null,
                    row.getCell(3)?.let { fmt.formatCellValue(it) }?.trim(),
                    row.getCell(4)?.let { fmt.formatCellValue(it) }?.trim(),
                    null,
                    null,
                    row.getCell(5)?.let { fmt.formatCellValue(it) }?.trim(),
                    null, null, null, null, null, null, null, null,
                    now, 0, 0
                )
                dao.upsert(entity)
                existingKodes[kode] = entity
                c++
            } catch (_: Exception) {}
        }
        wb.close()
        "Customer: $c baru"
    }
}
