package snr.keikopos.feature.master
