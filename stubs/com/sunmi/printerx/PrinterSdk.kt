// Stand-in for com.sunmi.printerx.PrinterSdk (Sunmi printerx SDK of the V2s built-in printer). No
// such printer is on this machine, so getPrinter reports none; a run or test that plays a V2s sets
// CoreApplication.selectPrinter to its own Printer whose lineApi() records the calls.
package com.sunmi.printerx

import android.content.Context
import com.sunmi.printerx.api.LineApi

class PrinterSdk private constructor() {
    interface Printer {
        fun lineApi(): LineApi
    }

    interface PrinterListen {
        fun onDefPrinter(printer: Printer?)
    }

    fun getPrinter(context: Context, listen: PrinterListen) {
    }

    companion object {
        private val instance = PrinterSdk()

        @JvmStatic
        fun getInstance(): PrinterSdk = instance
    }
}
