/*
 * Loads the bundled unit import template from the classpath as bytes and throws when the resource
 * is missing.
 */
package snr.keikopos.feature.transaksi.pembelian.unit

/** The unit import template workbook, shipped as the resource unit/Unit_Import.xlsx. */
object UnitTemplateBytes {
    fun decode(): ByteArray =
        UnitTemplateBytes::class.java.getResourceAsStream("/unit/Unit_Import.xlsx")?.use { it.readBytes() }
            ?: error("Template Unit_Import.xlsx tidak ditemukan")
}
