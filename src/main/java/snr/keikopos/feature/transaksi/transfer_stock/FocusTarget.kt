package snr.keikopos.feature.transaksi.transfer_stock

/** The transfer screen's input field that should take focus next; None requests no change. */
enum class FocusTarget { None, Kode, Qty, Satuan }
