package snr.keikopos.feature.transaksi.pembelian.ocr

/** How an OCR or imported invoice line was matched to the item master. */
enum class OcrMatchStatus { PENDING, MATCHED, UNMATCHED }
