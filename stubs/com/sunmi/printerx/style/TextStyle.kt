// Stand-in for com.sunmi.printerx.style.TextStyle (Sunmi printerx SDK): size, weight and alignment of text.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class TextStyle private constructor() {
    var align: Align = Align.LEFT
        private set
    var textSize: Int = 24
        private set
    var bold: Boolean = false
        private set

    fun setAlign(align: Align): TextStyle = apply { this.align = align }
    fun setTextSize(size: Int): TextStyle = apply { textSize = size }
    fun enableBold(enable: Boolean): TextStyle = apply { bold = enable }

    companion object {
        @JvmStatic
        fun getStyle(): TextStyle = TextStyle()
    }
}
