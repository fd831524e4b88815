// Stand-in for com.gprinter.command.EscCommand (Gprinter SDK): collects ESC/POS printer commands as
// bytes; text is encoded in GB18030, images are sent as GS v 0 raster bit images.
package com.gprinter.command

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.charset.Charset
import java.util.Vector

class EscCommand {
    enum class JUSTIFICATION(val value: Byte) { LEFT(0), CENTER(1), RIGHT(2) }
    enum class WIDTH_ZOOM(val value: Byte) { MUL_1(0x00), MUL_2(0x10) }
    enum class HEIGHT_ZOOM(val value: Byte) { MUL_1(0x00), MUL_2(0x01) }
    enum class ENABLE(val value: Byte) { OFF(0), ON(1) }
    enum class UNDERLINE_MODE(val value: Byte) { OFF(0), UNDERLINE_2DOT(2) }
    enum class HRI_POSITION(val value: Byte) { BELOW(2) }
    enum class FONT(val value: Byte) { FONTB(1) }

    /** Every command added so far, in order. */
    val command = Vector<Byte>()

    private fun add(vararg bytes: Int) {
        for (b in bytes) command.add(b.toByte())
    }

    private fun add(bytes: ByteArray) {
        for (b in bytes) command.add(b)
    }

    /** ESC @ */
    fun addInitializePrinter() = add(0x1B, 0x40)

    /** ESC a n */
    fun addSelectJustification(just: JUSTIFICATION) = add(0x1B, 0x61, just.value.toInt())

    /** GS ! n */
    fun addSetCharcterSize(width: WIDTH_ZOOM, height: HEIGHT_ZOOM) =
        add(0x1D, 0x21, width.value.toInt() or height.value.toInt())

    /** ESC E n */
    fun addTurnEmphasizedModeOnOrOff(enable: ENABLE) = add(0x1B, 0x45, enable.value.toInt())

    /** ESC - n */
    fun addTurnUnderlineModeOnOrOff(mode: UNDERLINE_MODE) = add(0x1B, 0x2D, mode.value.toInt())

    /** ESC M n */
    fun addSelectCharacterFont(font: FONT) = add(0x1B, 0x4D, font.value.toInt())

    fun addText(text: String) = add(text.toByteArray(GB18030))

    /** LF */
    fun addPrintAndLineFeed() = add(0x0A)

    /** ESC d n */
    fun addPrintAndFeedLines(n: Byte) = add(0x1B, 0x64, n.toInt())

    /** GS V 1: partial cut. */
    fun addCutPaper() = add(0x1D, 0x56, 0x01)

    /** ESC p m t1 t2: drawer pulse on pin m, on for t1 x 2 ms, off for t2 x 2 ms. */
    fun addGeneratePlus(foot: LabelCommand.FOOT, t1: Byte, t2: Byte) =
        add(0x1B, 0x70, foot.value.toInt(), t1.toInt(), t2.toInt())

    /** GS H n */
    fun addSelectPrintingPositionForHRICharacters(position: HRI_POSITION) = add(0x1D, 0x48, position.value.toInt())

    /** GS h n */
    fun addSetBarcodeHeight(height: Byte) = add(0x1D, 0x68, height.toInt())

    /** GS w n */
    fun addSetBarcodeWidth(width: Byte) = add(0x1D, 0x77, width.toInt())

    /** Prefixes the content with the Code128 "code set B" selector {B. */
    fun genCodeB(content: String): String = "{B$content"

    /** GS k 73 n data: CODE128 barcode. */
    fun addCODE128(content: String) {
        val data = content.toByteArray(Charsets.US_ASCII)
        add(0x1D, 0x6B, 73, data.size)
        add(data)
    }

    /** GS ( k, fn 169: error correction level (0x30 L .. 0x33 H). */
    fun addSelectErrorCorrectionLevelForQRCode(level: Byte) = add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, level.toInt())

    /** GS ( k, fn 167: module size in dots. */
    fun addSelectSizeOfModuleForQRCode(size: Byte) = add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, size.toInt())

    /** GS ( k, fn 180: stores the QR code data. */
    fun addStoreQRCodeData(content: String) {
        val data = content.toByteArray(Charsets.UTF_8)
        val len = data.size + 3
        add(0x1D, 0x28, 0x6B, len and 0xFF, len shr 8, 0x31, 0x50, 0x30)
        add(data)
    }

    /** GS ( k, fn 181: prints the stored QR code. */
    fun addPrintQRCode() = add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)

    /** GS v 0: the bitmap scaled to [width] dots, dark pixels printed black. */
    fun drawImage(bitmap: Bitmap, width: Int) {
        val height = maxOf(1, bitmap.height * width / maxOf(1, bitmap.width))
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val rowBytes = (width + 7) / 8
        add(0x1D, 0x76, 0x30, 0x00, rowBytes and 0xFF, rowBytes shr 8, height and 0xFF, height shr 8)
        for (y in 0 until height) {
            for (xb in 0 until rowBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xb * 8 + bit
                    if (x < width && isDark(pixels[y * width + x])) b = b or (0x80 shr bit)
                }
                command.add(b.toByte())
            }
        }
    }

    private fun isDark(pixel: Int): Boolean {
        if (Color.alpha(pixel) < 128) return false
        val luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        return luma < 128
    }

    private companion object {
        val GB18030: Charset = Charset.forName("GB18030")
    }
}
