// Stand-in for com.sunmi.printerx.style.BaseStyle (Sunmi printerx SDK): the style a new line starts with.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class BaseStyle private constructor() {
    var align: Align = Align.LEFT
        private set

    fun setAlign(align: Align): BaseStyle = apply { this.align = align }

    companion object {
        @JvmStatic
        fun getStyle(): BaseStyle = BaseStyle()
    }
}
