// Stand-in for com.sunmi.printerx.style.BitmapStyle (Sunmi printerx SDK): alignment, size and dot
// algorithm of a printed image.
// Only the device printer reads a style, so the setters keep nothing here.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ImageAlgorithm

class BitmapStyle private constructor() {
    fun setAlign(align: Align): BitmapStyle = this
    fun setAlgorithm(algorithm: ImageAlgorithm): BitmapStyle = this
    fun setWidth(width: Int): BitmapStyle = this
    fun setHeight(height: Int): BitmapStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): BitmapStyle = BitmapStyle()
    }
}
