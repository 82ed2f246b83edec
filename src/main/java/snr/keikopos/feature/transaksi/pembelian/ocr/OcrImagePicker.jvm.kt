package snr.keikopos.feature.transaksi.pembelian.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Desktop: Buka JFileChooser untuk pilih gambar,
 * baca file, kompres dengan javax.imageio ke JPEG (maks lebar 1024px).
 *
 * @param show       Apakah dialog pemilih harus ditampilkan
 * @param onImageCaptured Dipanggil dengan byte[] JPEG gambar yang sudah dikompres
 * @param onDismiss  Dipanggil jika user membatalkan atau gambar gagal dibaca
 */
@Composable
fun OcrImagePickerDialog(
    show: Boolean,
    onImageCaptured: (ByteArray) -> Unit,
    onDismiss: () -> Unit,
) {
    // The effect is keyed on Unit, so the chooser opens once each time show turns true. Every path
    // then calls exactly one of onImageCaptured or onDismiss.
    if (!show) return

    LaunchedEffect(Unit) {
        try {
            val chooser = JFileChooser().apply {
                dialogTitle = "Pilih Gambar Faktur"
                fileFilter = FileNameExtensionFilter(
                    "Gambar (JPG, PNG)", "jpg", "jpeg", "png"
                )
                // This prevents choosing "All files", so only the jpg, jpeg and png filter
                // applies.
                isAcceptAllFileFilterUsed = false
            }

            // The modal dialog blocks the coroutine's thread until the user closes it.
            val result = chooser.showOpenDialog(null)
            if (result == JFileChooser.APPROVE_OPTION) {
                val file = chooser.selectedFile
                val bytes = compressImage(file)
                if (bytes != null) {
                    onImageCaptured(bytes)
                } else {
                    onDismiss()
                }
            } else {
                onDismiss()
            }
        } catch (e: Exception) {
            println("[OcrImagePicker] Error memilih/membaca gambar: ${e.message}")
            e.printStackTrace()
            onDismiss()
        }
    }
}

/**
 * Kompres gambar menggunakan javax.imageio:
 * 1. Baca gambar asli
 * 2. Scale ke maks lebar 1024px (mempertahankan rasio aspek)
 * 3. Encode ke JPEG dengan kualitas 70%
 */
private fun compressImage(file: File): ByteArray? {
    return try {
        val originalImage = ImageIO.read(file)
        if (originalImage == null) {
            println("[OcrImagePicker] ImageIO.read gagal (null) untuk: ${file.absolutePath}")
            // ImageIO.read returns null rather than throwing when no reader recognises the file,
            // for example a renamed non-image file.
            return null
        }

        // Resize jika terlalu besar
        val maxWidth = 1024
        val width = originalImage.width
        val height = originalImage.height

        val resizedImage = if (width > maxWidth) {
            val ratio = maxWidth.toDouble() / width
            // Height keeps the aspect ratio and is truncated: a 3000x2000 image gives ratio 0.3413
            // and height 682. A very wide, short image can truncate to 0, which makes the
            // BufferedImage constructor throw; the catch then returns null.
            val newHeight = (height * ratio).toInt()
            // TYPE_INT_RGB drops any alpha while scaling, so the alpha branch below only handles
            // images that are already narrow enough.
            val scaled = BufferedImage(maxWidth, newHeight, BufferedImage.TYPE_INT_RGB)
            val g = scaled.createGraphics()
            g.drawImage(originalImage, 0, 0, maxWidth, newHeight, null)
            g.dispose()
            scaled
        } else if (originalImage.colorModel.hasAlpha()) {
            // JPEG tidak mendukung kanal alpha, salin ke RGB
            val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = rgb.createGraphics()
            g.drawImage(originalImage, 0, 0, null)
            g.dispose()
            rgb
        } else {
            originalImage
        }

        // Encode ke JPEG dengan kompresi
        val baos = ByteArrayOutputStream()
        val writers = ImageIO.getImageWritersByFormatName("jpeg")
        // next() throws NoSuchElementException if no JPEG writer is registered; the outer catch
        // turns that into null.
        val writer = writers.next()
        val writeParam = writer.defaultWriteParam
        writeParam.compressionMode = ImageWriteParam.MODE_EXPLICIT
        writeParam.compressionQuality = 0.7f // 70 % kualitas

        val ios = ImageIO.createImageOutputStream(baos)
        writer.output = ios
        // The stream must be closed only after write, otherwise buffered bytes may not reach baos
        // before toByteArray.
        writer.write(null, IIOImage(resizedImage, null, null), writeParam)
        writer.dispose()
        ios.close()

        baos.toByteArray()
    } catch (e: Exception) {
        println("[OcrImagePicker] Gagal kompres gambar ${file.name}: ${e.message}")
        e.printStackTrace()
        null
    }
}
