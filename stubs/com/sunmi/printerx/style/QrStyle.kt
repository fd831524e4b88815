// Stand-in for com.sunmi.printerx.style.QrStyle (Sunmi printerx SDK): alignment, module size and
// error correction of a printed QR code.
// Only the device printer reads a style, so the setters keep nothing here.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ErrorLevel

class QrStyle private constructor() {
    fun setAlign(align: Align): QrStyle = this
    fun setDot(dot: Int): QrStyle = this
    fun setErrorLevel(level: ErrorLevel): QrStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): QrStyle = QrStyle()
    }
}
