// Stand-in for com.sunmi.peripheral.printer.InnerPrinterManager (Sunmi built-in printer SDK). This
// machine is no Sunmi terminal, so binding finds no printer service: it returns false and never calls
// back. A run or test that plays a Sunmi V2 sets CoreApplication.mSunmiService to its own
// SunmiPrinterService.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {
    fun bindService(context: Context?, callback: InnerPrinterCallback): Boolean = false

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
