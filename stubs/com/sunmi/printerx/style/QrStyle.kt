// Stand-in for com.sunmi.printerx.style.QrStyle (Sunmi printerx SDK): alignment, module size and
// error correction of a printed QR code.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ErrorLevel

class QrStyle private constructor() {
    var align: Align = Align.LEFT
        private set
    var dot: Int = 4
        private set
    var errorLevel: ErrorLevel = ErrorLevel.L
        private set

    fun setAlign(align: Align): QrStyle = apply { this.align = align }
    fun setDot(dot: Int): QrStyle = apply { this.dot = dot }
    fun setErrorLevel(level: ErrorLevel): QrStyle = apply { errorLevel = level }

    companion object {
        @JvmStatic
        fun getStyle(): QrStyle = QrStyle()
    }
}
