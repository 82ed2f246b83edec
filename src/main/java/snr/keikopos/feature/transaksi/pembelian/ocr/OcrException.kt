/*
 * Defines an exception that carries only a message string and no cause.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

class OcrException(message: String) : Exception(message)
