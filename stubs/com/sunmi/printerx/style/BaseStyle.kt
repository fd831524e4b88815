// Stand-in for com.sunmi.printerx.style.BaseStyle (Sunmi printerx SDK): the style a new line starts with.
// Only the device printer reads a style, so the setters keep nothing here.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class BaseStyle private constructor() {
    fun setAlign(align: Align): BaseStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): BaseStyle = BaseStyle()
    }
}
