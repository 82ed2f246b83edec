/*
 * Builds printable receipts for sales, PLN prepaid tokens, postpaid bill payments and cashier cash
 * counts. Each builds a single string of ESC/POS control codes and text and passes it to
 * printerManager.printReceipt. The one exception is a sales receipt without raw support, which is
 * rendered by ReceiptImageGenerator and sent through printBitmap. printReceipt is the format
 * dispatcher: POS data is mapped onto printSalesReceipt, while MEDIUM and WARTEL have their own
 * layouts. Every print method first reads the printer name, layout widths and store details from
 * appSettingService on each call, and does nothing when no printer is set.
 */
package snr.keikopos.hardware

import kotlin.math.abs
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptFormat

/**
 * Dependencies are created with defaults unless injected. showToast is optional and is called only
 * by the PLN prepaid, postpaid and cash-count printers when no printer is chosen; the sales,
 * MEDIUM and WARTEL paths return silently in that case.
 */
class ReceiptService(
    private val printerManager: PrinterManager = getPrinterManager(),
    private val appSettingService: AppSettingService = AppSettingService(),
    private val showToast: ((String) -> Unit)? = null
) {
    
    /**
     * Fungsi utama untuk mencetak struk penjualan
     */
    fun printSalesReceipt(
        noTrx: String,
        customerNama: String,
        cartItems: List<JualDetailModel>,
        subtotal: Double,
        discAkhir: Double,
        grandTotal: Double,
        cash: Double,
        card: Double,
        kembali: Double,
        user: String = "",
        isReprint: Boolean = false,
        supportRaw: Boolean = true,
        dpp: Double = 0.0,
        ppnRate: Double = 0.0,
        ppnAmount: Double = 0.0
    ) {
        val printerName = appSettingService.printerName
        // A blank name or "none" in any letter case means no printer is configured, so nothing is
        // built or sent.
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return

        // Get current date time string
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now().toLocalDateTime(tz)
        // Formats the local system time as day-month-year hour:minute, each zero-padded to two
        // digits except the year. For example, day 5, month 3, hour 9 and minute 7 become
        // 05-03-<year> 09:07. The value is the moment of printing, not of the transaction, so a
        // reprint shows the current time.
        val nowStr = "${now.day.toString().padStart(2, '0')}-${now.month.number.toString().padStart(2, '0')}-${now.year} ${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"

        // Without raw support, every value goes to the image generator and the method returns
        // after printBitmap. None of the ESC/POS text below is built in that case.
        if (!supportRaw) {
            val rasterData = ReceiptImageGenerator.generateRasterData(
                storeName = appSettingService.storeName,
                storeAddress = appSettingService.storeAddress,
                storePhone = appSettingService.storePhone,
                storeNpwp = appSettingService.storeNpwp,
                noTrx = noTrx,
                customerNama = customerNama,
                cartItems = cartItems,
                subtotal = subtotal,
                discAkhir = discAkhir,
                grandTotal = grandTotal,
                cash = cash,
                card = card,
                kembali = kembali,
                user = user,
                isReprint = isReprint,
                dateTimeStr = nowStr,
                printerWidth = appSettingService.printerWidth,
                dpp = dpp,
                ppnRate = ppnRate,
                ppnAmount = ppnAmount
            )
            printerManager.printBitmap(printerName, rasterData)
            return
        }

        // ESC/POS Profile
        val width = appSettingService.printerWidth
        // Characters per line: a width setting of exactly 80 gives 42, and any other value gives
        // 32. All separators and right-alignment below depend on this number.
        val cpl = if (width == 80) 42 else 32
        
        // Collects text and control codes in order; the whole buffer is sent in one call at the
        // end.
        val sb = StringBuilder()
        
        // Initialize Printer
        sb.append("\u001B@") // ESC @ (Initialize)
        sb.append("\u001Bp\u0000@@") // ESC p (Pulse)
        
        // Header
        sb.append("\u001Ba1") // Center align
        sb.append("\u001B! ").append("\u001BE\u0001") // Double Width + Bold ON
        sb.append(appSettingService.storeName).append("\n")
        // The mode is reset right after the store name so the following lines do not inherit its
        // size and bold.
        sb.append("\u001B!\u0000").append("\u001BE\u0000") // Normal + Bold OFF
        
        // Store Info
        val address = appSettingService.storeAddress
        // Each optional store line is skipped when blank, and each one sets its own print mode
        // before the text.
        if (address.isNotBlank()) sb.append("\u001B!\u0001").append(address).append("\n")
        val phone = appSettingService.storePhone
        if (phone.isNotBlank()) sb.append("\u001B!\u0001").append(phone).append("\n")
        val npwp = appSettingService.storeNpwp
        if (npwp.isNotBlank()) sb.append("\u001B!\u0001").append("NPWP: $npwp").append("\n")
        
        // Info Transaction
        sb.append("\u001Ba0") // Left align
        sb.append("\u001B!\u0000") // Normal
        sb.append("-".repeat(cpl)).append("\n")
        sb.append("NO. TRX: $noTrx").append("\n")
        sb.append("MEMBER : $customerNama").append("\n")
        sb.append("-".repeat(cpl)).append("\n")

        // Cart Items and WordWrap
        cartItems.forEach { item ->
            // Bolehkan nama barang turun ke bawah (wrap) jika melebihi cpl
            val name = item.namaBarang ?: ""
            // A long name is split over at most two lines of cpl characters, and anything beyond 2
            // × cpl is dropped. With cpl 32, a 70-character name prints 32, then 32, and the last
            // 6 characters are lost.
            if (name.length > cpl) {
                sb.append(name.take(cpl)).append("\n")
                // Cetak sisanya di baris baru jika panjang SUPER
                if (name.length > cpl) sb.append(name.substring(cpl).take(cpl)).append("\n")
            } else {
                sb.append(name).append("\n")
            }
            
            // Missing qty, harga or subTotal count as 0.0 and a missing satuan as empty, so every
            // item still gets a price line.
            val qtyStr = "${formatDecimal(item.qty ?: 0.0)} ${item.satuan ?: ""}"
            val hargaStr = formatCurrency(item.harga ?: 0.0)
            val subtotalStr = formatCurrency(item.subTotal ?: 0.0)
            
            // Format: "  Qty x Harga""...Subtotal" 
            val line = "  $qtyStr x $hargaStr"
            // Right-aligns the item subtotal by filling the gap with spaces. With cpl 32, a
            // 16-character left part and a 6-character subtotal get 10 spaces. When the text is
            // too long, at least one space is kept and the line runs past cpl.
            val spaceNeeded = cpl - line.length - subtotalStr.length
            val padding = " ".repeat(maxOf(1, spaceNeeded))
            sb.append("$line$padding$subtotalStr").append("\n")
            
            // Show subDiscount if exists
            if ((item.subDiscount ?: 0.0) > 0) {
                val discStr = "(-${formatCurrency(item.subDiscount ?: 0.0)})"
                val discLine = "    Potongan"
                val discSpace = cpl - discLine.length - discStr.length
                sb.append(discLine).append(" ".repeat(maxOf(1, discSpace))).append(discStr).append("\n")
            }
        }
        
        sb.append("-".repeat(cpl)).append("\n")
        
        // Summary section (Right aligned values)
        appendSummaryLine(sb, "SUBTOTAL", formatCurrency(subtotal), cpl)
        // The end discount is printed only when positive and shown as a negative value.
        if (discAkhir > 0) appendSummaryLine(sb, "DISC AKHIR", "-${formatCurrency(discAkhir)}", cpl)
        // DPP and PPN lines appear only when ppnAmount is positive. The rate is truncated by
        // toInt, so 11.5 prints as "PPN 11%".
        if (ppnAmount > 0) {
            appendSummaryLine(sb, "DPP", formatCurrency(dpp), cpl)
            appendSummaryLine(sb, "PPN ${ppnRate.toInt()}%", formatCurrency(ppnAmount), cpl)
        }
        sb.append("\u001BE\u0001") // Bold ON for Totals
        // Only the label changes with tax; both branches print the same grandTotal value passed
        // in.
        if (ppnAmount > 0) {
            appendSummaryLine(sb, "TOTAL BAYAR", formatCurrency(grandTotal), cpl)
        } else {
            appendSummaryLine(sb, "GRAND TOTAL", formatCurrency(grandTotal), cpl)
        }
        sb.append("\u001BE\u0000") // Bold OFF
        // Cash and card lines appear only when positive. Change is always printed: zero or more
        // shows KEMBALI, and a negative value shows KURANG with its absolute value, so -2000
        // prints as KURANG 2000 formatted.
        if (cash > 0) appendSummaryLine(sb, "TUNAI", formatCurrency(cash), cpl)
        if (card > 0) appendSummaryLine(sb, "NON TUNAI", formatCurrency(card), cpl)
        if (kembali >= 0) appendSummaryLine(sb, "KEMBALI", formatCurrency(kembali), cpl)
        else appendSummaryLine(sb, "KURANG", formatCurrency(kotlin.math.abs(kembali)), cpl)
        
        sb.append("-".repeat(cpl)).append("\n")
        
        // Footer
        sb.append("\u001Ba1") // Center align
        sb.append("\u001B!\u0001") // Font B
        // Print time and cashier name share one centred line.
        sb.append("$nowStr  $user").append("\n")
        if (isReprint) sb.append("** REPRINT **").append("\n")
        sb.append("\n")
        sb.append("Terima Kasih Atas Kunjungan Anda").append("\n")
        
        // Feeding space and Cut
        sb.append("\n").append("\n").append("\n").append("\n")
        // Four feed lines always follow the footer. With autocut, one more line and the cut
        // command are added; otherwise six extra blank lines leave room to tear the paper by hand.
        val autocut = appSettingService.isPrinterSupportAutocut
        if (autocut) {
            sb.append("\n").append("\u001Bm") // ESC m (Cut)
        } else {
            // Kalau tidak support autocut, tambahkan 6 baris kosong
            sb.append("\n".repeat(6))
        }
        
        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Entry point untuk mencetak struk berdasarkan format yang dipilih
     */
    fun printReceipt(data: ReceiptData) {
        // POS data is reshaped and printed through printSalesReceipt, always with supportRaw true,
        // so this path never takes the raster branch. MEDIUM and WARTEL use the ReceiptData fields
        // directly.
        when (data.format) {
            // Store details in data are not used for POS, because printSalesReceipt reads them
            // from settings.
            ReceiptFormat.POS -> {
                // Petakan item ke JualDetailModel lalu cetak lewat printSalesReceipt
                val items = data.items.map { item ->
                    JualDetailModel(
                        no = item.no,
                        nborder = data.noTrx,
                        namaBarang = item.namaBarang,
                        qty = item.qty * item.konversi,
                        satuan = item.satuan,
                        harga = item.harga / item.konversi,
                        subTotal = item.subTotal,
                        subDiscount = item.subDiscount,
                        kodeBarang = item.kodeBarang,
                        hargaOri = null,
                        bkp = if (item.bkp) 1 else 0,
                        jabom = null,
                        kat = null,
                        skp = null,
                        konv = item.konversi,
                        oritemdiskon = item.lokasi
                    )
                }
                printSalesReceipt(
                    noTrx = data.noTrx,
                    customerNama = data.customerNama,
                    cartItems = items,
                    subtotal = data.subtotal,
                    discAkhir = data.discAkhir,
                    grandTotal = if (data.ppnAmount > 0) data.totalBayar else data.grandTotal,
                    cash = data.cash,
                    card = data.card,
                    kembali = data.kembali,
                    user = data.user,
                    isReprint = data.isReprint,
                    supportRaw = true,
                    dpp = data.dpp,
                    ppnRate = data.ppnRate,
                    ppnAmount = data.ppnAmount
                )
            }
            ReceiptFormat.MEDIUM -> printMediumReceipt(data)
            ReceiptFormat.WARTEL -> printWartelReceipt(data)
        }
    }

    /**
     * Wide invoice layout. Line width, name column width, minimum item lines and final feed count
     * come from the medium settings, while store details come from data.
     */
    fun printMediumReceipt(data: ReceiptData) {
        val printerName = appSettingService.printerName
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return

        // ipp is a minimum count of item lines: fewer items are padded with blank lines, and more
        // items are printed without any break.
        val cpl = appSettingService.mediumCpl
        val lenNama = appSettingService.mediumLenNama
        val ipp = appSettingService.mediumIpp // Baris item per halaman
        val lf = appSettingService.mediumLf
        
        val sb = StringBuilder()
        sb.append("\u001B@") // Initialize
        sb.append("\u001BG\u0001") // Double Strike
        
        // Header
        // Line 1: Store Name & Nota No
        val line1 = data.storeName
        val line1Right = "NOTA PENJUALAN : ${data.noTrx}"
        sb.append("\u001Ba0").append("\u001BE\u0001").append("\u001B!\u0001") // Left, Bold, Font B
        // Two-column header line: left text, at least one space, then right text. The gap is cpl
        // minus both lengths, so long texts push the line past cpl.
        sb.append(line1).append(" ".repeat(maxOf(1, cpl - line1.length - line1Right.length))).append(line1Right).append("\n")
        
        // Line 2: Address & KPD YTH
        sb.append("\u001BG\u0001").append("\u001B!\u0001").append("\u001Ba0") // Reset for next line
        val line2 = data.storeAddress
        val line2Right = "KPD. YTH       : ${data.customerNama}"
        sb.append(line2).append(" ".repeat(maxOf(1, cpl - line2.length - line2Right.length))).append(line2Right).append("\n")

        // Line 3: Phone & Customer Alamat
        sb.append("\u001BG\u0001").append("\u001B!\u0001").append("\u001Ba0") // Reset for next line
        val line3 = data.storePhone
        // The customer address is cut to 35 characters, and a null address leaves the right column
        // empty.
        val custAlamat = data.customerAlamat?.take(35) ?: ""
        val line3Right = custAlamat
        sb.append(line3).append(" ".repeat(maxOf(1, cpl - line3.length - line3Right.length))).append(line3Right).append("\n")

        // Line 4: NPWP
        if (data.storeNpwp.isNotBlank()) {
            sb.append("\u001BG\u0001").append("\u001B!\u0001").append("\u001Ba0") // Reset for next line
            val line4 = "NPWP : ${data.storeNpwp}"
            sb.append(line4).append(" ".repeat(maxOf(1, cpl - line4.length))).append("\n")
        }

        // Line 5: KTP/NPWP customer (Optional if data exists)
        if (data.customerKtp != null || data.customerNpwp != null) {
            sb.append("\u001BG\u0001").append("\u001B!\u0001").append("\u001Ba0") // Reset for next line
            val ktpStr = "No.KTP/NPWP : ${data.customerKtp ?: ""}/${data.customerNpwp ?: ""}"
            sb.append(" ".repeat(maxOf(1, cpl - ktpStr.length))).append(ktpStr).append("\n")
        }

        sb.append("-".repeat(cpl)).append("\n")
        
        // Meta Info
        val jtStr = data.jTempo?.let { if (it.isNotBlank()) "JATUH TEMPO : $it" else "" } ?: ""
        val metaLine = "TGL CETAK : ${data.dateTimeStr}  $jtStr  Cetak Oleh: ${data.user}${if (data.isReprint) " (REPRINT)" else ""}"
        sb.append(metaLine).append("\n")
        sb.append("-".repeat(cpl)).append("\n")
        
        // Items Header
        val namaW = lenNama
        // Header labels after the padded name are fixed text. They line up with the rows only
        // while the column widths below stay the same.
        val header = "NO. ${"NAMA BARANG".padEnd(namaW)}         QTY   KET/LOKASI         HARGA          TOTAL"
        sb.append(header).append("\n")
        sb.append("=".repeat(cpl)).append("\n")
        
        // Items Rows
        var itemCount = 0
        data.items.forEach { item ->
            itemCount++
            val nama = if (item.bkp) item.namaBarang else "**${item.namaBarang}"
            // Items that are not BKP get a "**" prefix before the cut, so the marker takes two
            // characters of the name width. The result is always exactly namaW characters.
            val namaTrunc = if (nama.length <= namaW) nama.padEnd(namaW) else nama.take(namaW)
            
            // Kolom: No (2), Nama, Qty (6), Satuan (4), Lokasi (8), Harga (11), Total (14)
            sb.append("\u001BG\u0001").append("\u001B!\u0001").append("\u001Ba0") // Reset at start of each item row
            
            // padStart and padEnd never shorten text, so a wide number or price widens its row.
            // satuan and lokasi are cut to exactly 4 and 8 characters. Each row is namaW + 50
            // characters when no value overflows.
            val no = item.no.toString().padStart(2)
            val qty = formatDecimal(item.qty, 0).padStart(6)
            val sat = item.satuan.padEnd(4).take(4)
            val loc = (item.lokasi ?: "").padEnd(8).take(8)
            val harga = formatCurrency(item.harga).padStart(11)
            val total = formatCurrency(item.subTotal).padStart(14)
            
            sb.append("$no  $namaTrunc $qty $sat$loc$harga $total")
            sb.append("\n")
        }
        
        // Filler logic
        if (itemCount < ipp) {
            // Pads the item area to ipp lines so the totals land in the same place on short
            // invoices.
            repeat(ipp - itemCount) { sb.append("\n") }
        }
        
        sb.append("-".repeat(cpl)).append("\n")
        // itemCount always equals the number of items in data.
        sb.append("$itemCount Items").append("\n")
        
        // Totals (Align Right for Values)
        if (data.discTotal > 0) appendRightAlignedMedium(sb, cpl, "DISCOUNT+", formatCurrency(data.discTotal))
        // The "**" in this label matches the marker on non-BKP item names.
        if (data.nonBkpTotal > 0) appendRightAlignedMedium(sb, cpl, "**NonBKP", formatCurrency(data.nonBkpTotal))
        
        sb.append("\u001BE\u0001") // Bold ON
        appendRightAlignedMedium(sb, cpl, "TOTAL", formatCurrency(data.grandTotal))
        sb.append("\u001BE\u0000") // Bold OFF
        
        if (data.cash > 0) appendRightAlignedMedium(sb, cpl, "BAYAR", formatCurrency(data.cash))
        // Unlike BAYAR, this line always prints. A negative kembali is labelled SISA and shown as
        // its absolute value.
        appendRightAlignedMedium(sb, cpl, if (data.kembali >= 0) "KEMBALI" else "SISA", formatCurrency(abs(data.kembali)))
        
        // Signatures & Additional Info
        sb.append("Penerima    Pengirim    Gudang      Hormat Kami")
        // BERAT dicetak di sisi kanan jika ada
        val berat = data.berat
        if (!berat.isNullOrBlank()) {
             val rightLabel = "BERAT $berat"
             // BERAT is placed at the right edge by subtracting a fixed 56 plus the label length
             // from cpl, with at least one space.
             sb.append(" ".repeat(maxOf(1, cpl - 56 - rightLabel.length))).append(rightLabel)
        }
        sb.append("\n")
        
        sb.append("-".repeat(cpl)).append("\n")
        
        // Promo text / Ad
        val promoLines = data.promoText ?: appSettingService.promoText
        if (promoLines.isNotBlank()) {
            promoLines.lines().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isNotBlank()) sb.append("\u001Ba1").append(trimmed).append("\n")
            }
        }
        
        sb.append("\u001Ba1").append("Terima Kasih Atas Kunjungan Anda").append("\n")
        // This layout ends with lf blank lines and sends no cut command.
        sb.append("\n".repeat(lf))
        
        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Compact layout sharing the MEDIUM structure but using the wartel settings. It adds a
     * comma-separated transaction footer and an optional cut.
     */
    fun printWartelReceipt(data: ReceiptData) {
        val printerName = appSettingService.printerName
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) return

        val cpl = appSettingService.wartelCpl
        val lenNama = appSettingService.wartelLenNama
        val ipp = appSettingService.wartelIpp
        val lf = appSettingService.wartelLf
        
        val sb = StringBuilder()
        sb.append("\u001B@")
        
        // Header
        sb.append("\u001Ba1").append("\u001BE\u0001").append("\u001B!\u0004") // Center, Bold
        sb.append(data.storeName).append("\n")
        sb.append("\u001BE\u0000").append("\u001B!\u0004") // Bold OFF
        if (data.storeAddress.isNotBlank()) sb.append(data.storeAddress).append("\n")
        if (data.storePhone.isNotBlank()) sb.append(data.storePhone).append("\n")
        if (data.storeNpwp.isNotBlank()) sb.append("NPWP : ${data.storeNpwp}").append("\n")
        
        sb.append("\u001Ba0").append("\u001B!\u0004") // Left
        sb.append("-".repeat(cpl)).append("\n")
        sb.append(data.customerNama).append("\n")
        sb.append("-".repeat(cpl)).append("\n")
        
        // Header
        sb.append("NAMA BARANG".padEnd(lenNama).take(lenNama))
            .append("   QTY   HARGA     TOTAL").append("\n")
        sb.append("=".repeat(cpl)).append("\n")
        
        var itemCount = 0
        data.items.forEach { item ->
            itemCount++
            val nama = if (item.bkp) item.namaBarang else "**${item.namaBarang}"
            // Same naming rule as MEDIUM: non-BKP items get "**" and the name is padded or cut to
            // exactly lenNama characters.
            val namaTrunc = if (nama.length <= lenNama) nama.padEnd(lenNama) else nama.take(lenNama)
            
            // Kolom: Nama, Qty (5), Harga (9), Total (11)
            sb.append("\u001B!\u0004").append("\u001Ba0") // RESET at start of item line
            // Row is name, space, qty in 5, space, price in 9, space, total in 11, so lenNama + 28
            // characters when no value overflows.
            sb.append(namaTrunc).append(" ")
                .append(formatDecimal(item.qty, 0).padStart(5)).append(" ")
                .append(formatCurrency(item.harga).padStart(9)).append(" ")
                .append(formatCurrency(item.subTotal).padStart(11))
            sb.append("\n")
        }
        
        // Blank filler lines bring the item area up to ipp lines; there is none when items reach
        // or exceed ipp.
        if (itemCount < ipp) {
            repeat(ipp - itemCount) { sb.append("\n") }
        }
        
        sb.append("-".repeat(cpl)).append("\n")
        sb.append("$itemCount Items").append("\n")
        
        if (data.discTotal > 0) appendRightAlignedMedium(sb, cpl, "DISCOUNT+", formatCurrency(data.discTotal))
        if (data.nonBkpTotal > 0) appendRightAlignedMedium(sb, cpl, "**NonBKP", formatCurrency(data.nonBkpTotal))
        
        sb.append("\u001BE\u0001") // Bold ON
        appendRightAlignedMedium(sb, cpl, "TOTAL", formatCurrency(data.grandTotal))
        sb.append("\u001BE\u0000") // Bold OFF
        
        if (data.cash > 0) appendRightAlignedMedium(sb, cpl, "BAYAR", formatCurrency(data.cash))
        appendRightAlignedMedium(sb, cpl, if (data.kembali >= 0) "KEMBALI" else "SISA", formatCurrency(abs(data.kembali)))
        
        sb.append("-".repeat(cpl)).append("\n")
        // Transaction number, print time and user joined by commas, with ",REPRINT" appended only
        // for reprints.
        val footerLine = "${data.noTrx},${data.dateTimeStr},${data.user}${if (data.isReprint) ",REPRINT" else ""}"
        sb.append(footerLine).append("\n")
        sb.append("-".repeat(cpl)).append("\n")
        
        val promoLines = data.promoText ?: appSettingService.promoText
        if (promoLines.isNotBlank()) {
            promoLines.lines().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isNotBlank()) sb.append("\u001Ba1").append(trimmed).append("\n")
            }
        }
        
        sb.append("\n".repeat(lf))
        // After the lf feeds, either a cut command or six more blank lines.
        if (appSettingService.isPrinterSupportAutocut) sb.append("\u001Bm") else sb.append("\n".repeat(6))
        
        printerManager.printReceipt(printerName, sb.toString())
    }

    // Label dan nilai dirapatkan ke kanan
    private fun appendRightAlignedMedium(sb: StringBuilder, cpl: Int, label: String, value: String) {
        // Label and value are joined by one space and pushed to the right edge as a unit. With cpl
        // 40 and a 13-character line, 27 spaces come first. A longer line still gets one leading
        // space.
        val line = "$label $value"
        sb.append(" ".repeat(maxOf(1, cpl - line.length))).append(line).append("\n")
    }

    /**
     * Get formatted current date time string
     */
    fun getCurrentDateTimeStr(): String {
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now().toLocalDateTime(tz)
        // Same zero-padded day-month-year hour:minute format as the sales receipt, in the system
        // time zone.
        return "${now.day.toString().padStart(2, '0')}-${now.month.number.toString().padStart(2, '0')}-${now.year} ${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
    }

    // Label di kiri, nilai di kanan
    private fun appendSummaryLine(sb: StringBuilder, label: String, value: String, cpl: Int) {
        // Label on the left and value on the right edge. With cpl 32, "SUBTOTAL" (8) and a
        // 7-character value get 17 spaces. At least one space is always kept.
        val spaceNeeded = cpl - label.length - value.length
        sb.append(label).append(" ".repeat(maxOf(1, spaceNeeded))).append(value).append("\n")
    }

    /**
     * Print a PLN prepaid token receipt
     */
    fun printPlnPrepaidReceipt(item: MopulPrepaidModel) {
        val printerName = appSettingService.printerName
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.printerWidth
        val cpl = if (width == 80) 42 else 32
        
        val sb = StringBuilder()
        sb.append("\u001B@") // Initialize
        sb.append("\u001Ba1") // Center align
        sb.append("\u001BG\u0001").append("\u001BE\u0001") // Double Strike + Bold ON
        sb.append(appSettingService.storeName).append("\n")
        sb.append("\u001BG\u0000").append("\u001BE\u0000") // Normal strike + Bold OFF
        
        val address = appSettingService.storeAddress
        if (address.isNotBlank()) {
            // On 80-width paper the store lines use one print mode, and on any other width a
            // different one. The same choice repeats for phone and NPWP.
            sb.append(if(width==80) "\u001B!\u0000" else "\u001B!\u0001").append(address).append("\n")
        }
        
        val phone = appSettingService.storePhone
        if (phone.isNotBlank()) {
            sb.append(if(width==80) "\u001B!\u0000" else "\u001B!\u0001").append(phone).append("\n")
        }
        
        if (appSettingService.storeNpwp.isNotBlank()) {
            sb.append(if(width==80) "\u001B!\u0000" else "\u001B!\u0001").append("NPWP : ${appSettingService.storeNpwp}").append("\n")
        }
        
        sb.append("\u001Ba0").append("\u001B!\u0000") // Left align + Normal
        sb.append("=".repeat(cpl)).append("\n")
        sb.append("\u001Ba1").append("\u001B!\u0001") // Center + Font B
        sb.append("BUKTI PEMBELIAN PLN PRABAYAR").append("\n")
        sb.append("\u001Ba0").append("\u001B!\u0000") // Left + Normal
        sb.append("-".repeat(cpl)).append("\n")
        
        // sn is split on "/" and read by position as token, name, tarif, daya and kWh. Missing
        // positions become empty, extra parts are ignored, and a null sn leaves every field empty.
        // For example, "T/N/R/D/K" fills all five fields.
        val snParts = item.sn?.split("/") ?: emptyList()
        val token = snParts.getOrNull(0) ?: ""
        val nama = snParts.getOrNull(1) ?: ""
        val tarif = snParts.getOrNull(2) ?: ""
        val daya = snParts.getOrNull(3) ?: ""
        val kwh = snParts.getOrNull(4) ?: ""

        sb.append("id PEL: ").append(item.tujuan).append("\n")
        sb.append("KWH   : ").append(kwh).append("\n")
        // Tarif and daya share one line, joined by a slash.
        sb.append("TARIF : ").append(tarif).append("/").append(daya).append("\n")
        sb.append("NAMA  : ").append(nama).append("\n")
        sb.append("TOKEN : ").append("\n") // Label TOKEN

        // Token dicetak lebar ganda, lalu kembali normal
        sb.append("\u001B! ").append(token).append("\u001B!\u0000").append("\n") 

        sb.append("\u001Ba1").append("Informasi : 123 atau PLN Terdekat").append("\n")
        
        // Feed
        sb.append("\n")
        sb.append("\n")
        sb.append("\n")
        sb.append("\n")
        
        // This receipt always ends with this cut command after four feeds, without checking the
        // autocut setting.
        sb.append("\u001Bi") // Full Cut
        
        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Bill payment receipt. The product code, compared in upper case, chooses the ID label, the
     * declaration and the info line. A null or unknown code gets the generic label and no
     * declaration or info line.
     */
    fun printPostpaidReceipt(item: MopulPostpaidModel) {
        val printerName = appSettingService.printerName
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.printerWidth
        val cpl = if (width == 80) 42 else 32

        val sb = StringBuilder()
        sb.append("\u001B@")
        sb.append("\u001Ba1")
        sb.append("\u001BG\u0001").append("\u001BE\u0001")
        sb.append(appSettingService.storeName).append("\n")
        sb.append("\u001BG\u0000").append("\u001BE\u0000")
        
        val address = appSettingService.storeAddress
        if (address.isNotBlank()) sb.append(if(width==80) "\u001B!\u0000" else "\u001B!\u0001").append(address).append("\n")
        val phone = appSettingService.storePhone
        if (phone.isNotBlank()) sb.append(if(width==80) "\u001B!\u0000" else "\u001B!\u0001").append(phone).append("\n")
        
        sb.append("\u001Ba0").append("\u001B!\u0000") // Left + Normal
        sb.append("=".repeat(cpl)).append("\n")
        sb.append("\u001Ba1").append("INQUIRY ${item.code}").append("\n") // Center
        sb.append("\u001Ba0").append("-".repeat(cpl)).append("\n")
        
        // Labels (id.PEL, NO.VA)
        val labelId = when(item.code?.uppercase()) {
            "PLNPOSTPAID" -> "id.PEL  : "
            "BPJS" -> "NO.VA   : "
            else -> "id      : "
        }
        sb.append(labelId).append(item.hp).append("\n")
        sb.append("NAMA    : ").append(item.trName).append("\n")
        sb.append("PERIODE : ").append(item.period).append("\n")
        // Null amounts are printed as zero.
        sb.append("TAGIHAN : ").append(formatCurrency(item.nominal ?: 0.0)).append("\n")
        sb.append("DENDA   : ").append(formatCurrency(item.denda ?: 0.0)).append("\n")
        sb.append("NO.REF  : ").append(item.noref).append("\n")

        // Institutional declaration
        sb.append("\n")
        // Only PLNPOSTPAID and BPJS get a centred declaration block; other codes go straight on to
        // the payment lines.
        when(item.code?.uppercase()) {
            "PLNPOSTPAID" -> {
                sb.append("\u001Ba1").append("PLN MENYATAKAN").append("\n")
                sb.append("STRUK INI SEBAGAI BUKTI PEMBAYARAN YANG SAH").append("\n")
                sb.append("\n")
            }
            "BPJS" -> {
                sb.append("\u001Ba1").append("BPJS KESEHATAN MENYATAKAN").append("\n")
                sb.append("STRUK INI SEBAGAI BUKTI PEMBAYARAN YANG SAH").append("\n")
                sb.append("\n")
            }
        }

        // Left alignment is restored because the declaration block may have switched to centre.
        sb.append("\u001Ba0") // Back to Left
        sb.append("TGL. BAYAR  : ").append(item.tglBayar).append("\n")
        sb.append("ADMIN       : ").append(formatCurrency(item.admin ?: 0.0)).append("\n")
        sb.append("TOTAL BAYAR : ").append(formatCurrency(item.price ?: 0.0)).append("\n")
        sb.append("\n")
        
        // The info line, like the declaration, exists only for the two known codes.
        when(item.code?.uppercase()) {
            "PLNPOSTPAID" -> sb.append("\u001Ba1").append("Informasi : 123 atau PLN Terdekat").append("\n")
            "BPJS" -> sb.append("\u001Ba1").append("Rincian tagihan : www.bpjs-kesehatan.go.id").append("\n")
        }
        
        // Same ending as the sales receipt: four feeds, then either a newline and the cut command
        // or six blank lines.
        sb.append("\n").append("\n").append("\n").append("\n")
        val autocut = appSettingService.isPrinterSupportAutocut
        if (autocut) {
            sb.append("\n").append("\u001Bm") // ESC m (Cut)
        } else {
            sb.append("\n".repeat(6))
        }
        printerManager.printReceipt(printerName, sb.toString())
    }

    /**
     * Cetak Laporan Hitung Kas
     */
    fun printHitungKas(
        userId: String,
        userName: String,
        denominations: List<Triple<String, String, String>>, // (Nominal, Qty, SubTotal)
        grandTotal: String
    ) {
        val printerName = appSettingService.printerName
        if (printerName.isBlank() || printerName.equals("none", ignoreCase = true)) {
            showToast?.invoke("Pencetakan dibatalkan: Printer belum dipilih")
            return
        }

        val width = appSettingService.printerWidth
        val cpl = if (width == 80) 42 else 32
        val sb = StringBuilder()
        sb.append("\u001B@")

        // Header
        sb.append("\u001Ba1") // Center
        sb.append("\u001BE\u0001") // Bold
        sb.append("PERHITUNGAN KAS KASIR").append("\n")
        sb.append("\u001BE\u0000")
        sb.append("=".repeat(cpl)).append("\n")
        
        // Kasir Info
        sb.append("\u001Ba0") // Left Align
        sb.append("id Kasir : $userId").append("\n")
        sb.append("Nama     : $userName").append("\n")
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now().toLocalDateTime(tz)
        // Print time in the same format as the sales receipt, taken when the report is printed.
        val nowStr = "${now.day.toString().padStart(2, '0')}-${now.month.number.toString().padStart(2, '0')}-${now.year} ${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
        sb.append("Tanggal  : $nowStr").append("\n")
        sb.append("-".repeat(cpl)).append("\n")

        // Denominations
        denominations.forEach { (nom, qty, sub) ->
            if (qty.isNotEmpty() && qty != "0") {
                // Format: 100000 X  100 = 10,000,000
                val line = "$nom X ${qty.padStart(4)}"
                // The subtotal is right-aligned after " = ". With cpl 32, "100000 X  100" (13
                // characters) and a 10-character subtotal get 32 - 13 - 10 - 3 = 6 spaces. A
                // negative gap adds no spaces, so the line runs past cpl.
                val spaceNeeded = cpl - line.length - sub.length - 3 // 3 for " = "
                sb.append(line).append(" = ").append(" ".repeat(maxOf(0, spaceNeeded))).append(sub).append("\n")
            }
        }

        sb.append("-".repeat(cpl)).append("\n")
        // The total relies on printer right alignment instead of space padding.
        sb.append("\u001Ba2") // Right Align
        sb.append("TOTAL : $grandTotal").append("\n")

        // Footer
        sb.append("\n").append("\n").append("\n").append("\n")
        val autocut = appSettingService.isPrinterSupportAutocut
        if (autocut) {
            // With autocut this report uses the same cut command as the PLN prepaid receipt, with
            // no extra newline before it.
            sb.append("\u001Bi")
        } else {
            sb.append("\n".repeat(6))
        }

        printerManager.printReceipt(printerName, sb.toString())
    }
}
