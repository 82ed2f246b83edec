package snr.keikopos.feature.transaksi.pembelian
