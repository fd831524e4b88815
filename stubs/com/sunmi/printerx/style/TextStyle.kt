// Stand-in for com.sunmi.printerx.style.TextStyle (Sunmi printerx SDK): size, weight and alignment of text.
// Only the device printer reads a style, so the setters keep nothing here.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class TextStyle private constructor() {
    fun setAlign(align: Align): TextStyle = this
    fun setTextSize(size: Int): TextStyle = this
    fun enableBold(enable: Boolean): TextStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): TextStyle = TextStyle()
    }
}
