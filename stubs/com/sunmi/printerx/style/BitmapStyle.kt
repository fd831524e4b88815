// Stand-in for com.sunmi.printerx.style.BitmapStyle (Sunmi printerx SDK): alignment, size and dot
// algorithm of a printed image.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ImageAlgorithm

class BitmapStyle private constructor() {
    var align: Align = Align.LEFT
        private set
    var algorithm: ImageAlgorithm = ImageAlgorithm.DITHERING
        private set
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    fun setAlign(align: Align): BitmapStyle = apply { this.align = align }
    fun setAlgorithm(algorithm: ImageAlgorithm): BitmapStyle = apply { this.algorithm = algorithm }
    fun setWidth(width: Int): BitmapStyle = apply { this.width = width }
    fun setHeight(height: Int): BitmapStyle = apply { this.height = height }

    companion object {
        @JvmStatic
        fun getStyle(): BitmapStyle = BitmapStyle()
    }
}
