// Stand-in for com.sunmi.printerx.api.LineApi (Sunmi printerx SDK): line-by-line printing on the V2s
// built-in printer; a run or test implements it to record the calls.
package com.sunmi.printerx.api

import android.graphics.Bitmap
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle

interface LineApi {
    fun initLine(style: BaseStyle)
    fun addText(text: String, style: TextStyle)
    fun printText(text: String, style: TextStyle)
    fun printBitmap(bitmap: Bitmap, style: BitmapStyle)
    fun printQrCode(content: String, style: QrStyle)
    fun printDividingLine(line: DividingLine, height: Int)
    fun autoOut()
}
