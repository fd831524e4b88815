// Stand-in for com.sunmi.peripheral.printer.SunmiPrinterService (Sunmi built-in printer service):
// the print calls the app makes; a run or test hands in an implementation that records them.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

interface SunmiPrinterService {
    fun printerInit(callback: InnerResultCallback?)
    fun setAlignment(alignment: Int, callback: InnerResultCallback?)
    fun setFontSize(fontSize: Float, callback: InnerResultCallback?)
    fun printText(text: String, callback: InnerResultCallback?)
    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
    fun lineWrap(n: Int, callback: InnerResultCallback?)
    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?)
    fun cutPaper(callback: InnerResultCallback?)
}
