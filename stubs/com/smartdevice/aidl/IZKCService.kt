// Stand-in for com.smartdevice.aidl.IZKCService, the IZKC printer service of another terminal
// (bound with the intent "com.zkc.aidl.all" in package com.smartdevice.aidl). No such service is on
// this machine; a run or test binds its own: a Binder that implements this interface (e.g. an
// IZKCService.Stub subclass), which Stub.asInterface hands back.
package com.smartdevice.aidl

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder

interface IZKCService {
    fun sendRAWData(tag: String, data: ByteArray)
    fun setPrinterLanguage(charsetName: String, codePage: Int)
    fun printerInit()
    fun setAlignment(alignment: Int)
    fun setFontSize(size: Int)
    fun printGBKText(text: String)
    fun printTextWithFont(text: String, bold: Int, fontSize: Int)
    fun printTextAlgin(text: String, bold: Int, fontSize: Int, alignment: Int)
    fun printBitmap(bitmap: Bitmap)
    fun printBitmapAlgin(bitmap: Bitmap, width: Int, height: Int, alignment: Int)
    fun createQRCode(content: String, width: Int, height: Int): Bitmap?

    abstract class Stub : Binder(), IZKCService {
        // A remote binder gives null from asInterface here, unlike an AIDL-generated Stub, which
        // wraps it in a Proxy that forwards the calls.
        companion object {
            const val DESCRIPTOR = "com.smartdevice.aidl.IZKCService"

            /** The service behind [binder] when it is one (a local Binder implementing IZKCService), else null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IZKCService? =
                (binder?.queryLocalInterface(DESCRIPTOR) ?: binder) as? IZKCService
        }
    }
}
