package snr.keikopos.feature.laporan

import java.io.File

/** Folder of the XLSX/CSV report files: keikopos-laporan in the system temp folder. */
val tempDir: String
    get() = File(System.getProperty("java.io.tmpdir"), "keikopos-laporan").apply { mkdirs() }.path
